/*
 * Sends the twenty shop parameter entries held in Session._paramBoutique to the server in a single
 * form POST on a background thread, and reports whether the request went out. SetParamBoutique
 * creates and starts the task, then installs an observer. doInBackground sets status to RUNNING
 * and builds the form, and onPostExecute or onCancelled moves it to FINISHED. Only onPostExecute
 * hands the Boolean result to the observer, and only when both the observer and the result are
 * non-null.
 */
package com.calmenia.mbc.task.setParamBoutique;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Takes no input of its own: everything it sends is read from Session when doInBackground builds
 * the form, so edits to Session._paramBoutique made before that moment are included.
 */
class SetParamBoutiqueTask extends AsyncTaskExecutor <Void, Void, Boolean> {

    /**
     * Callback for the result; stays null until SetParamBoutique.setObserver installs one, and is
     * cleared again on cancellation.
     */
    private SetParamBoutique.SetParamBoutiqueObservable observer;
    /**
     * Status kept by this class itself; SetParamBoutique reads it through getStatus to decide
     * whether a new task may replace this one, and it moves from PENDING to RUNNING to FINISHED.
     */
    private Status status = Status.PENDING;

    /**
     * Marks a cancelled task finished so that the next startTask call can create a fresh task.
     */
    @Override
    protected void onCancelled() {
        // Base handling runs first, then this class updates its own state.
        super.onCancelled();
        // Without this, status could stay RUNNING and SetParamBoutique.startTask would refuse
        // every later start.
        status = Status.FINISHED;
        // With the observer gone, a cancelled run sends no result callback even if onPostExecute
        // is invoked later, unless setObservable is called again.
        observer = null;
    }

    /**
     * resultAsyncTask is a field inherited from AsyncTaskExecutor, not declared here; this method
     * reads it as the outcome to report.
     */
    @Override
    protected void onPostExecute() {
        // Base completion handling runs before status changes, in the same order as in
        // onCancelled.
        super.onPostExecute();
        // FINISHED is set before the callback, so an observer that immediately calls
        // SetParamBoutique.startTask again gets a new task rather than being ignored.
        status = Status.FINISHED;
        // Both checks matter: the observer may never have been set, and a null Boolean cannot be
        // unboxed into the callback's boolean parameter. For example, a run that returned false
        // still notifies with false.
        if (observer != null && resultAsyncTask != null)
            observer.onSetParamBoutiqueDone(resultAsyncTask);
    }

    /**
     * Read by SetParamBoutique.startTask, where RUNNING blocks a new start while PENDING or
     * FINISHED allow one.
     */
    Status getStatus()
    {
        return status;
    }

    /**
     * Reached through SetParamBoutique.setObserver; a later call replaces the previous observer,
     * and passing null stops the callback.
     */
    void setObservable (SetParamBoutique.SetParamBoutiqueObservable obs)
    {
        // If this runs after onPostExecute has already fired, the observer is stored but never
        // called for this task.
        observer = obs;
    }

