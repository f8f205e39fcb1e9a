/*
 * Keeps one shared holder that starts a background stock check before payment and passes the
 * caller's observer to that task. startTask replaces the task only when none exists or the last
 * one is finished or pending, and ignores calls while one runs. setObserver needs a task to exist,
 * and isInProgress reports a running one.
 */
package com.calmenia.mbc.task.checkStockBeforePayment;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class CheckStockBeforePayment {
    public interface CheckStockBeforePaymentObservable{
        void onCheckStockBeforePaymentDone(boolean value);
    }

    private static CheckStockBeforePayment instance = null;
    private CheckStockBeforePaymentTask task;

    private CheckStockBeforePayment(){

    }

    public static CheckStockBeforePayment getInstance(){
        if (instance == null){
            instance = new CheckStockBeforePayment();
        }
        return instance;
    }

    public void startTask(final String ids, final String nbs){
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING){
            task = new CheckStockBeforePaymentTask(ids, nbs);
            task.executeAsync();
        }
    }

    public void setObserver(CheckStockBeforePaymentObservable observer){
        task.setObservable(observer);
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }
}
