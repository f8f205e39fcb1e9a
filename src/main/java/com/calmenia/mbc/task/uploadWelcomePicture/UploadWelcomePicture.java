/*
 * Keeps one shared welcome-picture upload and starts a new UploadWelcomePictureTask only when none
 * exists or the last one is pending or finished. setObserver forwards a listener to that current
 * task, so startTask must run before it.
 */
package com.calmenia.mbc.task.uploadWelcomePicture;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class UploadWelcomePicture {

	private static UploadWelcomePicture instance;

	private UploadWelcomePictureTask task;

	private UploadWelcomePicture() {
	}

	public static UploadWelcomePicture getInstance() {
		if (instance == null)
			instance = new UploadWelcomePicture();
		return instance;
	}

	/**
	 * Arguments of a call made while an upload runs are dropped.
	 */
	public void startTask(String sWelcomePictureFilename, String sUploadWelcomePictureUrl) {
		if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
			task = new UploadWelcomePictureTask(sWelcomePictureFilename, sUploadWelcomePictureUrl);
			task.executeAsync();
		}
	}

	public void setObserver(UploadWelcomePicture.UploadWelcomePictureObservable observable) {
		task.setObservable(observable);
	}

	public interface UploadWelcomePictureObservable {
		void onUploadWelcomePictureDone(boolean success);
	}
}
