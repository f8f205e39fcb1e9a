/*
 * Keeps one shared picture upload: startTask launches a new UploadPictureTask only when no earlier
 * one is still running, setObserver attaches a completion listener to that latest task, and
 * isInProgress reports whether it is still running.
 */
package com.calmenia.mbc.task.uploadPicture;

import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.File;

public class UploadPicture {

	private static UploadPicture instance;

	private UploadPictureTask task;

	private UploadPicture() {
	}

	public static UploadPicture getInstance() {
		if (instance == null)
			instance = new UploadPicture();
		return instance;
	}

	/**
	 * A call made while an upload runs is ignored, and its arguments are dropped.
	 */
	public void startTask(String sUploadUrl, File sLocalFile, String sNewLocalFileName) {
		if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
			task = new UploadPictureTask(sUploadUrl, sLocalFile, sNewLocalFileName);
			task.executeAsync();
		}
	}

	/**
	 * startTask must have been called first, since task is null until then.
	 */
	public void setObserver(UploadPictureObservable observable) {
		task.setObservable(observable);
	}

	public boolean isInProgress() {
		return task != null && task.getStatus()!=AsyncTaskExecutor.Status.FINISHED && task.getStatus()!=AsyncTaskExecutor.Status.PENDING;
	}

	public interface UploadPictureObservable {
		void onUploadPictureDone(boolean success);
	}
}
