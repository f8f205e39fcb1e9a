/*
 * Keeps one shared handle on the banner picture upload task. startTask creates and runs a new task
 * for a file and address unless the current one is running, and setObserver attaches the callback
 * that receives its success flag.
 */
package com.calmenia.mbc.task.uploadBannerPicture;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class UploadBannerPicture
{
    private static UploadBannerPicture instance;
    private UploadBannerPictureTask task;

    private UploadBannerPicture()
    {

    }

    public static UploadBannerPicture getInstance()
    {
        if (instance == null)
            instance = new UploadBannerPicture();

        return instance;
    }

    public void startTask(String sBannerPictureFilename, String sUploadUrl)
    {
        // A running task blocks a new start, and the new arguments are then dropped.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new UploadBannerPictureTask(sBannerPictureFilename, sUploadUrl);
            task.executeAsync();
        }
    }

    /**
     * Needs a prior startTask call, since the task field is used directly.
     */
    public void setObserver(UploadBannerPictureObservable observer)
    {
        task.setObservable(observer);
    }

    public interface UploadBannerPictureObservable
    {
        void onUploadBannerPictureDone(boolean success);
    }
}
