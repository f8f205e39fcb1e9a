/*
 * Runs one picture upload in the background. doInBackground resizes the local image through
 * UtilsBitmap with 800 and 800 limits and writes it as a JPEG named sNewLocalFileName in the app
 * folder. It then uploads that copy, and on success deletes both files and appends the name to
 * Session._currentObjectBoutique.sImages. onPostExecute passes the Boolean result to the observer,
 * while onCancelled drops the observer so no callback fires. UploadPicture reads status to decide
 * whether a new upload may start.
 */
package com.calmenia.mbc.task.uploadPicture;

import android.graphics.Bitmap;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsBitmap;
import com.calmenia.mbc.utils.UtilsWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class UploadPictureTask extends AsyncTaskExecutor<Void, Void, Boolean> {

	private final String sUploadUrl;

	private final File sLocalFile;

	private final String sNewLocalFileName;

	// Running from its creation, which its start follows at once, so a quick second start cannot
	// run a second upload.
	private AsyncTaskExecutor.Status status = AsyncTaskExecutor.Status.RUNNING;

	private UploadPicture.UploadPictureObservable observer;

	UploadPictureTask(String sUploadUrl, File sLocalFile, String sNewLocalFileName) {
		this.sUploadUrl = sUploadUrl;
		this.sLocalFile = sLocalFile;
		this.sNewLocalFileName = sNewLocalFileName;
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
		// An observer attached after this point gets no callback.
		if (observer != null && resultAsyncTask != null) {
			observer.onUploadPictureDone(resultAsyncTask.booleanValue());
		}
	}

	AsyncTaskExecutor.Status getStatus() {
		return this.status;
	}

	void setObservable(UploadPicture.UploadPictureObservable observable) {
		observer = observable;
	}

	@Override
	protected Boolean doInBackground() {
		status = AsyncTaskExecutor.Status.RUNNING;
		boolean result=false;
		try {
			// With an empty session email or no connection, nothing is written or sent and false
			// is returned.
			if ((!Session.getEmail().equals("")) && (UtilsWeb.isOnline())) {
				File localFolder = new File(Session.getAppfolder());
				File sendFile = new File(localFolder, sNewLocalFileName);
				Bitmap myBitmap = UtilsBitmap.resizeBitmapFromFilename(sLocalFile.getPath(), 800, 800);
				OutputStream os = new FileOutputStream(sendFile);
				// Quality 100 keeps the most JPEG detail, and an existing file with that name is
				// overwritten.
				myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.flush();
				os.close();
				boolean uploadSuccess = UtilsWeb.uploadFile(this.sUploadUrl, sendFile.getPath());
				// Success only if both the original and the resized copy are removed
				if (uploadSuccess) {
					// If the upload succeeds but the original cannot be deleted, the copy stays
					// and the result is false, yet the name is still appended below.
					result = this.sLocalFile.delete();
					if (result) {
						result = sendFile.delete();
					}
					// The name is appended only once the upload succeeded; each entry ends with ";".
					Session._currentObjectBoutique.sImages += sNewLocalFileName;
					Session._currentObjectBoutique.sImages += ";";
				}
			}
			return result;
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}
}
