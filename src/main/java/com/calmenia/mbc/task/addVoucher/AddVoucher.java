/*
 * Keeps one shared holder that starts a background voucher post and hands the caller's observer to
 * the current task. startTask builds a fresh task only when none is active, and setObserver
 * attaches the listener to that task, so setObserver must follow startTask.
 */
package com.calmenia.mbc.task.addVoucher;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class AddVoucher {
    public interface AddVoucherObservable{
        void onAddVoucherDone(boolean value);
    }

    private static AddVoucher instance = null;
    private AddVoucherTask task;

    private AddVoucher(){

    }

    public static AddVoucher getInstance(){
        if (instance == null){
            instance = new AddVoucher();
        }
        return instance;
    }

    public void startTask(final String sEmail, final String sType, final String sDate, final String sValue,
                          final String sEmailCC, final String sTitle, final String sMsg){
        // While a task is running, this call does nothing and its arguments are dropped.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING){
            task = new AddVoucherTask(sEmail, sType, sDate, sValue, sEmailCC, sTitle, sMsg);
            task.executeAsync();
        }
    }

    public void setObserver(AddVoucherObservable observer){
        task.setObservable(observer);
    }
}