    /**
     * Builds one form from Session._paramBoutique, posts it synchronously with Session._client,
     * and returns true once the call completes without an IOException, false otherwise.
     */
    @Override
    protected Boolean doInBackground() {
        // Passe le statut à RUNNING
        status = Status.RUNNING;

        // Envoie les paramètres de la boutique au serveur
        try { // Paramètres de la requêtes
                // The entry at index i supplies four fields numbered i + 1: index 0 gives
                // param_1_name, param_1_unit, param_1_type and param_1_values, and index 19 gives
                // the param_20 fields. Entries 0 to 19 are read directly with no size check, and
                // with check_mbc the form carries 81 fields. Each value goes through
                // URLEncoder.encode with UTF-8, and the UnsupportedEncodingException it declares
                // is an IOException, so it lands in the catch below.
                FormBody form = new FormBody.Builder()
                        .add("param_1_name", URLEncoder.encode(Session._paramBoutique.get(0).sName, "UTF-8"))
                        .add("param_1_unit", URLEncoder.encode(Session._paramBoutique.get(0).sUnit, "UTF-8"))
                        .add("param_1_type", URLEncoder.encode(Session._paramBoutique.get(0).sType, "UTF-8"))
                        .add("param_1_values", URLEncoder.encode(Session._paramBoutique.get(0).sValues, "UTF-8"))
                        .add("param_2_name", URLEncoder.encode(Session._paramBoutique.get(1).sName, "UTF-8"))
                        .add("param_2_unit", URLEncoder.encode(Session._paramBoutique.get(1).sUnit, "UTF-8"))
                        .add("param_2_type", URLEncoder.encode(Session._paramBoutique.get(1).sType, "UTF-8"))
                        .add("param_2_values", URLEncoder.encode(Session._paramBoutique.get(1).sValues, "UTF-8"))
                        .add("param_3_name", URLEncoder.encode(Session._paramBoutique.get(2).sName, "UTF-8"))
                        .add("param_3_unit", URLEncoder.encode(Session._paramBoutique.get(2).sUnit, "UTF-8"))
                        .add("param_3_type", URLEncoder.encode(Session._paramBoutique.get(2).sType, "UTF-8"))
                        .add("param_3_values", URLEncoder.encode(Session._paramBoutique.get(2).sValues, "UTF-8"))
                        .add("param_4_name", URLEncoder.encode(Session._paramBoutique.get(3).sName, "UTF-8"))
                        .add("param_4_unit", URLEncoder.encode(Session._paramBoutique.get(3).sUnit, "UTF-8"))
                        .add("param_4_type", URLEncoder.encode(Session._paramBoutique.get(3).sType, "UTF-8"))
                        .add("param_4_values", URLEncoder.encode(Session._paramBoutique.get(3).sValues, "UTF-8"))
                        .add("param_5_name", URLEncoder.encode(Session._paramBoutique.get(4).sName, "UTF-8"))
                        .add("param_5_unit", URLEncoder.encode(Session._paramBoutique.get(4).sUnit, "UTF-8"))
                        .add("param_5_type", URLEncoder.encode(Session._paramBoutique.get(4).sType, "UTF-8"))
                        .add("param_5_values", URLEncoder.encode(Session._paramBoutique.get(4).sValues, "UTF-8"))
                        .add("param_6_name", URLEncoder.encode(Session._paramBoutique.get(5).sName, "UTF-8"))
                        .add("param_6_unit", URLEncoder.encode(Session._paramBoutique.get(5).sUnit, "UTF-8"))
                        .add("param_6_type", URLEncoder.encode(Session._paramBoutique.get(5).sType, "UTF-8"))
                        .add("param_6_values", URLEncoder.encode(Session._paramBoutique.get(5).sValues, "UTF-8"))
                        .add("param_7_name", URLEncoder.encode(Session._paramBoutique.get(6).sName, "UTF-8"))
                        .add("param_7_unit", URLEncoder.encode(Session._paramBoutique.get(6).sUnit, "UTF-8"))
                        .add("param_7_type", URLEncoder.encode(Session._paramBoutique.get(6).sType, "UTF-8"))
                        .add("param_7_values", URLEncoder.encode(Session._paramBoutique.get(6).sValues, "UTF-8"))
                        .add("param_8_name", URLEncoder.encode(Session._paramBoutique.get(7).sName, "UTF-8"))
                        .add("param_8_unit", URLEncoder.encode(Session._paramBoutique.get(7).sUnit, "UTF-8"))
                        .add("param_8_type", URLEncoder.encode(Session._paramBoutique.get(7).sType, "UTF-8"))
                        .add("param_8_values", URLEncoder.encode(Session._paramBoutique.get(7).sValues, "UTF-8"))
                        .add("param_9_name", URLEncoder.encode(Session._paramBoutique.get(8).sName, "UTF-8"))
                        .add("param_9_unit", URLEncoder.encode(Session._paramBoutique.get(8).sUnit, "UTF-8"))
                        .add("param_9_type", URLEncoder.encode(Session._paramBoutique.get(8).sType, "UTF-8"))
                        .add("param_9_values", URLEncoder.encode(Session._paramBoutique.get(8).sValues, "UTF-8"))
                        .add("param_10_name", URLEncoder.encode(Session._paramBoutique.get(9).sName, "UTF-8"))
                        .add("param_10_unit", URLEncoder.encode(Session._paramBoutique.get(9).sUnit, "UTF-8"))
                        .add("param_10_type", URLEncoder.encode(Session._paramBoutique.get(9).sType, "UTF-8"))
                        .add("param_10_values", URLEncoder.encode(Session._paramBoutique.get(9).sValues, "UTF-8"))
                        .add("param_11_name", URLEncoder.encode(Session._paramBoutique.get(10).sName, "UTF-8"))
                        .add("param_11_unit", URLEncoder.encode(Session._paramBoutique.get(10).sUnit, "UTF-8"))
                        .add("param_11_type", URLEncoder.encode(Session._paramBoutique.get(10).sType, "UTF-8"))
                        .add("param_11_values", URLEncoder.encode(Session._paramBoutique.get(10).sValues, "UTF-8"))
                        .add("param_12_name", URLEncoder.encode(Session._paramBoutique.get(11).sName, "UTF-8"))
                        .add("param_12_unit", URLEncoder.encode(Session._paramBoutique.get(11).sUnit, "UTF-8"))
                        .add("param_12_type", URLEncoder.encode(Session._paramBoutique.get(11).sType, "UTF-8"))
                        .add("param_12_values", URLEncoder.encode(Session._paramBoutique.get(11).sValues, "UTF-8"))
                        .add("param_13_name", URLEncoder.encode(Session._paramBoutique.get(12).sName, "UTF-8"))
                        .add("param_13_unit", URLEncoder.encode(Session._paramBoutique.get(12).sUnit, "UTF-8"))
                        .add("param_13_type", URLEncoder.encode(Session._paramBoutique.get(12).sType, "UTF-8"))
                        .add("param_13_values", URLEncoder.encode(Session._paramBoutique.get(12).sValues, "UTF-8"))
                        .add("param_14_name", URLEncoder.encode(Session._paramBoutique.get(13).sName, "UTF-8"))
                        .add("param_14_unit", URLEncoder.encode(Session._paramBoutique.get(13).sUnit, "UTF-8"))
                        .add("param_14_type", URLEncoder.encode(Session._paramBoutique.get(13).sType, "UTF-8"))
                        .add("param_14_values", URLEncoder.encode(Session._paramBoutique.get(13).sValues, "UTF-8"))
                        .add("param_15_name", URLEncoder.encode(Session._paramBoutique.get(14).sName, "UTF-8"))
                        .add("param_15_unit", URLEncoder.encode(Session._paramBoutique.get(14).sUnit, "UTF-8"))
                        .add("param_15_type", URLEncoder.encode(Session._paramBoutique.get(14).sType, "UTF-8"))
                        .add("param_15_values", URLEncoder.encode(Session._paramBoutique.get(14).sValues, "UTF-8"))
                        .add("param_16_name", URLEncoder.encode(Session._paramBoutique.get(15).sName, "UTF-8"))
                        .add("param_16_unit", URLEncoder.encode(Session._paramBoutique.get(15).sUnit, "UTF-8"))
                        .add("param_16_type", URLEncoder.encode(Session._paramBoutique.get(15).sType, "UTF-8"))
                        .add("param_16_values", URLEncoder.encode(Session._paramBoutique.get(15).sValues, "UTF-8"))
                        .add("param_17_name", URLEncoder.encode(Session._paramBoutique.get(16).sName, "UTF-8"))
                        .add("param_17_unit", URLEncoder.encode(Session._paramBoutique.get(16).sUnit, "UTF-8"))
                        .add("param_17_type", URLEncoder.encode(Session._paramBoutique.get(16).sType, "UTF-8"))
                        .add("param_17_values", URLEncoder.encode(Session._paramBoutique.get(16).sValues, "UTF-8"))
                        .add("param_18_name", URLEncoder.encode(Session._paramBoutique.get(17).sName, "UTF-8"))
                        .add("param_18_unit", URLEncoder.encode(Session._paramBoutique.get(17).sUnit, "UTF-8"))
                        .add("param_18_type", URLEncoder.encode(Session._paramBoutique.get(17).sType, "UTF-8"))
                        .add("param_18_values", URLEncoder.encode(Session._paramBoutique.get(17).sValues, "UTF-8"))
                        .add("param_19_name", URLEncoder.encode(Session._paramBoutique.get(18).sName, "UTF-8"))
                        .add("param_19_unit", URLEncoder.encode(Session._paramBoutique.get(18).sUnit, "UTF-8"))
                        .add("param_19_type", URLEncoder.encode(Session._paramBoutique.get(18).sType, "UTF-8"))
                        .add("param_19_values", URLEncoder.encode(Session._paramBoutique.get(18).sValues, "UTF-8"))
                        .add("param_20_name", URLEncoder.encode(Session._paramBoutique.get(19).sName, "UTF-8"))
                        .add("param_20_unit", URLEncoder.encode(Session._paramBoutique.get(19).sUnit, "UTF-8"))
                        .add("param_20_type", URLEncoder.encode(Session._paramBoutique.get(19).sType, "UTF-8"))
                        .add("param_20_values", URLEncoder.encode(Session._paramBoutique.get(19).sValues, "UTF-8"))

                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();

                // Effectue la requêtes au serveur
                Request request = new Request.Builder()
                        .addHeader("Content-Type", "text/html;Charset=UTF-8")
                        .url(Session._context.getString(R.string.http_set_param_boutique))
                        .post(form)
                        .build();


                // The response is neither read nor checked, so any HTTP status is treated as
                // success. An IOException here is caught below and reported as a failure.
                Session._client
                        .newCall(request)
                        .execute();
        }
        catch (IOException e) {
            // Prints the stack trace to standard error, so the failure reaches the caller only as
            // the false result.
            e.printStackTrace();
            // Returning false here means onPostExecute passes false to the observer, if one is
            // set.
            return false;
        }

        // Reached only when the request went out. Unlike SetParamTask, this task does not call
        // Session.updateIds afterwards.
        return true;
    }

}
