/*
 * Keeps one shared instance that starts a background user export and passes a completion listener
 * to it. startTask replaces the task only when none exists or the last one is finished or still
 * pending.
 */
package com.calmenia.mbc.task.exportUsers;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class ExportUsers {
	
	// Singleton class
	private static ExportUsers instance;
	public static ExportUsers getInstance() {
		if( instance == null) {
			instance = new ExportUsers();
		}
		return instance;
	}

	// Members
	private ExportUsersTask task;
	
	// Custom interface to subscribe application event
	public interface ExportUsersObservable {
		public void onExportUsersDone( boolean result );
	}
		
	// Start method
	public void startTask() {
		if( task == null || 
				task.getStatus()== AsyncTaskExecutor.Status.FINISHED ||
				task.getStatus()== AsyncTaskExecutor.Status.PENDING ) {
			task = new ExportUsersTask();
			task.executeAsync();
		}
	}
	
	// Observable setup
	public void setObserver( ExportUsersObservable observable) {
		// Attaches to the current task only, so call it after each startTask.
		task.setObservable(observable);
	}
	
	// Status
	public boolean isInProgress() {
		// True only while the task's background step has begun and has not yet finished or been
		// cancelled.
		return task != null && 
			task.getStatus() != AsyncTaskExecutor.Status.FINISHED  &&
			task.getStatus() != AsyncTaskExecutor.Status.PENDING ;
	}
	
	private ExportUsers() {}

}
