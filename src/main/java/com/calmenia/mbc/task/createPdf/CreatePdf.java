/*
 * Keeps one shared instance that starts a background PDF-creation request and passes a completion
 * listener to it. The listener goes to the task that exists at that moment, so setObserver must
 * follow each startTask.
 */
package com.calmenia.mbc.task.createPdf;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class CreatePdf {
	
	// Singleton class
	private static CreatePdf instance;
	public static CreatePdf getInstance() {
		if( instance == null) {
			instance = new CreatePdf();
		}
		return instance;
	}

	// Members
	private CreatePdfTask task;
	
	// Custom interface to subscribe application event
	public interface CreatePdfObservable {
		public void onCreatePdfDone( boolean result );
	}
	
	// Start method
	public void startTask() {
		// A running task is left alone. Otherwise a new task replaces the old one, and the new
		// task starts with no listener.
		if( task == null || 
				task.getStatus()== AsyncTaskExecutor.Status.FINISHED ||
				task.getStatus()== AsyncTaskExecutor.Status.PENDING ) {
			task = new CreatePdfTask();
			task.executeAsync();
		}
	}

	
	// Observable setup
	public void setObserver( CreatePdfObservable observable) {
		task.setObservable(observable);
	}
	
	// Status
	public boolean isInProgress() {
		// True only from the start of the task's background step until it finishes or is
		// cancelled.
		return task != null && 
				task.getStatus() != AsyncTaskExecutor.Status.FINISHED  &&
				task.getStatus() != AsyncTaskExecutor.Status.PENDING ;
	}
	
	private CreatePdf() {}
}
