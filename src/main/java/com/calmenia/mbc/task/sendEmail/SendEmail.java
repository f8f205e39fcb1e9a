/*
 * Keeps one shared instance, made on the first getInstance call, that starts and tracks one
 * email-sending task at a time. startTask swaps in a new task only when there is none or the held
 * one is pending or finished. setObserver then attaches the completion callback to that held task,
 * so it needs a prior startTask. isInProgress reads the same task status.
 */
package com.calmenia.mbc.task.sendEmail;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class SendEmail
{
    // ----------
    // Members
    // ----------
    private SendEmailTask task;

    private static SendEmail instance;


    // -----------
    // Singleton
    // -----------
    private SendEmail()
    {
    }

    public static SendEmail getInstance()
    {
        if (instance == null)
            instance = new SendEmail();
        return instance;
    }

    public void startTask(String sEmail, String sTitle, String sMsg)
    {
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new SendEmailTask(sEmail, sTitle, sMsg);
            task.executeAsync();
        }
    }

    public void setObserver(SendEmailObservable observer)
    {
        // Throws NullPointerException if called before the first startTask, because task is still
        // null then.
        task.setObservable(observer);
    }

    public boolean isInProgress()
    {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    // -----------
    // Interface (Observer Pattern).
    // -----------
    public interface SendEmailObservable
    {
        /**
         * Callback for the caller.
         * @param status true if the mail was sent, false otherwise
         */
        void onSendEmailDone(boolean status);
    }
}
