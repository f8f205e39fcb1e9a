/*
 * Saves the current account's favorite value to the server in the background and reports whether
 * the reply was exactly "OK". doInBackground takes the email and favorite from Session._account,
 * URL-encodes them into a form and posts it to the URL from the string resources. Status moves
 * from pending to running to finished, and SetFavorite uses it to decide whether a new task may
 * start.
 */
package com.calmenia.mbc.task.setFavorite;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class SetFavoriteTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    // ----------
    // Members
    // ----------
    private SetFavorite.SetFavoriteObservable observer;
    private Status status = Status.PENDING;

    // -----------
    // Constructor
    // -----------
    SetFavoriteTask()
    {
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        status = Status.FINISHED;
        // Dropping the observer prevents any callback once the task is cancelled.
        observer = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();
        status = Status.FINISHED;
        // The observer is told only when one was set before completion and the inherited result is
        // non-null.
        if (observer != null && resultAsyncTask != null)
            observer.onSetFavoriteDone(resultAsyncTask);
    }

    // -----------
    // Methods
    // -----------
    Status getStatus()
    {
        return status;
    }

    void setObservable(SetFavorite.SetFavoriteObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        // Running status makes SetFavorite.startTask ignore new requests until this task finishes
        // or is cancelled.
        status = Status.RUNNING;

        try
        {
            // HttpPost...
            FormBody formBody = new FormBody.Builder()
                    .add("email", URLEncoder.encode(Session._account.sEmail, "UTF-8"))
                    .add("favorite", URLEncoder.encode(Session._account.sFavorite, "UTF-8"))
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html; charset=UTF-8")
                    .url(Session._context.getString(R.string.http_set_favorite))
                    .post(formBody)
                    .build();
            // This call blocks. True only when the body is exactly "OK"; other text, such as "OK "
            // or an error page, gives false.
            Response response = Session._client.newCall(request).execute();

            // HttpResponse
            return response.body().string().equals("OK");
        }
        catch (Exception e)
        {
            // Any failure lands here and yields false. That includes a null account email or
            // favorite, which makes URLEncoder.encode throw.
            System.out.println(e.getMessage());
            return false;
        }
    }
}
