/*
 * Holds one lazily created instance that runs at most one send-without-copy task at a time.
 * startTask builds and starts a new task only when none exists or the current one is pending or
 * finished. setObserver hands the callback to that current task, so startTask must have run first.
 * isInProgress reports whether the held task has reached running and not yet finished.
 */
package com.calmenia.mbc.task.sendEmailNoCC;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class SendEmailNoCC
{
    // ----------
    // Members
    // ----------
    private SendEmailNoCCTask task;

    private static SendEmailNoCC instance;


    // -----------
    // Singleton
    // -----------
    private SendEmailNoCC()
    {
    }

    public static SendEmailNoCC getInstance()
    {
        if (instance == null)
            instance = new SendEmailNoCC();
        return instance;
    }

    public void startTask(String sEmail, String sTitle, String sMsg)
    {
        // A task created earlier whose background work has not begun is still pending, so it can
        // be replaced here.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new SendEmailNoCCTask(sEmail, sTitle, sMsg);
            task.executeAsync();
        }
    }

    public void setObserver(SendEmailNoCCObservable observer)
    {
        // Task is null until startTask runs, so calling this first throws NullPointerException.
        task.setObservable(observer);
    }

    public boolean isInProgress()
    {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    // -----------
    // Interface (Observer Pattern).
    // -----------
    public interface SendEmailNoCCObservable
    {
        /**
         * Callback for the caller.
         * @param status true if the mail was sent, false otherwise
         */
        void onSendEmailNoCCDone(boolean status);
    }
}
