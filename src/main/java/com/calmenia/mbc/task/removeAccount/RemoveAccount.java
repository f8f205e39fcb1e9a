/*
 * Holds one shared handle to the task that asks the server to remove an account, starting a fresh
 * task only when none is running and reporting whether one is.
 */
package com.calmenia.mbc.task.removeAccount;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class RemoveAccount {
    private static RemoveAccount instance = null;
    private RemoveAccountTask task;

    private RemoveAccount() {

    }

    public static RemoveAccount getInstance() {
        if (instance == null) {
            instance = new RemoveAccount();
        }
        return instance;
    }

    public void startTask(final String sEmail, final String sType) {
        // While a task runs, a further call is ignored and its email and type are dropped.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new RemoveAccountTask(sEmail, sType);
            task.executeAsync();
        }
    }

    public void setObserver(final RemoveAccountObservable newObservable) {
        // Call startTask first, since task is null before it.
        task.setObservable(newObservable);
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    public interface RemoveAccountObservable {
        void onRemoveAccountDone(final boolean b);
    }
}
