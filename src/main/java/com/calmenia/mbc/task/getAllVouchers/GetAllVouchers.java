package com.calmenia.mbc.task.getAllVouchers;

import com.calmenia.mbc.task.AsyncTaskExecutor;

/**
 * Singleton facade that owns at most one running vouchers task and lets the GUI attach an observer
 * to it.
 */
public class GetAllVouchers {

    private static GetAllVouchers instance;
    private GetAllVouchersTask task;

    private GetAllVouchers(){}

    public static GetAllVouchers getInstance(){
        if (instance == null)
            instance = new GetAllVouchers();
        return instance;
    }

    public void startTask(){
        // A new task starts only when none exists or the last one is finished; a task is RUNNING
        // from its creation, so a fetch is never duplicated.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new GetAllVouchersTask();
            task.executeAsync();
        }
    }

    /**
     * Throws a NullPointerException if startTask has never been called.
     */
    public void setObserver(GetAllVouchersObservable observer){
        task.setObservable(observer);
    }

    /**
     * Only a task in the RUNNING state counts as in progress.
     */
    public boolean isInProgress(){
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
            return false;
        else
            return true;
    }

    public interface GetAllVouchersObservable{
        void onGetAllVouchersDone(boolean b);
    }
}
