/*
 * Runs an import in the background: doInBackground optionally uploads the local zip, then posts
 * its file name to the import endpoint and reports success only when the server answers exactly
 * OK. The server reply, or an upload error marker, is left in Session._sResultImportArchive for
 * other code to read. onPostExecute and onCancelled both mark the task FINISHED so the
 * ImportBoutique wrapper may start another, but only completion calls the observer.
 */
package com.calmenia.mbc.task.importBoutique;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsWeb;

import java.io.File;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class ImportBoutiqueTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    private final String sUploadUrl;
    private final File sLocalFile;
    private final boolean bWithUpload;
    private ImportBoutique.ImportBoutiqueObservable observer;
    /**
     * Tracked here rather than by the executor so the wrapper can tell running from finished;
     * RUNNING from its creation, which its start follows at once, so a quick second tap cannot
     * start a second import.
     */
    private Status status = Status.RUNNING;

    ImportBoutiqueTask(String sUploadUrl, File sLocalFile, boolean bWithUpload){
        this.sUploadUrl = sUploadUrl;
        this.sLocalFile = sLocalFile;
        this.bWithUpload = bWithUpload;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = Status.FINISHED;
        // Dropping the observer means a cancelled import never reports a result, while FINISHED
        // still lets the wrapper start a new one.
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = Status.FINISHED;
        // The observer is read only here, at completion, so a listener set after the task has
        // finished is never called.
        if (this.observer != null && this.resultAsyncTask != null) {
            this.observer.onImportBoutiqueDone(this.resultAsyncTask);
        }
    }

    Status getStatus() {
        return status;
    }

    void setObservable(ImportBoutique.ImportBoutiqueObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = Status.RUNNING;

        // Going offline returns false before the shared result is cleared, so
        // Session._sResultImportArchive still holds the previous import's reply.
        if(!UtilsWeb.isOnline()){
            return false;
        }

        Session._sResultImportArchive = "";

        boolean bUploadFileOK = true;

        if(bWithUpload) {
            bUploadFileOK = UtilsWeb.uploadFile(sUploadUrl, sLocalFile.getPath());
        }

        if(!bUploadFileOK) {
            Session._sResultImportArchive = "ERROR:UPLOAD_ZIP_FAILED";
            return false;
        }

        try{
            // Add the file name to the HTTP request
            String sFileName = sLocalFile.getName();

            // Create request body
            FormBody.Builder formBuilder;
            // Both forms send the file name and check_mbc; only the branch without an upload adds
            // restore=Y.
            if(bWithUpload)
            {
                formBuilder = new FormBody.Builder()
                        .add("zipfile", URLEncoder.encode(sFileName, "UTF-8"))
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"));
            }
            else {
                formBuilder = new FormBody.Builder()
                        .add("restore", URLEncoder.encode("Y", "UTF-8"))
                        .add("zipfile", URLEncoder.encode(sFileName, "UTF-8"))
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"));
            }
            FormBody formBody = formBuilder.build();

            // Create the request
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_import_boutique))
                    .post(formBody)
                    .build();

            // Run the request
            Response response = Session._client.newCall(request).execute();
            Session._sResultImportArchive = response.body().string();
        } catch (Exception e) {
            // Any failure while building or running the request returns false with
            // Session._sResultImportArchive still empty.
            e.printStackTrace();
            return false;
        }
        // Only a body of exactly OK counts as success; a reply such as OK followed by a newline
        // returns false.
        return Session._sResultImportArchive.equals("OK");
    }
}
