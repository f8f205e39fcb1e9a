/*
 * Asks the server whether the given ids and nbs strings pass the stock check and reports the
 * yes/no answer to the observer once finished. Its status is tracked for the owner's restart
 * check.
 */
package com.calmenia.mbc.task.checkStockBeforePayment;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class CheckStockBeforePaymentTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    private CheckStockBeforePayment.CheckStockBeforePaymentObservable observer;

    private String sIds, sNb;

    /**
     * Starts PENDING, which the owner treats as replaceable until doInBackground sets RUNNING.
     */
    private Status status = Status.PENDING;

    CheckStockBeforePaymentTask(final String ids, final String nb){
        sIds = ids;
        sNb = nb;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = Status.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = Status.FINISHED;
        if (observer != null && resultAsyncTask != null){
            observer.onCheckStockBeforePaymentDone(resultAsyncTask);
        }
    }

    Status getStatus(){
        return status;
    }

    void setObservable(CheckStockBeforePayment.CheckStockBeforePaymentObservable observer){
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = Status.RUNNING;

        // When the session setting is Y, the check is skipped and the result is true without any
        // request.
        if (Session._sShowObjectIfNoStock.equals("Y")) {
            return true;
        }

        // Starts empty, so a failed request ends with false at the comparison below.
        String sData = "";
        try {
            RequestBody postData = new FormBody.Builder().
                    add("ids"       ,URLEncoder.encode(sIds,"UTF-8")).
                    add("nbs"       ,URLEncoder.encode(sNb ,"UTF-8")).
                    add("check_mbc" ,URLEncoder.encode("Y"       ,"UTF-8"))
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_check_stock_before_payment))
                    .post(postData)
                    .build();

            Response responseHttp = Session._client.newCall(request).execute();
            sData = responseHttp.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only the exact body OK means true; any other reply, including an empty one, means false.
        return sData.equals("OK");
    }
}
