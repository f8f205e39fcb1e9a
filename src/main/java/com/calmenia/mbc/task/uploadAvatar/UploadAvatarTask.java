/*
 * Resizes the chosen image, saves it as a JPEG named after the session email, uploads it, and then
 * deletes both the chosen file and the resized copy. It does this on a background thread, and only
 * when the session has an email and the device is online. The result is true only if the upload
 * and both deletions succeed. Once finished, the task reports that result to the observer attached
 * through UploadAvatar.
 */
package com.calmenia.mbc.task.uploadAvatar;

import android.graphics.Bitmap;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsBitmap;
import com.calmenia.mbc.utils.UtilsWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class UploadAvatarTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    private final String sUploadUrl;
    private final String sAvatarFilename;
    private UploadAvatar.UploadAvatarObservable observer;
    private Status status = Status.PENDING;

    UploadAvatarTask(String sAvatarFilename, String sUploadUrl)
    {
        this.sUploadUrl = sUploadUrl;
        this.sAvatarFilename = sAvatarFilename;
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
            observer.onUploadAvatarDone(resultAsyncTask);
    }

    Status getStatus()
    {
        return status;
    }

    void setObservable(UploadAvatar.UploadAvatarObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        status = Status.RUNNING;
        boolean result = false;

        try
        {
            // Has user value?
            if (!Session.getEmail().equals("") && UtilsWeb.isOnline())
            {
                // Resize the avatar and write it as a JPEG into the app folder
                File localFolder = new File(Session.getAppfolder());
                // The copy goes in the app folder, named as the session email followed by .jpg.
                File avatarFile = new File(localFolder, Session.getEmail() + ".jpg");
                // Decoded from the chosen file with 160 and 160 as the size arguments.
                Bitmap bAvatar = UtilsBitmap.resizeBitmapFromFilename(sAvatarFilename, 160, 160);
                OutputStream fOut = new FileOutputStream(avatarFile);
                // Quality 100 is the top of the 0 to 100 range that compress accepts.
                bAvatar.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                fOut.close();

                // Upload
                result = UtilsWeb.uploadFile(sUploadUrl, avatarFile.getPath());

                // If the chosen file cannot be deleted, the resized copy is kept and the task
                // still returns false.
                if (result)
                {
                    // Removes sAvatarFilename file that was used to create the resized and rewrite avatar
                    result = new File(sAvatarFilename).delete();

                    if (result)
                        result = avatarFile.delete();
                }
            }
        }
        catch (IOException | IllegalArgumentException ex)
        {
            // An I/O or argument error turns the whole result false, even after a successful
            // upload.
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

}
