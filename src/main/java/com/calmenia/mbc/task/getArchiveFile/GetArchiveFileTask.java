/*
 * Fetches the list of archive files from the server in the background, parses the XML reply into
 * ArchiveFile records kept in Session._archiveFiles, and reports a Boolean outcome to one
 * observer. GetArchiveFile creates the task, calls executeAsync and attaches the observer through
 * setObservable. doInBackground moves the status from PENDING to RUNNING, posts the request with
 * Session._client and parses the reply. onPostExecute marks it FINISHED and passes the result on.
 */
package com.calmenia.mbc.task.getArchiveFile;

import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ArchiveFile;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsXml;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class GetArchiveFileTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private GetArchiveFile.GetArchiveFileObservable observer;
    /**
     * PENDING until doInBackground starts; the owner counts PENDING as not in progress.
     */
    private Status status = Status.PENDING;

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // FINISHED lets the owner start a new fetch, and clearing the observer means a cancelled
        // fetch never calls back.
        status = Status.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // Set before the callback, so an observer that calls startTask from inside
        // onGetArchiveFileDone gets a new task.
        status = Status.FINISHED;
        // No callback without an observer or with a null result.
        if(observer != null && resultAsyncTask != null) {
            observer.onGetArchiveFileDone(resultAsyncTask);
        }
    }

    Status getStatus()
    {
        return this.status;
    }

    void setObservable(GetArchiveFile.GetArchiveFileObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {

        // From here on the owner's isInProgress reports true.
        status = Status.RUNNING;

        String responseXml = "";

        // if email is set, fetch data through http request
        if (!Session.getEmail().isEmpty()) {
            try {
                // get archive file info for account data
                RequestBody formBody = new FormBody.Builder()
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();
                Request request = new Request.Builder()
                        .addHeader("Content-Type", "text/html; charset=UTF-8")
                        .url(Session._context.getString(R.string.http_get_archive_file))
                        .post(formBody)
                        .build();

                // Blocking call; the HTTP status code plays no part, only the body text is
                // checked.
                Response response = Session._client.newCall(request).execute();
                responseXml = response.body().string();
            } catch (Exception e) {
                // Any exception while building, sending or reading prints its message and yields
                // false, leaving Session._archiveFiles as it was.
                System.out.println(e.getMessage());
                return false;
            }
        } else {
            // empty email
            return false;
        }

        // parse xml response (valid for GUI) or return false if error
        if (!responseXml.isEmpty() && !responseXml.contains("ERROR")) {
            // Replaced only after the reply passed the check, so a body containing "ERROR"
            // anywhere returns false and keeps the previous list.
            Session._archiveFiles = new ArrayList<ArchiveFile>();

            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(responseXml));
                parser.nextTag();
                // A root other than ARCHIVES throws here; the exception is printed and the method
                // still returns true with the new empty list.
                parser.require(XmlPullParser.START_TAG, null, "ARCHIVES");
                // Ends at the root's closing tag because the inner loop consumes each ARCHIVE up
                // to its own end tag.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String pName = parser.getName();
                    // look for ARCHIVE tag
                    if ("ARCHIVE".equals(pName)) {
                        // inner tags
                        String file = "";
                        // SIZE stays text; missing inner tags keep "", e.g. an ARCHIVE holding
                        // only FILE a.zip becomes ("a.zip", "", "").
                        String date = "";
                        String size = "";

                        // read all inner elements
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            String name = parser.getName();
                            if ("FILE".equals(name)) {
                                file = UtilsXml.readText(parser);
                            } else if ("DATE".equals(name)) {
                                date = UtilsXml.readText(parser);
                            } else if ("SIZE".equals(name)) {
                               size = UtilsXml.readText(parser);
                            } else {
                                // Unknown tags are skipped with their content so the loop stays at
                                // the ARCHIVE's level.
                                UtilsXml.skip(parser);
                            }
                        }
                        // add record in static array
                        Session._archiveFiles.add(new ArchiveFile(file, date, size));
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                // Records added before the error stay in the list and the method still returns
                // true.
                e.printStackTrace();
            }
        } else {
            return false;
        }
        // Also true when no ARCHIVE element was found; the list is then empty.
        return true;
    }
}
