/*
 * Holds one shared import task so only one import runs at a time: startTask creates and starts a
 * new task only when none is held or the held one reports FINISHED or PENDING, and setObserver
 * hands the listener to the held task, so it needs startTask to have run first.
 */
package com.calmenia.mbc.task.importBoutique;

import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.File;

public class ImportBoutique {
    public interface ImportBoutiqueObservable {
        void onImportBoutiqueDone(boolean bResult);
    }
    private ImportBoutiqueTask task;
    private static ImportBoutique instance = null;

    private ImportBoutique() {
    }

    public static ImportBoutique getInstance() {
        if(instance == null) {
            instance = new ImportBoutique();
        }
        return instance;
    }

    public void startTask(String sUploadUrl, File sLocalFile, boolean bWithUpload){
        // While the held task reports any other status the call does nothing, and its URL, file
        // and upload flag are dropped.
        if(task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new ImportBoutiqueTask(sUploadUrl, sLocalFile, bWithUpload);
            task.executeAsync();
        }
    }

    public void setObserver(ImportBoutiqueObservable observer)
    {
        task.setObservable(observer);
    }

    public boolean isInProgress() {
        // A task counts as in progress from its creation until it finishes or is cancelled.
        return task != null && task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING;
    }
}
