package com.calmenia.mbc.task.setParam;

import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.util.ArrayList;

/**
 * Single entry point that starts at most one parameter upload at a time and hands its result to an
 * observer.
 */
public class SetParam {

    private static SetParam instance;
    private SetParamTask setParataskTask;

    private SetParam () { }
    public static SetParam getInstance()
    {
        if (instance == null)
            instance = new SetParam();
        return instance;
    }

    /**
     * Starts a new task only when none exists or the last one is not RUNNING, so calls made during
     * an upload are dropped.
     */
    public void startTask (ArrayList<String> sName, ArrayList<String> sValue)
    {
        if (setParataskTask == null ||
                setParataskTask.getStatus() == AsyncTaskExecutor.Status.FINISHED ||
                setParataskTask.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            setParataskTask = new SetParamTask(sName, sValue);
            setParataskTask.executeAsync();
        }
    }

    /**
     * Applies to the current task only; a later startTask creates a new task without this
     * observer.
     */
    public void setObserver (SetParamObservable obs)
    {
        setParataskTask.setObservable(obs);
    }

    public interface SetParamObservable {
        void onSetParamDone (boolean result);
    }
}
