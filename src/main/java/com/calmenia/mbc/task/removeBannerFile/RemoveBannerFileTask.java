/*
 * Asks the server in the background to remove one banner file and passes a yes-or-no outcome to
 * the observer set through the holder. doInBackground sends the request; onPostExecute marks the
 * task finished and calls the observer, and onCancelled finishes it without a callback.
 */
package com.calmenia.mbc.task.removeBannerFile;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class RemoveBannerFileTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    /**
     * PENDING until doInBackground starts; only then does status read RUNNING.
     */
    private Status status = Status.PENDING;
    private RemoveBannerFile.RemoveBannerFileObservable observer;

    private final String sPicture;

    RemoveBannerFileTask(final String sPicture) {
        this.sPicture = sPicture;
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
        // No callback when no observer was set in time or the inherited result is null.
        if (observer != null && resultAsyncTask != null)
            observer.onRemoveBannerFileDone(resultAsyncTask);
    }

    Status getStatus() {
        return this.status;
    }

    void setObservable(final RemoveBannerFile.RemoveBannerFileObservable newObservable) {
        observer = newObservable;
    }

    @Override
    protected Boolean doInBackground() {
        status = Status.RUNNING;
        String sResult = "";
        try {
            // The file name is sent as banner_file after URLEncoder, beside check_mbc set to Y.
            RequestBody postBody = new FormBody.Builder()
                    .add("banner_file", URLEncoder.encode(sPicture, "UTF-8"))
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();

            Request post = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_remove_banner_file))
                    .post(postBody)
                    .build();

            Response response = Session._client.newCall(post).execute();
            sResult = Objects.requireNonNull(response.body()).string();
        } catch (Exception e) {
            // Any failure, a null body included, yields false.
            System.out.println(e.getMessage());
            return false;
        }
        // Only a body of exactly OK counts as success.
        return sResult.equals("OK");
    }
}
