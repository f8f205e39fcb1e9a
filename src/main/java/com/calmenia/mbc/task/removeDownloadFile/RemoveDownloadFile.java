/*
 * Holds one shared handle to the task that asks the server to remove a download file, starting a
 * fresh task only when none is running and reporting whether one is.
 */
package com.calmenia.mbc.task.removeDownloadFile;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class RemoveDownloadFile {
    private static RemoveDownloadFile instance = null;
    private RemoveDownloadFileTask task;

    private RemoveDownloadFile() {

    }

    public static RemoveDownloadFile getInstance() {
        if (instance == null) {
            instance = new RemoveDownloadFile();
        }
        return instance;
    }

    public void startTask(final String file) {
        // A call made while a task runs is ignored and its file name dropped.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new RemoveDownloadFileTask(file);
            task.executeAsync();
        }
    }

    public void setObserver(final RemoveDownloadFileObservable newObservable) {
        // Call startTask first; before it task is null.
        task.setObservable(newObservable);
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    public interface RemoveDownloadFileObservable {
        void onRemoveDownloadFileDone(final boolean b);
    }
}
