/*
 * Keeps one shared handle on the current user-update task. startTask launches a new task unless
 * one is running, setObserver attaches the callback for its result, and isInProgress reports
 * whether that task is running.
 */
package com.calmenia.mbc.task.updateUser;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class UpdateUser
{
    private static UpdateUser instance;
    private UpdateUserTask task;

    private UpdateUser()
    {

    }

    public static UpdateUser getInstance()
    {
        if (instance == null)
            instance = new UpdateUser();

        return instance;
    }

    public void startTask()
    {
        // A new task replaces one that is missing, finished or still pending; a running task is
        // left alone and the call does nothing.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new UpdateUserTask();
            task.executeAsync();
        }
    }

    /**
     * Needs a prior startTask call, since the task field is used directly.
     */
    public void setObserver(UpdateUser.UpdateUserObservable observer)
    {
        task.setObservable(observer);
    }

    public boolean isInProgress()
    {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }

    public interface UpdateUserObservable
    {
        void onUpdateUserDone(boolean success);
    }
}
