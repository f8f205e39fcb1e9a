/*
 * Singleton launcher for order-list downloads. It keeps at most one GetAllOrdersTask and builds a
 * new one from the given filter flags and email only when none is active. Observer registration is
 * forwarded to that task, so the caller learns the boolean result when it completes.
 */
package com.calmenia.mbc.task.getAllOrders;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class GetAllOrders
{
    private static GetAllOrders instance;
    private GetAllOrdersTask task;

    public static GetAllOrders getInstance()
    {
        if (instance == null)
            instance = new GetAllOrders();
        return instance;
    }

    private GetAllOrders()
    {
    }

    /**
     * A call made while a task is running is dropped, flags included, rather than queued.
     */
    public void startTask(boolean bInProgress, boolean bCancelledAndArchive, boolean bUserCommand, String email)
    {
        if (task == null
                || task.getStatus() == AsyncTaskExecutor.Status.FINISHED
                || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new GetAllOrdersTask(
                    bInProgress, bCancelledAndArchive, bUserCommand, email);
            task.executeAsync();
        }
    }

    public void setObserver(GetAllOrdersObservable obs)
    {
        task.setObservable(obs);
    }

    public boolean isInProgress()
    {
        return task != null &&
                task.getStatus() != AsyncTaskExecutor.Status.FINISHED &&
                task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    public interface GetAllOrdersObservable
    {
        void onGetAllOrdersDone(boolean result);
    }
}
