/*
 * Holds one shared handle to the task that asks the server to remove a banner file, starting a
 * fresh task only when none is running.
 */
package com.calmenia.mbc.task.removeBannerFile;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class RemoveBannerFile {
    private static RemoveBannerFile instance = null;
    private RemoveBannerFileTask task;

    private RemoveBannerFile() {

    }

    public static RemoveBannerFile getInstance() {
        if (instance == null) {
            instance = new RemoveBannerFile();
        }
        return instance;
    }

    public void startTask(final String picture) {
        // A call made while a task runs is ignored, so its picture is never sent.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new RemoveBannerFileTask(picture);
            task.executeAsync();
        }
    }

    public void setObserver(final RemoveBannerFileObservable newObservable) {
        // Call startTask first, since task is null before it.
        task.setObservable(newObservable);
    }

    public interface RemoveBannerFileObservable {
        void onRemoveBannerFileDone(final boolean b);
    }
}
