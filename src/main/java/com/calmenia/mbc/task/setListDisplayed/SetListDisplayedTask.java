/*
 * Uploads every entry of Session._listsDisplayed as indexed form fields, posts them to the URL
 * from the string resources, then calls Session.updateIds. The result is always true, so the
 * observer learns only that the work ended, not whether the server accepted it. Status goes from
 * pending to running in doInBackground and to finished in onPostExecute or onCancelled.
 * SetListDisplayed reads it to allow or block a new start.
 */
package com.calmenia.mbc.task.setListDisplayed;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;

class SetListDisplayedTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    // ----------
    // Members
    // ----------
    private SetListDisplayed.SetListDisplayedObservable observer;
    private Status status = Status.PENDING;

    // -----------
    // Constructor
    // -----------
    SetListDisplayedTask()
    {
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        status = Status.FINISHED;
        // Clearing the observer means a cancelled upload reports nothing.
        observer = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();
        status = Status.FINISHED;
        // An observer set before completion receives the result when the inherited result is
        // non-null.
        if (observer != null && resultAsyncTask != null)
            observer.onSetListDisplayedDone(resultAsyncTask);
    }

    // -----------
    // Methods
    // -----------
    Status getStatus()
    {
        return status;
    }

    void setObservable(SetListDisplayed.SetListDisplayedObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        // Marks the task running so SetListDisplayed.startTask leaves it alone.
        status = Status.RUNNING;

        // HttpPost...
        try
        {
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            // The list position becomes each field's suffix. With two entries the form carries
            // type_0, status_0, title_0, less_than_0, category_0, then the same five names ending
            // in _1, followed by check_mbc. An empty list sends only check_mbc.
            for (int i = 0; i < Session._listsDisplayed.size(); i++)
            {
                String sIdx = Integer.toString(i);
                bodyBuilder.add("type_" + sIdx, URLEncoder.encode(Session._listsDisplayed.get(i).sType, "UTF-8"));
                // bStatus true is sent as "Y" and false as "N".
                if (Session._listsDisplayed.get(i).bStatus)
                    bodyBuilder.add("status_" + sIdx, URLEncoder.encode("Y", "UTF-8"));
                else
                    bodyBuilder.add("status_" + sIdx, URLEncoder.encode("N", "UTF-8"));
                bodyBuilder.add("title_" + sIdx, URLEncoder.encode(Session._listsDisplayed.get(i).sTitle, "UTF-8"));
                bodyBuilder.add("less_than_" + sIdx, URLEncoder.encode(Session._listsDisplayed.get(i).sLessThan, "UTF-8"));
                bodyBuilder.add("category_" + sIdx, URLEncoder.encode(Session._listsDisplayed.get(i).sCategory, "UTF-8"));
            }
            bodyBuilder.add("check_mbc", URLEncoder.encode("Y", "UTF-8"));
            FormBody body = bodyBuilder.build();
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_set_list_displayed))
                    .post(body)
                    .build();
            // The response is never read, so the status code and body do not affect the result.
            // Only an IOException skips updateIds.
            Session._client.newCall(request).execute();

            // Runs only after the request returned without an IOException.
            Session.updateIds();
        }
        catch (IOException e)
        {
            // Only IOException is caught here. A NullPointerException from a null list or null
            // field is not caught and leaves this method.
            e.printStackTrace();
        }

        // Returns true even after an IOException, so callers cannot tell a failed upload from a
        // successful one.
        return true;
    }
}
