package com.calmenia.mbc.task.updateGraph;

import com.calmenia.mbc.task.AsyncTaskExecutor;

/**
 * @brief Singleton implementation
 * Execute AsyncTask using this Executor it is not posible to execute a new asynctask
 * until the previous one has finished it is execution.
 * To set a new task first check if it is running, and then wait to it to finish.
 */
public class UpdateGraph
{
    private static UpdateGraph instance;

    // Task management
    private UpdateGraphTask task;

    // Constructor
    private UpdateGraph()
    {

    }

    /**
     * @brief get the unique Instance of the facade
     * @return a unique instance of this class
     */
    public static UpdateGraph getInstance()
    {
        if(instance == null)
        {
            instance = new UpdateGraph();
        }
        return instance;
    }

    /**
     * @brief Executes the Asynctask
     */
    public void startTask(String sTypeGraph)
    {
        if(this.task == null || this.task.getStatus() == AsyncTaskExecutor.Status.FINISHED || this.task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            this.task = new UpdateGraphTask(sTypeGraph);
            this.task.executeAsync();
        }
    }

    /**
     * @brief sets the Observer of the task
     * @param observer
     */
    public void setObserver(UpdateGraphObservable observer)
    {
        this.task.setObservable(observer);
    }

    /**
     * @brief Tells if the Asynctask is being executed or not
     * @return True asynctask is being executed
     *         False otherwise
     */
    public boolean isInProgress()
    {
        return this.task != null && this.task.getStatus() != AsyncTaskExecutor.Status.FINISHED && this.task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    /**
     * @brief Interface of the observer of the task
     */
    public interface UpdateGraphObservable
    {
        void onUpdateGraphDone(boolean bResult);
    }
}
