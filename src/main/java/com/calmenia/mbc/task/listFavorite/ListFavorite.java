/*
 * Holds one shared ListFavoriteTask so only one load runs at a time: startTask starts a new task
 * only when none is held or the held one reports FINISHED or PENDING, and isInProgress is true for
 * any other status.
 */
package com.calmenia.mbc.task.listFavorite;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class ListFavorite {
    public interface ListFavoriteObservable {
        void onListFavoriteDone(boolean bResult);
    }
    private ListFavoriteTask task;
    private static ListFavorite instance = null;

    private ListFavorite() {
    }

    public static ListFavorite getInstance() {
        if(instance == null) {
            instance = new ListFavorite();
        }
        return instance;
    }

    public void startTask(){
        if(task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new ListFavoriteTask();
            task.executeAsync();
        }
    }

    public void setObserver(ListFavoriteObservable observer)
    {
        // Called on the held task, so startTask must have run first; the listener fires only if
        // the task is still running when set.
        task.setObservable(observer);
    }

    public boolean isInProgress() {
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }
}
