/*
 * Shares one lazily created instance that starts the task saving the account's favorite. startTask
 * starts a new task only if none is held or the held one is pending or finished. setObserver then
 * attaches the result callback to that task, so startTask must come first.
 */
package com.calmenia.mbc.task.setFavorite;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class SetFavorite
{
    // ----------
    // Members
    // ----------
    private SetFavoriteTask task;

    private static SetFavorite instance;


    // -----------
    // Singleton
    // -----------
    private SetFavorite()
    {
    }

    public static SetFavorite getInstance()
    {
        if (instance == null)
            instance = new SetFavorite();
        return instance;
    }

    public void startTask()
    {
        // A running task is left alone, so a call during a save is ignored.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new SetFavoriteTask();
            task.executeAsync();
        }
    }

    public void setObserver(SetFavoriteObservable observer)
    {
        // Before any startTask, task is null and this throws NullPointerException.
        task.setObservable(observer);
    }


    // -----------
    // Interface (Observer Pattern).
    // -----------
    public interface SetFavoriteObservable
    {
        /**
         * Callback for the caller.
         * @param status true if success, false otherwise
         */
        void onSetFavoriteDone(boolean status);
    }
}
