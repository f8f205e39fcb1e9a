/*
 * Holds one shared RemoveObject that starts a RemoveObjectTask for an id and prefix only when no
 * earlier task is running. setObserver must follow startTask, because it forwards to whichever
 * task was created last.
 */
package com.calmenia.mbc.task.removeObject;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class RemoveObject {
	private static RemoveObject instance = null;
	private RemoveObjectTask task;
	
	public interface RemoveObjectObservable {
		void onRemoveObjectDone(boolean result);
	}

	private RemoveObject()
	{
	}
	
	public static RemoveObject getInstance()
	{
		if (instance == null)
			instance = new RemoveObject();
		return instance;
	}
	
	public void startTask(String id, String prefix)
	{
		// A task still PENDING has not begun, so it is replaced as well.
		if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
		{
			task = new RemoveObjectTask(id, prefix);
			task.executeAsync();
		}
	}
	
	public void setObserver(RemoveObjectObservable o)
	{
		task.setObservable(o);
	}
	
	public boolean isInProgress()
	{
		if (task == null)
			return false;
		return (task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING);
	}
}
