/*
 * Holds a single lazily created instance that starts one background task saving orders without a
 * customer account, under a given name and date, and reports the outcome to one observer. A new
 * task is made only when none exists or the last one is finished or pending; setObserver needs a
 * task, so it must follow startTask.
 */
package com.calmenia.mbc.task.setOrderAnonymous;

import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.util.ArrayList;

public class SetOrderAnonymous {
    private static SetOrderAnonymous instance = null;

    private SetOrderAnonymousTask task;

    private SetOrderAnonymous() {
    }

    public static SetOrderAnonymous getInstance() {
        if(instance == null) {
            instance = new SetOrderAnonymous();
        }
        return instance;
    }

    public void startTask(ArrayList<Order> aOrders, ArrayList<Integer> nNbItem, String sOrderName, String sDate) {
        if(task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new SetOrderAnonymousTask(aOrders, nNbItem, sOrderName, sDate);
            task.executeAsync();
        }
    }

    public void setObserver(SetOrderAnonymousObservable observable) {
        task.setObservable(observable);
    }

    public boolean isInProgress() {
        // True from startTask until the task finishes or is cancelled, as its task is never
        // PENDING.
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    public interface SetOrderAnonymousObservable {
        void onSetOrderAnonymousDone(boolean success);
    }

}
