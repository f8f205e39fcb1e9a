/*
 * Keeps one shared launcher that starts a background SetParamBoutiqueTask and lets a caller
 * register a callback for its boolean result.
 */
package com.calmenia.mbc.task.setParamBoutique;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class SetParamBoutique {

    private static SetParamBoutique instance;
    private SetParamBoutiqueTask task;

    private SetParamBoutique () { }
    public static SetParamBoutique getInstance()
    {
        if (instance == null)
            instance = new SetParamBoutique();
        return instance;
    }

    public void startTask ()
    {
        // A call while the current task is RUNNING is ignored, while a PENDING or FINISHED task is
        // replaced.
        if (task == null ||
                task.getStatus() == AsyncTaskExecutor.Status.FINISHED ||
                task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new SetParamBoutiqueTask();
            task.executeAsync();
        }
    }

    public void setObserver (SetParamBoutiqueObservable obs)
    {
        // Must follow startTask, since task stays null until the first start.
        task.setObservable(obs);
    }

    public interface SetParamBoutiqueObservable {
        void onSetParamBoutiqueDone (boolean result) ;
    }
}
