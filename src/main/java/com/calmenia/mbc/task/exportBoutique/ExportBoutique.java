/*
 * Keeps one shared instance that starts a background boutique export and passes a completion
 * listener to it. A new task is created only when none exists or the last one is finished or
 * pending.
 */
package com.calmenia.mbc.task.exportBoutique;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class ExportBoutique {
	
	// Singleton class
	private static ExportBoutique instance;
	public static ExportBoutique getInstance() {
		if( instance == null) {
			instance = new ExportBoutique();
		}
		return instance;
	}

	// Members
	private ExportBoutiqueTask task;
	
	// Custom interface to subscribe application event
	public interface ExportBoutiqueObservable {
		public void onExportBoutiqueDone( boolean result );
	}
		
	// Start method
	public void startTask() {
		if( task == null || 
				task.getStatus() == AsyncTaskExecutor.Status.FINISHED ||
				task.getStatus() == AsyncTaskExecutor.Status.PENDING ) {
			task = new ExportBoutiqueTask();
			task.executeAsync();
		}
	}

		
	// Observable setup
	public void setObserver( ExportBoutiqueObservable observable) {
		// Reaches only the task that exists now, so a listener must be set again after each
		// startTask.
		task.setObservable(observable);
	}
		
	// Status
	public boolean isInProgress() {
		// True only while the task is between its background start and its finish or cancellation.
		return task != null && 
			task.getStatus() != AsyncTaskExecutor.Status.FINISHED  &&
			task.getStatus() != AsyncTaskExecutor.Status.PENDING ;
	}
		
	private ExportBoutique() {}
}
