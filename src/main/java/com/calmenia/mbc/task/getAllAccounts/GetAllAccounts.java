/*
 * Singleton launcher for the account-list download. It holds at most one GetAllAccountsTask and
 * starts a fresh one only when the current one is absent, PENDING or FINISHED. Callers attach an
 * observer that receives the boolean result.
 */
package com.calmenia.mbc.task.getAllAccounts;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class GetAllAccounts
{
    private static GetAllAccounts instance;
    private GetAllAccountsTask task;

    public static GetAllAccounts getInstance()
    {
        if (instance == null)
            instance = new GetAllAccounts();
        return instance;
    }

    private GetAllAccounts()
    {
    }

    public void startTask()
    {
        if (task == null
                || task.getStatus() == AsyncTaskExecutor.Status.FINISHED
                || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new GetAllAccountsTask();
            task.executeAsync();
        }
    }

    /**
     * Needs an earlier startTask call, because it forwards straight to the held task.
     */
    public void setObserver(GetAllAccountsObservable obs)
    {
        task.setObservable(obs);
    }

    public boolean isInProgress()
    {
        return task != null
                && task.getStatus() != AsyncTaskExecutor.Status.FINISHED
                && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    public interface GetAllAccountsObservable
    {
        void onGetAllAccountsDone(boolean result);
    }
}
