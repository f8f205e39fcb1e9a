/*
 * Keeps one shared holder that runs a background login check and forwards the caller's observer to
 * that task. A new task starts only when none exists or the last one is finished or pending.
 * setObserver needs that task to exist, and isInProgress reports whether one is running.
 */
package com.calmenia.mbc.task.checkLogin;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class CheckLogin {
    public interface CheckLoginObservable{
        void onCheckLoginDone(boolean value);
    }

    private static CheckLogin instance = null;
    private CheckLoginTask task;

    private CheckLogin(){

    }

    public static CheckLogin getInstance(){
        if (instance == null){
            instance = new CheckLogin();
        }
        return instance;
    }

    public void startTask(){
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING){
            task = new CheckLoginTask();
            task.executeAsync();
        }
    }

    public void setObserver(CheckLoginObservable observer){
        task.setObservable(observer);
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }
}
