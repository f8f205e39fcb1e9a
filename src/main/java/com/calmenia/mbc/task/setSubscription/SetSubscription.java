package com.calmenia.mbc.task.setSubscription;

import com.calmenia.mbc.task.AsyncTaskExecutor;

/**
 * @brief Singleton implementation
 * Execute AsyncTask using this Executor it is not posible to execute a new asynctask
 * until the previous one has finished it is execution.
 * To set a new task first check if it is running, and then wait to it to finish.
 */
public class SetSubscription
{
    /**
     * Lazy and unsynchronised, so getInstance is expected to be called from one thread.
     */
    private static SetSubscription instance;

    // Task management
    private SetSubscriptionTask task;

    // Constructor
    private SetSubscription()
    {

    }

    /**
     * @brief get the unique Instance of the facade
     * @return a unique instance of this class
     */
    public static SetSubscription getInstance()
    {
        if(instance == null)
        {
            instance = new SetSubscription();
        }
        return instance;
    }

    /**
     * @brief Executes the Asynctask
     */
    public void startTask(String sPaypalId)
    {
        // A task still PENDING is replaced as well as a FINISHED one, so only a RUNNING task
        // blocks a new start; a call made while RUNNING is silently dropped.
        if(this.task == null || this.task.getStatus() == AsyncTaskExecutor.Status.FINISHED || this.task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            this.task = new SetSubscriptionTask(sPaypalId);
            this.task.executeAsync();
        }
    }

    /**
     * @brief sets the Observer of the task
     * @param observer
     */
    public void setObserver(SetSubscriptionObservable observer)
    {
        // Must follow startTask: before the first start task is null and this throws; after a
        // dropped start it attaches to the task already running.
        this.task.setObservable(observer);
    }

    /**
     * @brief Tells if the Asynctask is being executed or not
     * @return True asynctask is being executed
     *         False otherwise
     */
    public boolean isInProgress()
    {
        // PENDING counts as idle because status only turns RUNNING once doInBackground begins.
        return this.task != null && this.task.getStatus() != AsyncTaskExecutor.Status.FINISHED && this.task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    /**
     * @brief Interface of the observer of the task
     */
    public interface SetSubscriptionObservable
    {
        void onSetSubscriptionDone(boolean bResult);
    }
}
