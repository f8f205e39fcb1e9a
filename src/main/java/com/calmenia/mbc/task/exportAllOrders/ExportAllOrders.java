/*
 * Keeps one shared instance that starts a background export of all orders and hands it a
 * completion listener. A new task replaces the old one only when none exists or the last one is
 * finished or still pending.
 */
package com.calmenia.mbc.task.exportAllOrders;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class ExportAllOrders {
	
	// Singleton class
	private static ExportAllOrders instance;
	public static ExportAllOrders getInstance() {
		if( instance == null) {
			instance = new ExportAllOrders();
		}
		return instance;
	}

	// Members
	private ExportAllOrdersTask task;
	
	// Custom interface to subscribe application event
		public interface ExportAllOrdersObservable {
			public void onExportAllOrdersDone( boolean result );
		}
		
		// Start method
		public void startTask() {
			if( task == null || 
					task.getStatus() == AsyncTaskExecutor.Status.FINISHED ||
					task.getStatus() == AsyncTaskExecutor.Status.PENDING ) {
				task = new ExportAllOrdersTask();
				task.executeAsync();
			}
		}

		
		// Observable setup
		public void setObserver( ExportAllOrdersObservable observable) {
			// Attaches to the task that exists now. Call it after startTask, since each new task
			// starts with no listener.
			task.setObservable(observable);
		}
		
		// Status
		public boolean isInProgress() {
			// True only while the task's background step has begun and it has not yet finished or
			// been cancelled.
			return task != null && 
					task.getStatus() != AsyncTaskExecutor.Status.FINISHED  &&
					task.getStatus() != AsyncTaskExecutor.Status.PENDING ;
		}
		
		private ExportAllOrders() {}
	
}
