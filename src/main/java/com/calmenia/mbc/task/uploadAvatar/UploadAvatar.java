/*
 * Keeps one shared handle on the avatar upload task, which takes the chosen image file and the
 * upload address. startTask creates and runs a new task only when none is running; setObserver
 * then attaches the result callback, and isInProgress reports whether the current task is running.
 */
package com.calmenia.mbc.task.uploadAvatar;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class UploadAvatar
{
    private static UploadAvatar instance;
    private UploadAvatarTask task;

    private UploadAvatar()
    {

    }

    public static UploadAvatar getInstance()
    {
        if (instance == null)
            instance = new UploadAvatar();

        return instance;
    }

    public void startTask(String sAvatarFilename, String sUploadUrl)
    {
        // A running task blocks a new start, and the new file name and address are then ignored.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new UploadAvatarTask(sAvatarFilename, sUploadUrl);
            task.executeAsync();
        }
    }

    /**
     * Needs startTask to have been called first, since the task field is used directly.
     */
    public void setObserver(UploadAvatarObservable observer)
    {
        task.setObservable(observer);
    }

    public boolean isInProgress()
    {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    public interface UploadAvatarObservable
    {
        void onUploadAvatarDone(boolean success);
    }
}
