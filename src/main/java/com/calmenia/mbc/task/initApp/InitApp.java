/*
 * Holds one shared InitAppTask so only one runs at a time: startTask starts a new task only when
 * none is held or the held one reports FINISHED or PENDING, setObserver passes the listener to the
 * held task and so needs startTask first, and isInProgress is true for any other status.
 */
package com.calmenia.mbc.task.initApp;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class InitApp  {
    public interface InitAppObservable {
        void onInitAppDone(boolean bResult);
    }
    private InitAppTask task;
    private static InitApp instance = null;

    private InitApp() {
    }

    public static InitApp getInstance() {
        if(instance == null) {
            instance = new InitApp();
        }
        return instance;
    }

    public void startTask(){
        if(task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new InitAppTask();
            task.executeAsync();
        }
    }

    public void setObserver(InitAppObservable observer)
    {
        task.setObservable(observer);
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }
}
