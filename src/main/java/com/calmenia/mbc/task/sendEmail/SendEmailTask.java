/*
 * Sends an email request in the background and reports whether the server answered exactly "OK".
 * doInBackground URL-encodes the recipient, the session contact address as the copy field, the
 * title and the message into a form and posts it to the endpoint named in the app string
 * resources. The task's own status goes from pending to running there, then to finished in
 * onPostExecute or onCancelled. SendEmail reads that status to decide whether a new task may
 * start.
 */
package com.calmenia.mbc.task.sendEmail;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class SendEmailTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    // ----------
    // Members
    // ----------
    private final String sEmail;
    private final String sTitle;
    private final String sMsg;
    private SendEmail.SendEmailObservable observer;
    private Status status = Status.PENDING;

    // -----------
    // Constructor
    // -----------
    SendEmailTask(String sEmail, String sTitle, String sMsg)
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
        // With the observer cleared, a cancelled send makes no callback from this task.
        observer = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();
        status = Status.FINISHED;
        // Only an observer attached before completion is notified; one set afterwards never hears
        // the result.
        if (observer != null && resultAsyncTask != null)
            observer.onSendEmailDone(resultAsyncTask);
    }

    // -----------
    // Methods
    // -----------
    Status getStatus()
    {
        return status;
    }

    void setObservable(SendEmail.SendEmailObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        // Marking the task running makes SendEmail.isInProgress report true and stops startTask
        // from replacing this task.
        status = Status.RUNNING;

        try
        {
            // HttpPost...
            FormBody formBody = new FormBody.Builder()
                    .add("email", URLEncoder.encode(sEmail, "UTF-8"))
                    .add("email_cc", URLEncoder.encode(Session._sEmailContact, "UTF-8"))
                    .add("title", URLEncoder.encode(sTitle, "UTF-8"))
                    .add("msg", URLEncoder.encode(sMsg, "UTF-8"))
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_send_email))
                    .post(formBody)
                    .build();
            // This call blocks the background thread. The body must equal "OK" exactly, so "OK\n"
            // or "ok" still gives false.
            Response response = Session._client.newCall(request).execute();

            // HttpResponse
            return response.body().string().equals("OK");
        }
        catch (Exception e)
        {
            // Network errors end here and give false. So does a null recipient, title, message or
            // session contact, because URLEncoder.encode throws on it.
            System.out.println(e.getMessage());
            return false;
        }
    }
}
