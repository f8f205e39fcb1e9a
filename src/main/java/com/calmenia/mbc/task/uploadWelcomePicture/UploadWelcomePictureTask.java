/*
 * Uploads an existing file to a URL in the background and reports the outcome. doInBackground
 * sends the file through UtilsWeb when online, and onPostExecute marks the task finished and
 * passes the Boolean to the observer. onCancelled marks it finished and drops the observer.
 * UploadWelcomePicture reads getStatus to decide whether a new upload may begin.
 */
package com.calmenia.mbc.task.uploadWelcomePicture;

import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsWeb;

class UploadWelcomePictureTask extends AsyncTaskExecutor<Void, Void, Boolean> {

	private final String sUploadUrl;

	private final String sWelcomePictureFilename;

	private AsyncTaskExecutor.Status status = AsyncTaskExecutor.Status.PENDING;

	private UploadWelcomePicture.UploadWelcomePictureObservable observer;

	UploadWelcomePictureTask(String sWelcomePictureFilename, String sUploadUrl) {
		this.sUploadUrl = sUploadUrl;
		this.sWelcomePictureFilename = sWelcomePictureFilename;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		status = AsyncTaskExecutor.Status.FINISHED;
		observer = null;
	}

	@Override
	protected void onPostExecute() {
		super.onPostExecute();
		status = AsyncTaskExecutor.Status.FINISHED;
		if (observer != null && resultAsyncTask != null) {
			observer.onUploadWelcomePictureDone(resultAsyncTask.booleanValue());
		}
	}

	AsyncTaskExecutor.Status getStatus() {
		return status;
	}

	void setObservable(UploadWelcomePicture.UploadWelcomePictureObservable observable) {
		observer = observable;
	}

	@Override
	protected Boolean doInBackground() {
		status = AsyncTaskExecutor.Status.RUNNING;
		// Offline yields false with no upload attempt, and the file is neither resized nor
		// deleted.
		if (UtilsWeb.isOnline()) {
			return UtilsWeb.uploadFile(this.sUploadUrl, this.sWelcomePictureFilename);
		}
		return false;
	}
}
