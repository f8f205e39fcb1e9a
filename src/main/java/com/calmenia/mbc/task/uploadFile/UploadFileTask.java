/*
 * Uploads a local file to a given address on a background thread. On success it records a new file
 * name as the download link of the session's current object. The observer set through UploadFile
 * then receives the success flag, unless the task was cancelled, which clears the observer.
 * UploadFile reads the status, which becomes FINISHED after completion or cancel, to allow the
 * next upload.
 */
package com.calmenia.mbc.task.uploadFile;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsWeb;

import java.io.File;

public class UploadFileTask extends AsyncTaskExecutor<Void, Integer, Boolean>
{
    private final String sUploadUrl;
    private final File sLocalFile;
    private final String sNewLocalFileName;
    private UploadFile.UploadFileObservable observer;
    // Running from its creation, which its start follows at once, so a quick second start cannot
    // run a second upload.
    private Status status = Status.RUNNING;

    UploadFileTask(String sUploadUrl, File sLocalFile, String sNewLocalFileName)
    {
        this.sUploadUrl = sUploadUrl;
        this.sLocalFile = sLocalFile;
        this.sNewLocalFileName = sNewLocalFileName;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        status = Status.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();
        status = Status.FINISHED;
        if (observer != null && resultAsyncTask != null)
            observer.onUploadFileDone(resultAsyncTask);
    }

    Status getStatus()
    {
        return status;
    }

    void setObservable(UploadFile.UploadFileObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        status = Status.RUNNING;
        boolean result = false;

        if (UtilsWeb.isOnline())
        {
            // The file is sent by its path, and the upload's return value becomes the task's
            // result.
            result = UtilsWeb.uploadFile(sUploadUrl, sLocalFile.getPath());
            // Stores the new file name as the current object's download link, once uploaded
            if (result)
                Session._currentObjectBoutique.sDownloadLink = sNewLocalFileName;
        }

        // Offline or failed uploads return false and leave the download link unchanged.
        return result;
    }
}
