/*
 * Posts name/value pairs to the server address in the R.string.http_set_param resource through the
 * shared Session client, one request per pair, on a background thread. doInBackground sets status
 * to RUNNING and calls Session.updateIds only once every pair has been sent. onPostExecute or
 * onCancelled then set FINISHED, and only onPostExecute passes the result to the observer.
 */
package com.calmenia.mbc.task.setParam;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Request;

class SetParamTask extends AsyncTaskExecutor <Void, Void, Boolean> {

    private SetParam.SetParamObservable observer;
    private Status status = Status.PENDING;
    private final ArrayList<String> sName = new ArrayList<>();
    private final ArrayList<String> sValue = new ArrayList<>();

    /**
     * Copies both lists, so the caller may change its own lists after the task is created.
     */
    SetParamTask(ArrayList<String> sName, ArrayList<String> sValue) {
        this.sName.addAll(sName);
        this.sValue.addAll(sValue);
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
        // resultAsyncTask is inherited from AsyncTaskExecutor; no callback fires when it or the
        // observer is null.
        if (observer != null && resultAsyncTask != null)
            observer.onSetParamDone(resultAsyncTask);
    }

    Status getStatus()
    {
        return status;
    }

    void setObservable (SetParam.SetParamObservable obs)
    {
        observer = obs;
    }

    @Override
    protected Boolean doInBackground() {

        // Passe le statut à RUNNING
        status = Status.RUNNING;

        // Envoie chaque paramètre au serveur
        try {
            // sValue must hold at least as many entries as sName, since index i reads both; an
            // empty sName sends nothing and still returns true.
            for (int i = 0; i < sName.size(); i++) {

                // Paramètres de la requêtes
                FormBody form = new FormBody.Builder()
                        .add("name", URLEncoder.encode(sName.get(i), "UTF-8"))
                        .add("value", URLEncoder.encode(sValue.get(i), "UTF-8"))
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();


                // Effectue la requêtes au serveur
                Request request = new Request.Builder()
                        .addHeader("Content-Type", "text/html;Charset=UTF-8")
                        .url(Session._context.getString(R.string.http_set_param))
                        .post(form)
                        .build();


                // Pairs go out in order, so an IOException on pair k ends the loop with pairs
                // before k already sent and updateIds skipped.
                Session._client
                        .newCall(request)
                        .execute();

            }

            Session.updateIds();

            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
