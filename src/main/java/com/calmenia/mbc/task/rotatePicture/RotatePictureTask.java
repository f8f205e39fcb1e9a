/*
 * Asks the server to rotate one picture, off the calling thread, and reports whether it worked.
 * doInBackground posts a form with the picture, the angle and a fixed check_mbc flag to a URL from
 * a string resource, using the HTTP client kept in Session. onPostExecute then marks the task
 * finished and passes the result to the observer, if setObserver ran before that point.
 */
package com.calmenia.mbc.task.rotatePicture;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class RotatePictureTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    /**
     * Read by RotatePicture.startTask: PENDING from construction, RUNNING once doInBackground
     * begins, FINISHED after post-execution or cancellation.
     */
    private AsyncTaskExecutor.Status status;
    private RotatePicture.RotatePictureObservable observer;
    private final String sPicture;
    private final int nAngle;

    RotatePictureTask(final String sPicture, final int nAngle) {
        status = AsyncTaskExecutor.Status.PENDING;
        this.sPicture = sPicture;
        this.nAngle = nAngle;
    }
    protected void onCancelled() {
        super.onCancelled();
        status = AsyncTaskExecutor.Status.FINISHED;
        // Clearing the observer means a cancelled rotation never calls back.
        observer = null;
    }
    protected void onPostExecute() {
        super.onPostExecute();
        status = AsyncTaskExecutor.Status.FINISHED;
        if (observer != null && resultAsyncTask != null) {
            observer.onRotatePictureDone(resultAsyncTask);
        }
    }
    AsyncTaskExecutor.Status getStatus() { return status; }
    void setObservable(final RotatePicture.RotatePictureObservable _observer) { observer = _observer; }
    protected Boolean doInBackground() {
        status = AsyncTaskExecutor.Status.RUNNING;
        try {
            FormBody formBody =
                    new FormBody.Builder()
                            .add("picture", URLEncoder.encode(sPicture, "UTF-8"))
                            .add("angle", URLEncoder.encode(String.valueOf(nAngle), "UTF-8"))

                            .add("check_mbc",           URLEncoder.encode("Y", "UTF-8"))
                            .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_rotate_picture))
                    .post(formBody)
                    .build();

            Response response = Session._client.newCall(request).execute();
            String sBody = response.body().string();
            // Success only when the body is exactly "OK"; other text, even "OK" with a trailing
            // newline, gives false.
            if(sBody.equals("OK")) return true;
            else return false;
        }
        catch (Exception e){
            System.out.println(e.getMessage());
            return false;
        }
    }
}
