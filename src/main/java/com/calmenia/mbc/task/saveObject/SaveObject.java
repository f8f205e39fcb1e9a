/*
 * Keeps one shared save request for the app. startTask sends an ObjectBoutique through a new
 * SaveObjectTask, and setObserver then attaches the listener that receives whether the save went
 * through.
 */
package com.calmenia.mbc.task.saveObject;

import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.task.AsyncTaskExecutor;

public class SaveObject {
    public interface SaveObjectObservable {
        void onSaveObjectDone(boolean aBoolean);
    }

    private SaveObjectTask task;
    private static SaveObject instance = null;

    private SaveObject() {}

    public static SaveObject getInstance() { if(instance == null) instance = new SaveObject(); return instance; }

    public void startTask(ObjectBoutique _objectBoutique) {
        if(task == null ||
                task.getStatus() == AsyncTaskExecutor.Status.FINISHED ||
                task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new SaveObjectTask(_objectBoutique);
            task.executeAsync();
        }
    }

    /**
     * Must follow startTask, since it reaches into the current task; the callback fires only if
     * this runs before the task delivers its result.
     */
    public void setObserver(SaveObject.SaveObjectObservable _observer) {
        task.setObservable(_observer);
    }
}
