/*
 * Posts the session account's details as a form to the server's set-user address on a background
 * thread, and reports whether the server accepted them. doInBackground builds and sends the
 * request and yields true only for a reply body of exactly OK. The post-execute step then marks
 * the task finished and hands that result to any observer set by then. UpdateUser reads the status
 * field to decide whether a new task may start.
 */
package com.calmenia.mbc.task.updateUser;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class UpdateUserTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    private UpdateUser.UpdateUserObservable observer;
    /**
     * Stays PENDING until doInBackground begins, so until then UpdateUser does not count the task
     * as running.
     */
    private Status status = Status.PENDING;

    UpdateUserTask()
    {
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        status = Status.FINISHED;
        observer = null;
    }

    /**
     * Only an observer attached before this point hears the result; a cancelled task clears its
     * observer and reports nothing.
     */
    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();
        status = Status.FINISHED;
        if (observer != null && resultAsyncTask != null)
            observer.onUpdateUserDone(resultAsyncTask);
    }

    Status getStatus()
    {
        return status;
    }

    void setObservable(UpdateUser.UpdateUserObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        status = Status.RUNNING;
        boolean result = false;
        try
        {
            // Every account field is URL-encoded as UTF-8 before it is added, and check_mbc is
            // always sent as Y.
            RequestBody formBody = new FormBody.Builder()
                    .add("email", URLEncoder.encode(Session._account.sEmail, "UTF-8"))
                    .add("password", URLEncoder.encode(Session._account.sPassword, "UTF-8"))
                    .add("type", URLEncoder.encode(Session._account.sType, "UTF-8"))
                    .add("status", URLEncoder.encode(Session._account.sStatus, "UTF-8"))
                    .add("first_name", URLEncoder.encode(Session._account.sFirstName, "UTF-8"))
                    .add("family_name", URLEncoder.encode(Session._account.sFamilyName, "UTF-8"))
                    .add("street_address", URLEncoder.encode(Session._account.sStreetAddress, "UTF-8"))
                    .add("zip_code_address", URLEncoder.encode(Session._account.sZipCodeAddress, "UTF-8"))
                    .add("city_address", URLEncoder.encode(Session._account.sCityAddress, "UTF-8"))
                    .add("country_address", URLEncoder.encode(Session._account.sCountryAddress, "UTF-8"))
                    .add("favorite", URLEncoder.encode(Session._account.sFavorite, "UTF-8"))
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html; charset=UTF-8")
                    .url(Session._context.getString(R.string.http_set_user))
                    .post(formBody)
                    .build();

            Response response = Session._client.newCall(request).execute();
            String sResponse = response.body().string();

            // Any other body, including an empty one, leaves the result false.
            if (sResponse.equals("OK"))
                result = true;
        }
        catch (Exception ex)
        {
            // A failure while building, sending or reading the request is printed here, and the
            // task returns false.
            System.out.println(ex.getMessage());
        }

        return result;
    }
}
