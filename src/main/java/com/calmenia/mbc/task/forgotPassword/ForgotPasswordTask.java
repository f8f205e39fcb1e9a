/*
 * Runs the password-reset request off the main thread. doInBackground posts the email, the type
 * and the device locale to the configured endpoint through the shared Session HTTP client, stores
 * the raw reply in Session and returns whether it succeeded. The completion callback then marks
 * the task FINISHED and passes the result to the observer if one is attached; cancellation drops
 * the observer instead.
 */
package com.calmenia.mbc.task.forgotPassword;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class ForgotPasswordTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    private final String sEmail;
    private final String sType;

    private ForgotPassword.ForgotPasswordObservable obs;

    /**
     * Tracked here rather than read from the base class; ForgotPassword reads it to decide whether
     * a new request may start.
     */
    private Status status = Status.PENDING;

    ForgotPasswordTask(String email, String type)
    {
        sEmail = email;
        sType = type;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        status = Status.FINISHED;
        // Clearing the observer means a cancelled request never reports back.
        obs = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();

        status = Status.FINISHED;
        if (obs != null && resultAsyncTask != null)
            obs.onForgotPasswordDone(resultAsyncTask);
    }

    Status getStatus()
    {
        return status;
    }

    void setObservable(ForgotPassword.ForgotPasswordObservable observer)
    {
        obs = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        status = Status.RUNNING;
        String sResapi = "";

        try
        {
            Locale languageLoc = Locale.getDefault();
            // The locale's string form, for example Locale.FRANCE gives "fr_FR".
            String sLang = String.valueOf(languageLoc);
            FormBody body = new FormBody.Builder()
                    .add("email", URLEncoder.encode(sEmail, "UTF-8"))
                    .add("type", URLEncoder.encode(sType, "UTF-8"))
                    .add("lang", URLEncoder.encode(sLang, "UTF-8"))
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html; charset=UTF-8")
                    .url(Session._context.getString(R.string.http_forgot_password))
                    .post(body)
                    .build();
            Response response = Session._client.newCall(request).execute();

            sResapi = response.body().string();
            // The reply is stored even when it is "ERROR", so callers can read it from Session.
            Session._sForgottenPwd  = sResapi;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            return false;
        }
        // Only a reply exactly equal to "ERROR" counts as failure; any exception above has already
        // returned false.
        return !sResapi.equals("ERROR");
    }
}
