/*
 * Posts a subscription payment to the server in the background and reports whether the server
 * accepted it. The facade makes a new task per startTask call and uses getStatus to decide whether
 * another may start. Status is PENDING until doInBackground begins, RUNNING during it, and
 * FINISHED after completion or cancellation. An observer set through setObservable receives the
 * result in onPostExecute.
 */
package com.calmenia.mbc.task.setSubscription;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsDate;

import java.net.URLEncoder;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class SetSubscriptionTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    private final String sPaypalId;

    // Async Task handle
    private Status status = Status.PENDING;
    private SetSubscription.SetSubscriptionObservable observer;

    SetSubscriptionTask(String sPaypalId)
    {
        super();

        this.sPaypalId = sPaypalId;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        // Marking FINISHED lets the facade start a new task after a cancel, and clearing the
        // observer means a cancelled run never reports back.
        this.status = Status.FINISHED;

        this.observer = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();

        this.status = Status.FINISHED;
        // The result reaches the observer only if one was attached before completion; otherwise it
        // is dropped.
        if(this.observer != null && this.resultAsyncTask != null)
        {
            this.observer.onSetSubscriptionDone(this.resultAsyncTask);
        }
    }

    Status getStatus()
    {
        return this.status;
    }

    void setObservable(SetSubscription.SetSubscriptionObservable observer)
    {
        this.observer = observer;
    }


    @Override
    protected Boolean doInBackground()
    {
        this.status = Status.RUNNING;

        FormBody payload;
        try
        {
            // The payment date sent is today's date in yyyy-MM-dd form.
            payload = new FormBody.Builder()
                    .add("date_payment", URLEncoder.encode(UtilsDate.getCurrentDate("yyyy-MM-dd"), "UTF-8"))
                    .add("paypal_id", URLEncoder.encode(this.sPaypalId, "UTF-8"))
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html; charset=UTF-8")
                    .url(Session._context.getString(R.string.http_set_subscription))
                    .post(payload)
                    .build();

            Response response = Session._client.newCall(request).execute();

            // A missing body throws NullPointerException, which the catch below turns into false.
            String sResponse = Objects.requireNonNull(response.body()).string();

            // Only a body exactly equal to OK counts as success; extra whitespace or any other
            // text gives false.
            return sResponse.equals("OK");
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
        }

        return false;
    }
}
