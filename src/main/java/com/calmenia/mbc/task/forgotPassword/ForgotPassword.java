/*
 * Keeps one process-wide handle on the password-reset request. startTask launches a new
 * ForgotPasswordTask only when none is running. Callers then attach an observer to receive the
 * boolean outcome, and isInProgress tells whether the held task is running.
 */
package com.calmenia.mbc.task.forgotPassword;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class ForgotPassword
{
    private static ForgotPassword instance;
    private ForgotPasswordTask task;

    public static ForgotPassword getInstance()
    {
        if (instance == null)
            instance = new ForgotPassword();
        return instance;
    }

    private ForgotPassword()
    {
    }

    /**
     * A task whose status is still PENDING counts as not started, so it is replaced as well.
     */
    public void startTask(String email, String type)
    {
        if (task == null
                || task.getStatus() == AsyncTaskExecutor.Status.FINISHED
                || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new ForgotPasswordTask(email, type);
            task.executeAsync();
        }
    }

    /**
     * Forwards straight to the held task, so it needs an earlier startTask call.
     */
    public void setObserver(ForgotPasswordObservable obs)
    {
        task.setObservable(obs);
    }

    public boolean isInProgress()
    {
        return task != null
                && task.getStatus() != AsyncTaskExecutor.Status.FINISHED
                && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    public interface ForgotPasswordObservable
    {
        void onForgotPasswordDone(boolean result);
    }
}
