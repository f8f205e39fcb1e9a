/*
 * Holds one shared GetAllParams that starts and tracks the background task that loads the app's
 * parameters. Callers run startTask and then setObserver, which attaches a callback to the task
 * just created, and can poll isInProgress. Each restart creates a new task, so the observer has to
 * be set again afterwards.
 */
package com.calmenia.mbc.task.getAllParams;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class GetAllParams
{
    private static GetAllParams instance = null;

    //******************************************************************************************************************
    // ATTRIBUTES
    //******************************************************************************************************************
    private GetAllParamsTask task = null;

    //******************************************************************************************************************
    // PUBLIC INTERFACE
    //******************************************************************************************************************
    private GetAllParams() {
        super();
    }

    public static GetAllParams getInstance()
    {
        if (instance == null)
        {
            instance = new GetAllParams();
        }
        return instance;
    }

    public void startTask()
    {
        // A new task is created when none exists, when the last one finished, or when the current
        // one is still PENDING, because its status turns RUNNING only once doInBackground begins.
        // While a task is RUNNING, calls here are ignored.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new GetAllParamsTask();
            task.executeAsync();
        }
    }

    public void setObserver(GetAllParamsObservable observable)
    {
        // Precondition: startTask must have run first, since task is null until then.
        task.setObservable(observable);
    }

    public boolean isInProgress()
    {
        return task != null && (task.getStatus() != AsyncTaskExecutor.Status.FINISHED) && (task.getStatus() != AsyncTaskExecutor.Status.PENDING);
    }


    //******************************************************************************************************************
    // GetAllParamsObservable
    //******************************************************************************************************************
    public interface GetAllParamsObservable
    {
        void onGetAllParamsDone(boolean success);
    }
}
