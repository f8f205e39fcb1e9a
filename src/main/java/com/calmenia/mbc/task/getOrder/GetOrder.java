/*
 * Keeps one shared GetOrder that starts background order downloads and routes their result to an
 * observer. Call startTask before setObserver, because only startTask creates the task.
 */
package com.calmenia.mbc.task.getOrder;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class GetOrder {

    private static GetOrder instance;

    private GetOrderTask task;

    private GetOrder() {
    }

    public static GetOrder getInstance() {
        if (instance == null) {
            instance = new GetOrder();
        }

        return instance;
    }

    public interface GetOrderObservable {
        void onGetOrderDone(boolean bResult);
    }

    public void startTask() {
        // A new task starts when there is none yet or the last one is FINISHED or PENDING. While a
        // task is RUNNING, this call does nothing.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new GetOrderTask();
            task.executeAsync();
        }
    }

    public void setObserver(GetOrderObservable observer)
    {
        task.setObservable(observer);
    }

}
