/*
 * Keeps one lazily created instance that owns the current GetArchiveFileTask, starts a fetch when
 * no task is under way, attaches the observer to that task and reports whether a fetch is in
 * progress from the task's status.
 */
package com.calmenia.mbc.task.getArchiveFile;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class GetArchiveFile {

    private static GetArchiveFile instance;
    private GetArchiveFileTask task;

    private GetArchiveFile(){}

    public static GetArchiveFile getInstance(){
        if (instance == null)
            instance = new GetArchiveFile();
        return instance;
    }

    public void startTask(){
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new GetArchiveFileTask();
            task.executeAsync();
        }
    }

    public void setObserver(GetArchiveFileObservable observer){
        // Needs a prior startTask, since task is null until then, and reaches only the current
        // task.
        task.setObservable(observer);
    }

    public boolean isInProgress(){
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
            return false;
        else
            return true;
    }

    public interface GetArchiveFileObservable{
        void onGetArchiveFileDone(boolean result);
    }
}
