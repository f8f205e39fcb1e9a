/*
 * Creates an object on the server in the background and, when the reply holds no ERROR, adds a
 * mostly empty local object with the returned ID to the session. doInBackground makes the request
 * and the session updates. onPostExecute marks the task finished and hands the outcome to the
 * observer set through the holder, and onCancelled finishes it after dropping the observer.
 * getStatus lets the holder decide whether a new task may start.
 */
package com.calmenia.mbc.task.newObject;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class NewObjectTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    // Running from its creation, which its start follows at once, so a quick second tap cannot
    // create a second object.
    private Status status = Status.RUNNING;
    private NewObject.NewObjectObservable observer;

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Clearing the observer stops any later onPostExecute from calling it.
        status = Status.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = Status.FINISHED;
        // The observer hears the result only if it was set before this runs; a null inherited
        // result sends nothing.
        if (observer != null && resultAsyncTask != null)
            observer.onNewObjectDone(resultAsyncTask);
    }

    Status getStatus() {
        return this.status;
    }

    void setObservable(final NewObject.NewObjectObservable newObservable) {
        observer = newObservable;
    }

    @Override
    protected Boolean doInBackground() {
        status = Status.RUNNING;
        boolean result = false;
        // With no e-mail in the session no request is sent and the result stays false.
        if (!Session.getEmail().isEmpty()) {
            try {
                RequestBody postBody = new FormBody.Builder()
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();

                Request post = new Request.Builder()
                        .addHeader("Content-Type", "text/html; charset=UTF-8")
                        .url(Session._context.getString(R.string.http_new_object))
                        .post(postBody)
                        .build();
                Response response = Session._client.newCall(post).execute();
                // The reply body is taken as the new object's ID; a null body throws here and the
                // catch turns that into false.
                String sIDObject = Objects.requireNonNull(response.body()).string();

                if (!sIDObject.contains("ERROR")) {
                    ArrayList<String> paramStrings = new ArrayList<>();
                    ArrayList<String> valueStrings = new ArrayList<>();
                    // Twenty empty parameter slots and twenty empty value slots, one list each,
                    // for the blank object.
                    for (int i = 0; i < 20; i++) {
                        paramStrings.add("");
                        valueStrings.add("");
                    }
                    Session._currentObjectBoutique = new ObjectBoutique(
                            sIDObject,
                            "",
                            "",
                            "PUBLISH",
                            "",
                            1,
                            "",
                            "N",
                            "",
                            "",
                            "",
                            0,
                            "",
                            "",
                            "",
                            "",
                            paramStrings,
                            valueStrings);

                    // The new object becomes current and joins the full list, and the filtered
                    // list too when one exists, so an applied filter still includes it.
                    Session._objectsBoutique.add(Session._currentObjectBoutique);
                    if (Session._objectsBoutiqueFiltered != null) {
                        Session._objectsBoutiqueFiltered.add(Session._currentObjectBoutique);
                    }
                }
                result = !sIDObject.contains("ERROR");
                // IDs are refreshed after any reply, including one containing ERROR; only an
                // exception skips this.
                Session.updateIds();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                result = false;
            }
        }
        return result;
    }
}
