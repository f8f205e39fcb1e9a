/*
 * Holds a single lazily created instance that starts one background task saving the given orders
 * and passes the outcome to one observer. Calls to startTask while a task runs are ignored, and
 * setObserver reaches the current task, so it belongs after startTask.
 */
package com.calmenia.mbc.task.setOrder;

import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.util.ArrayList;

public class SetOrder {
    private static SetOrder instance = null;

    private SetOrderTask task;

    private SetOrder() {
    }

    public static SetOrder getInstance() {
        if(instance == null) {
            instance = new SetOrder();
        }
        return instance;
    }

    public void startTask(ArrayList<Order> aOrders, String sPaypalRef, ArrayList<Integer> nNbItem, String sIdVoucher, double fDiscount, double fShippingPrice, boolean bPickUpAtStore) {
        if(task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new SetOrderTask(aOrders, sPaypalRef, nNbItem, sIdVoucher, fDiscount, fShippingPrice, bPickUpAtStore);
            task.executeAsync();
        }
    }

    public void setObserver(SetOrderObservable observable) {
        // task is null until the first startTask, so this call must follow it.
        task.setObservable(observable);
    }

    public boolean isInProgress() {
        // True only between the task marking itself RUNNING and its finishing or being cancelled.
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    public interface SetOrderObservable {
        void onSetOrderDone(boolean success);
    }

}
