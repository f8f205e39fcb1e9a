/*
 * Sends a new stock count for one product id to the server in the background and, on success,
 * refreshes the product ids kept in Session. Status is PENDING, then RUNNING in doInBackground,
 * then FINISHED after completion or cancellation. The facade reads it through getStatus to decide
 * whether another task may start. An observer attached through setObservable gets the boolean
 * result in onPostExecute.
 */
package com.calmenia.mbc.task.updateStock;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class UpdateStockTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    private final String sId;
    private final int nStock;

    // Async Task handle
    private Status status = Status.PENDING;
    private UpdateStock.UpdateStockObservable observer;


    UpdateStockTask(String sId, int nStock)
    {
        super();

        this.sId = sId;
        this.nStock = nStock;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        this.status = Status.FINISHED;

        // Clearing the observer means a cancelled update never reports back.
        this.observer = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();

        this.status = Status.FINISHED;
        if(this.observer != null && this.resultAsyncTask != null)
        {
            this.observer.onUpdateStockDone(this.resultAsyncTask);
        }
    }

    Status getStatus()
    {
        return this.status;
    }

    void setObservable(UpdateStock.UpdateStockObservable observer)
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
            payload = new FormBody.Builder()
                    .add("id", URLEncoder.encode(this.sId, "UTF-8"))
                    .add("stock", URLEncoder.encode(Integer.toString(this.nStock), "UTF-8"))
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_update_stock))
                    .post(payload)
                    .build();

            Response response = Session._client.newCall(request).execute();
            // Any body containing ERROR anywhere counts as failure; every other body, empty
            // included, counts as success.
            if(response.body().string().contains("ERROR"))
            {
                return false;
            }
        }
        catch(IOException e)
        {
            // Only IOException is caught here, so a network failure returns false and leaves the
            // Session ids untouched.
            e.printStackTrace();
            return false;
        }

        // Update Product Ids so the new data is included
        Session.updateIds();

        // Reached only when the body had no ERROR, after Session.updateIds has run.
        return true;
    }
}
