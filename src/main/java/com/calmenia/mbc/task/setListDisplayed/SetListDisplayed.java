/*
 * Keeps one lazily created instance that starts the task uploading the session's displayed-list
 * settings. startTask begins a new task only when none is held or the held one is pending or
 * finished. setObserver attaches the callback to that held task, so it must follow startTask.
 */
package com.calmenia.mbc.task.setListDisplayed;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class SetListDisplayed
{
    // ----------
    // Members
    // ----------
    private SetListDisplayedTask task;

    private static SetListDisplayed instance;


    // -----------
    // Singleton
    // -----------
    private SetListDisplayed()
    {
    }

    public static SetListDisplayed getInstance()
    {
        if (instance == null)
            instance = new SetListDisplayed();
        return instance;
    }

    public void startTask()
    {
        // A task that is already running is kept, so repeated calls during an upload do nothing.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new SetListDisplayedTask();
            task.executeAsync();
        }
    }

    public void setObserver(SetListDisplayedObservable observer)
    {
        // Throws NullPointerException when no startTask call has created a task yet.
        task.setObservable(observer);
    }


    // -----------
    // Interface (Observer Pattern).
    // -----------
    public interface SetListDisplayedObservable
    {
        /**
         * Callback for the caller.
         * @param status true once the request has been handled
         */
        void onSetListDisplayedDone(boolean status);
    }
}
