/*
 * Keeps one shared handle on a general file upload task, given an address, a local file and a name
 * to record once the upload succeeds. startTask launches a new task unless one is running,
 * setObserver attaches the callback for its result, and isInProgress reports whether the current
 * task is still working.
 */
package com.calmenia.mbc.task.uploadFile;

import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.File;

public class UploadFile
{
    private static UploadFile instance;
    private UploadFileTask task;

    private UploadFile()
    {

    }

    public static UploadFile getInstance()
    {
        if (instance == null)
            instance = new UploadFile();

        return instance;
    }

    public void startTask(String sUploadUrl, File sLocalFile, String sNewLocalFileName)
    {
        // For this task type, status is RUNNING from construction, so only a finished task lets a
        // new upload start.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new UploadFileTask(sUploadUrl, sLocalFile, sNewLocalFileName);
            task.executeAsync();
        }
    }

    public void setObserver(UploadFile.UploadFileObservable observer)
    {
        task.setObservable(observer);
    }

    /**
     * True from the moment startTask creates a task until that task finishes or is cancelled.
     */
    public boolean isInProgress()
    {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    public interface UploadFileObservable
    {
        void onUploadFileDone(boolean success);
    }
}
