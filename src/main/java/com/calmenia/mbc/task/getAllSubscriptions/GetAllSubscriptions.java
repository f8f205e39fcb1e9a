package com.calmenia.mbc.task.getAllSubscriptions;

import com.calmenia.mbc.task.AsyncTaskExecutor;

/**
 * Singleton facade that owns at most one running subscriptions task and lets the GUI attach an
 * observer to it.
 */
public class GetAllSubscriptions {

    private static GetAllSubscriptions instance;
    private GetAllSubscriptionsTask task;

    private GetAllSubscriptions(){}

    public static GetAllSubscriptions getInstance(){
        if (instance == null)
            instance = new GetAllSubscriptions();
        return instance;
    }

    public void startTask(){
        // A new task starts only when none exists or the last one is finished; a task is RUNNING
        // from its creation, so repeated calls never start parallel fetches.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new GetAllSubscriptionsTask();
            task.executeAsync();
        }
    }

    /**
     * Throws a NullPointerException if startTask has never been called, since task is still null.
     */
    public void setObserver(GetAllSubscriptionsObservable observer){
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

    public interface GetAllSubscriptionsObservable {
        void onGetAllSubscriptionsDone(boolean result);
    }
}
