/*
 * Posts an email request without a copy recipient and reports whether the server replied exactly
 * "OK". The session contact address is sent in the "from" field rather than as a copy, and the
 * target URL comes from its own string resource. Status starts pending, becomes running when
 * doInBackground begins, and becomes finished in onPostExecute or onCancelled. SendEmailNoCC reads
 * that status to allow or block a new start.
 */
package com.calmenia.mbc.task.sendEmailNoCC;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class SendEmailNoCCTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    // ----------
    // Members
    // ----------
    private final String sEmail;
    private final String sTitle;
    private final String sMsg;
    private SendEmailNoCC.SendEmailNoCCObservable observer;
    private Status status = Status.PENDING;

    // -----------
    // Constructor
    // -----------
    SendEmailNoCCTask(String sEmail, String sTitle, String sMsg)
    {
        this.sEmail = sEmail;
        this.sTitle = sTitle;
        this.sMsg   = sMsg;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        status = Status.FINISHED;
        // Clearing the observer keeps a cancelled task from calling back.
        observer = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();
        status = Status.FINISHED;
        // The callback needs both an observer set before completion and a non-null inherited
        // result.
        if (observer != null && resultAsyncTask != null)
            observer.onSendEmailNoCCDone(resultAsyncTask);
    }

    // -----------
    // Methods
    // -----------
    Status getStatus()
    {
        return status;
    }

    void setObservable(SendEmailNoCC.SendEmailNoCCObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        // From here isInProgress on the facade returns true and startTask will not create another
        // task.
        status = Status.RUNNING;

        try
        {
            // HttpPost...
            FormBody formBody = new FormBody.Builder()
                    .add("email", URLEncoder.encode(sEmail, "UTF-8"))
                    .add("from", URLEncoder.encode(Session._sEmailContact, "UTF-8"))
                    .add("title", URLEncoder.encode(sTitle, "UTF-8"))
                    .add("msg", URLEncoder.encode(sMsg, "UTF-8"))
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_send_email_no_cc))
                    .post(formBody)
                    .build();
            // Synchronous execution on the background thread. Only a body exactly equal to "OK"
            // counts as success; any other text, including trailing whitespace, gives false.
            Response response = Session._client.newCall(request).execute();

            // HttpResponse
            return response.body().string().equals("OK");
        }
        catch (Exception e)
        {
            // Catches every exception, including the NullPointerException URLEncoder.encode throws
            // for a null field, prints its message and reports failure.
            System.out.println(e.getMessage());
            return false;
        }
    }
}
