/*
 * Posts one voucher's fields as a form to the add-voucher address and reports whether the server
 * answered exactly OK. The owner reads getStatus to decide whether to replace this task and
 * attaches the observer through setObservable. onPostExecute marks the task finished before
 * calling that observer, and onCancelled marks it finished while dropping the observer.
 */
package com.calmenia.mbc.task.addVoucher;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class AddVoucherTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    private AddVoucher.AddVoucherObservable observer;

    private final String sEmail;
    private final String sType;
    private final String sDate;
    private final String sValue;
    private final String sEmailCC;
    private final String sTitle;
    private final String sMsg;

    /**
     * Tracked here because the owner decides from it whether a new task may replace this one.
     * RUNNING from its creation, which its start follows at once, so a voucher is posted once.
     */
    private Status status = Status.RUNNING;

    AddVoucherTask(final String sEmail, final String sType, final String sDate, final String sValue,
                          final String sEmailCC, final String sTitle, final String sMsg){
        this.sEmail     = sEmail;
        this.sType      = sType;
        this.sDate      = sDate;
        this.sValue     = sValue;
        this.sEmailCC   = sEmailCC;
        this.sTitle     = sTitle;
        this.sMsg       = sMsg;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = Status.FINISHED;
        // Clearing the observer means a later onPostExecute has no one to notify.
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = Status.FINISHED;
        // No callback is made when no observer was attached before completion or when no result
        // was stored; a false result still reaches the observer.
        if (observer != null && resultAsyncTask != null){
            observer.onAddVoucherDone(resultAsyncTask);
        }
    }

    Status getStatus(){
        return status;
    }

    void setObservable(AddVoucher.AddVoucherObservable observer){
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = Status.RUNNING;
        boolean bResult = false;

        // With no session email, the request is skipped and false is returned.
        if (!Session.getEmail().isEmpty()) {
            try {
                // Each value goes through URLEncoder before FormBody adds it, and check_mbc is
                // always Y.
                RequestBody postData = new FormBody.Builder().
                        add("email"     ,URLEncoder.encode(sEmail   ,"UTF-8")).
                        add("type"      ,URLEncoder.encode(sType    ,"UTF-8")).
                        add("date"      ,URLEncoder.encode(sDate    ,"UTF-8")).
                        add("value"     ,URLEncoder.encode(sValue   ,"UTF-8")).
                        add("email_cc"  ,URLEncoder.encode(sEmailCC ,"UTF-8")).
                        add("title"     ,URLEncoder.encode(sTitle   ,"UTF-8")).
                        add("msg"       ,URLEncoder.encode(sMsg     ,"UTF-8")).
                        add("check_mbc" ,URLEncoder.encode("Y"      ,"UTF-8"))
                        .build();

                Request request = new Request.Builder()
                        .addHeader("Content-Type", "text/html; charset=UTF-8")
                        .url(Session._context.getString(R.string.http_add_voucher))
                        .post(postData)
                        .build();

                Response responseHttp = Session._client.newCall(request).execute();

                String data = responseHttp.body().string();

                // Only the exact body OK counts as success; any other text, including OK with
                // trailing whitespace, yields false.
                if (data.equals("OK")) {
                    bResult = true;
                }
            } catch (Exception e) {
                // Any failure, from encoding through the network call to reading the body, ends
                // the task with false.
                System.out.println(e.getMessage());
                return false;
            }
        }
        return bResult;
    }
}
