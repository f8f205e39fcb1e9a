/*
 * Uploads a banner picture file, as given, to the given address on a background thread, and
 * reports success to the observer set through UploadBannerPicture. The status moves from PENDING
 * to RUNNING when the work begins and to FINISHED on completion or cancel, and UploadBannerPicture
 * reads it to decide whether a new upload may start.
 */
package com.calmenia.mbc.task.uploadBannerPicture;

import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsWeb;

class UploadBannerPictureTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    private final String sUploadUrl;
    private final String sBannerPictureFilename;
    private UploadBannerPicture.UploadBannerPictureObservable observer;
    private Status status = Status.PENDING;

    UploadBannerPictureTask(String sBannerPictureFilename, String sUploadUrl)
    {
        this.sUploadUrl = sUploadUrl;
        this.sBannerPictureFilename = sBannerPictureFilename;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        status = Status.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();
        status = Status.FINISHED;
        if (observer != null && resultAsyncTask != null)
            observer.onUploadBannerPictureDone(resultAsyncTask);
    }

    Status getStatus()
    {
        return status;
    }

    void setObservable(UploadBannerPicture.UploadBannerPictureObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        status = Status.RUNNING;

        // When the device is offline, the task returns false without trying the upload.
        if (UtilsWeb.isOnline())
            return UtilsWeb.uploadFile(sUploadUrl, sBannerPictureFilename);
        else
            return false;
    }

}
