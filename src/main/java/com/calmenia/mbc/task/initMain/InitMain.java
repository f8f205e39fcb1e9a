/*
 * Holds one shared InitMainTask and gates its restart: startTask replaces it only when none is
 * held or its status is FINISHED or PENDING, and isInProgress is the exact opposite of that test.
 */
package com.calmenia.mbc.task.initMain;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class InitMain {
    public interface InitMainObservable {
        void onInitMainDone(boolean bResult);
    }
    private InitMainTask task;
    private static InitMain instance = null;

    private InitMain() {
    }

    public static InitMain getInstance() {
        if(instance == null) {
            instance = new InitMain();
        }
        return instance;
    }

    public void startTask(){
        if(task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            // InitMainTask reports PENDING until its doInBackground begins, so a call made in that
            // window also creates and starts a new task.
            task = new InitMainTask();
            task.executeAsync();
        }
    }

    public void setObserver(InitMainObservable observer)
    {
        // Called on the held task, so startTask must have run first.
        task.setObservable(observer);
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }
}
