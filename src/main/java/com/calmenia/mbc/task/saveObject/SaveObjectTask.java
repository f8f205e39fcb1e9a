/*
 * Sends every field of one ObjectBoutique to the server as a form post on a background thread,
 * then refreshes the ids kept in Session. The numeric stock and weight are turned into text, and
 * the first twenty entries of sParam become param_1 to param_20. SaveObject starts the task, and
 * the observer it attaches gets the boolean from onPostExecute. The status field lets SaveObject
 * tell whether a save is still running before it starts another.
 */
package com.calmenia.mbc.task.saveObject;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;

class SaveObjectTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    /**
     * PENDING from construction, RUNNING from the start of doInBackground, FINISHED after
     * post-execution or cancellation; SaveObject.startTask reads it.
     */
    private AsyncTaskExecutor.Status status;
    private SaveObject.SaveObjectObservable observer;
    private final ObjectBoutique objectBoutique;

    /**
     * Only the reference is stored, so doInBackground reads the object's fields as they are when
     * it runs, not as they were at startTask.
     */
    SaveObjectTask(final ObjectBoutique _objectBoutique) {
        status = AsyncTaskExecutor.Status.PENDING;
        objectBoutique = _objectBoutique;
    }
    protected void onCancelled() {
        super.onCancelled();
        status = AsyncTaskExecutor.Status.FINISHED;
        observer = null;
    }
    /**
     * The observer is called only if it was attached before this point; a save that ends first
     * reports to no one.
     */
    protected void onPostExecute() {
        super.onPostExecute();
        status = AsyncTaskExecutor.Status.FINISHED;
        if (observer != null && resultAsyncTask != null) {
            observer.onSaveObjectDone(resultAsyncTask);
        }
    }
    AsyncTaskExecutor.Status getStatus() { return status; }
    void setObservable(final SaveObject.SaveObjectObservable _observer) { observer = _observer; }
    /**
     * Returns false when the request fails with an IOException (no network, server unreachable),
     * true otherwise.
     */
    protected Boolean doInBackground() {
        status = AsyncTaskExecutor.Status.RUNNING;
        try {
            // Field names are what the server reads, so renaming one changes what it receives.
            // Stock and weight go through Integer.toString, so a stock of 5 is sent as "5".
            FormBody formBody =
                    new FormBody.Builder()
                            .add("id",               URLEncoder.encode(objectBoutique.id, "UTF-8"))
                            .add("name",             URLEncoder.encode(objectBoutique.sName, "UTF-8"))
                            .add("description",      URLEncoder.encode(objectBoutique.sDescription, "UTF-8"))
                            .add("status",           URLEncoder.encode(objectBoutique.sStatus, "UTF-8"))
                            .add("images",           URLEncoder.encode(objectBoutique.sImages, "UTF-8"))
                            .add("stock",            URLEncoder.encode(Integer.toString(objectBoutique.nStock), "UTF-8"))
                            .add("categories",       URLEncoder.encode(objectBoutique.sCategories, "UTF-8"))
                            .add("promo",            URLEncoder.encode(objectBoutique.sPromo, "UTF-8"))
                            .add("price",            URLEncoder.encode(objectBoutique.sPrice, "UTF-8"))
                            .add("price_shipping",   URLEncoder.encode(objectBoutique.sPriceShipping, "UTF-8"))
                            .add("price_promo",      URLEncoder.encode(objectBoutique.sPricePromo, "UTF-8"))
                            .add("weight",           URLEncoder.encode(Integer.toString(objectBoutique.nWeight), "UTF-8"))
                            .add("shipping_mode",    URLEncoder.encode(objectBoutique.sShippingMode, "UTF-8"))
                            .add("gift",             URLEncoder.encode(objectBoutique.sGift, "UTF-8"))
                            .add("price_gift",       URLEncoder.encode(objectBoutique.sPriceGift, "UTF-8"))
                            .add("download_link",    URLEncoder.encode(objectBoutique.sDownloadLink, "UTF-8"))
                            .add("param_1",          URLEncoder.encode(objectBoutique.sParam.get(0), "UTF-8"))
                            .add("param_2",          URLEncoder.encode(objectBoutique.sParam.get(1), "UTF-8"))
                            .add("param_3",          URLEncoder.encode(objectBoutique.sParam.get(2), "UTF-8"))
                            .add("param_4",          URLEncoder.encode(objectBoutique.sParam.get(3), "UTF-8"))
                            .add("param_5",          URLEncoder.encode(objectBoutique.sParam.get(4), "UTF-8"))
                            .add("param_6",          URLEncoder.encode(objectBoutique.sParam.get(5), "UTF-8"))
                            .add("param_7",          URLEncoder.encode(objectBoutique.sParam.get(6), "UTF-8"))
                            .add("param_8",          URLEncoder.encode(objectBoutique.sParam.get(7), "UTF-8"))
                            .add("param_9",          URLEncoder.encode(objectBoutique.sParam.get(8), "UTF-8"))
                            .add("param_10",         URLEncoder.encode(objectBoutique.sParam.get(9), "UTF-8"))
                            .add("param_11",         URLEncoder.encode(objectBoutique.sParam.get(10), "UTF-8"))
                            .add("param_12",         URLEncoder.encode(objectBoutique.sParam.get(11), "UTF-8"))
                            .add("param_13",         URLEncoder.encode(objectBoutique.sParam.get(12), "UTF-8"))
                            .add("param_14",         URLEncoder.encode(objectBoutique.sParam.get(13), "UTF-8"))
                            .add("param_15",         URLEncoder.encode(objectBoutique.sParam.get(14), "UTF-8"))
                            .add("param_16",         URLEncoder.encode(objectBoutique.sParam.get(15), "UTF-8"))
                            .add("param_17",         URLEncoder.encode(objectBoutique.sParam.get(16), "UTF-8"))
                            .add("param_18",         URLEncoder.encode(objectBoutique.sParam.get(17), "UTF-8"))
                            .add("param_19",         URLEncoder.encode(objectBoutique.sParam.get(18), "UTF-8"))
                            .add("param_20",         URLEncoder.encode(objectBoutique.sParam.get(19), "UTF-8"))

                            .add("check_mbc",        URLEncoder.encode("Y", "UTF-8"))
                            .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_save_object))
                    .post(formBody)
                    .build();
            // The reply's status and body are not read, so the outcome depends only on whether
            // execute throws.
            Session._client.newCall(request).execute();
            // Runs only after execute returns without an exception, and still on the background
            // thread.
            Session.updateIds();
        }
        catch (IOException e) {
            // After the trace is printed, false is returned, and onPostExecute hands false to the
            // observer.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
