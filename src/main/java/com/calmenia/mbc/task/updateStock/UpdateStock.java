package com.calmenia.mbc.task.updateStock;

import com.calmenia.mbc.task.AsyncTaskExecutor;

/**
 * @brief Singleton implementation
 * Execute AsyncTask using this Executor it is not posible to execute a new asynctask
 * until the previous one has finished it is execution.
 * To set a new task first check if it is running, and then wait to it to finish.
 */
public class UpdateStock
{
    private static UpdateStock instance;

    // Task management
    private UpdateStockTask task;

    // Constructor
    private UpdateStock()
    {

    }

    /**
     * @brief get the unique Instance of the facade
     * @return a unique instance of this class
     */
    public static UpdateStock getInstance()
    {
        if(instance == null)
        {
            instance = new UpdateStock();
        }
        return instance;
    }

    /**
     * @brief Executes the Asynctask
     */
    public void startTask(String sId, int nStock)
    {
        // Only a RUNNING task blocks a new start; a request made meanwhile is discarded.
        if(this.task == null || this.task.getStatus() == AsyncTaskExecutor.Status.FINISHED || this.task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            this.task = new UpdateStockTask(sId, nStock);
            this.task.executeAsync();
        }
    }

    /**
     * @brief sets the Observer of the task
     * @param observer
     */
    public void setObserver(UpdateStockObservable observer)
    {
        // Throws if no task was started yet; call after startTask.
        this.task.setObservable(observer);
    }

    /**
     * @brief true while the task runs (pending counts as idle, matching startTask)
     */
    public boolean isInProgress()
    {
        return this.task != null && this.task.getStatus() != AsyncTaskExecutor.Status.FINISHED && this.task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    /**
     * @brief Interface of the observer of the task
     */
    public interface UpdateStockObservable
    {
        void onUpdateStockDone(boolean bResult);
    }
}
