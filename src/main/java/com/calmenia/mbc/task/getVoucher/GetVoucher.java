/*
 * Keeps one shared GetVoucher that starts background voucher downloads for a given email and hands
 * their result to an observer. Call startTask before setObserver, since only startTask creates the
 * task.
 */
package com.calmenia.mbc.task.getVoucher;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class GetVoucher {

    private static GetVoucher instance;

    private GetVoucherTask task;

    private GetVoucher() {
    }

    public static GetVoucher getInstance() {
        if (instance == null) {
            instance = new GetVoucher();
        }

        return instance;
    }

    public interface GetVoucherObservable {
        void onGetVoucherDone(boolean bResult);
    }

    public void startTask(String sEmail) {
        // While a task is RUNNING the call is ignored, even for a different email. Otherwise a
        // fresh task replaces the old one.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new GetVoucherTask(sEmail);
            task.executeAsync();
        }
    }

    public void setObserver(GetVoucherObservable observer)
    {
        task.setObservable(observer);
    }

}
