/*
 * Keeps one shared launcher that starts a background SetParamTask for lists of parameter names and
 * values and lets a caller register a callback for its boolean result.
 */
package com.calmenia.mbc.task.setParam;

import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.util.ArrayList;

public class SetParam {

    private static SetParam instance;
    private SetParamTask task;

    private SetParam () { }
    public static SetParam getInstance()
    {
        if (instance == null)
            instance = new SetParam();
        return instance;
    }

    public void startTask (ArrayList<String> sName, ArrayList<String> sValue)
    {
        // A call while the current task is RUNNING is ignored and its pairs are dropped, while a
        // PENDING or FINISHED task is replaced.
        if (task == null ||
                task.getStatus() == AsyncTaskExecutor.Status.FINISHED ||
                task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new SetParamTask(sName, sValue);
            task.executeAsync();
        }
    }

    public void setObserver (SetParamObservable obs)
    {
        // Must follow startTask, since task stays null until the first start.
        task.setObservable(obs);
    }

    public interface SetParamObservable {
        void onSetParamDone (boolean result);
    }
}
