/*
 * Holds one shared RemovePicture that starts a RemovePictureTask for a picture name only when no
 * earlier task is running. Callers attach an observer after startTask and can poll isInProgress,
 * which is true only while the task is RUNNING.
 */
package com.calmenia.mbc.task.removePicture;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class RemovePicture {
	private static RemovePicture instance = null;
	private RemovePictureTask task;
	
	public interface RemovePictureObservable {
		void onRemovePictureDone(boolean result);
	}

	private RemovePicture()
	{
	}
	
	public static RemovePicture getInstance()
	{
		if (instance == null)
			instance = new RemovePicture();
		return instance;
	}
	
	public void startTask(String picture)
	{
		if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
		{
			task = new RemovePictureTask(picture);
			task.executeAsync();
		}
	}
	
	public void setObserver(RemovePictureObservable o)
	{
		// Forwards to the latest task, so startTask has to have been called first.
		task.setObservable(o);
	}
	
	public boolean isInProgress()
	{
		if (task == null)
			return false;
		return (task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING);
	}
}
