/*
 * Holds one shared handle to the task that asks the server to create a new object, starts a fresh
 * task only when none is running, and reports whether one is.
 */
package com.calmenia.mbc.task.newObject;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class NewObject {
    private static NewObject instance = null;
    private NewObjectTask task;

    private NewObject() {

    }

    public static NewObject getInstance() {
        if (instance == null) {
            instance = new NewObject();
        }
        return instance;
    }

    public void startTask() {
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new NewObjectTask();
            task.executeAsync();
        }
    }

    public void setObserver(final NewObjectObservable newObservable) {
        // Call startTask first: before it task is null and this throws NullPointerException, and
        // the observer attaches only to the current task.
        task.setObservable(newObservable);
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }



    public interface NewObjectObservable {
        void onNewObjectDone(final boolean b);
    }
}
