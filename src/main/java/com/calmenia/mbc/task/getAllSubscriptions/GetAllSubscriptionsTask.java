/*
 * Fetches the user's subscriptions from the server in the background, parses the XML reply into
 * Subscription records kept in Session._subscriptions, and reports a Boolean outcome to one
 * observer. GetAllSubscriptions creates the task, calls executeAsync and attaches the observer
 * through setObservable. doInBackground posts the request with the shared Session._client and
 * parses the reply. onPostExecute then marks the task FINISHED and passes the result on; the
 * status field is what GetAllSubscriptions reads to decide whether a fetch is under way.
 */
package com.calmenia.mbc.task.getAllSubscriptions;

import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Subscription;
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

class GetAllSubscriptionsTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    /**
     * Single listener, read only when the task ends, so an observer set after onPostExecute has
     * run is never called.
     */
    private GetAllSubscriptions.GetAllSubscriptionsObservable observer;
    // Running from its creation, which its start follows at once, so two fetches never overlap.
    private Status status = Status.RUNNING;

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
        // onGetAllSubscriptionsDone gets a new task instead of being refused.
        status = Status.FINISHED;
        // No callback without an observer or with a null result.
        if(observer != null && resultAsyncTask != null) {
            observer.onGetAllSubscriptionsDone(resultAsyncTask);
        }
    }

    Status getStatus()
    {
        return this.status;
    }

    void setObservable(GetAllSubscriptions.GetAllSubscriptionsObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {

        // Already RUNNING since its creation; set again here.
        status = Status.RUNNING;
        // An empty body leaves this empty, which the check below turns into false.
        String responseXml = "";

        // get subscriptions since email is not empty
        if (!Session.getEmail().isEmpty()) {
            // Any exception while building, sending or reading, such as a lost connection, prints
            // its message and yields false, leaving Session._subscriptions as it was.
            try {
                // URL-encoding "Y" leaves it "Y", so the server receives check_mbc=Y.
                RequestBody formBody = new FormBody.Builder()
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();
                Request request = new Request.Builder()
                        .addHeader("Content-Type", "text/html; charset=UTF-8")
                        .url(Session._context.getString(R.string.http_get_all_subscriptions)) 
                        .post(formBody)
                        .build();
                // Blocking call on the background thread; the HTTP status code plays no part, only
                // the body text is checked.
                Response response = Session._client.newCall(request).execute();
                responseXml = response.body().string();
            } catch (Exception e) {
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
            // anywhere, even inside a value, returns false and keeps the previous list.
            Session._subscriptions = new ArrayList<Subscription>();

            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(responseXml));
                parser.nextTag();
                // A root other than SUBSCRIPTIONS throws here; the exception is printed and the
                // method still returns true with the new empty list.
                parser.require(XmlPullParser.START_TAG, null, "SUBSCRIPTIONS");
                // Each pass handles one child of the root, and the loop ends at the root's closing
                // tag because the inner loop consumes each SUBSCRIPTION up to its own end tag.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String pName = parser.getName();
                    // look for SUBSCRIPTION tag
                    if ("SUBSCRIPTION".equals(pName)) {
                        // inner tags
                        String date_requested = "";
                        // Missing inner tags keep these defaults, e.g. a SUBSCRIPTION holding only
                        // AMOUNT 9.5 becomes ("", "", 9.5, "").
                        String date_payment = "";
                        double amount = 0;
                        String paypal_id = "";

                        // read all inner elements
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            String name = parser.getName();
                            if ("DATE_REQUESTED".equals(name)) {
                                date_requested = UtilsXml.readText(parser);
                            } else if ("DATE_PAYMENT".equals(name)) {
                                date_payment = UtilsXml.readText(parser);
                            } else if ("AMOUNT".equals(name)) {
                                amount = Double.parseDouble(UtilsXml.readText(parser));
                            } else if ("PAYPAL_ID".equals(name)) {
                                paypal_id = UtilsXml.readText(parser);
                            } else {
                                // Unknown tags are skipped with all their content so the loop
                                // stays at the SUBSCRIPTION's level.
                                UtilsXml.skip(parser);
                            }
                        }
                        // add record in static array
                        Session._subscriptions.add(new Subscription(date_requested, date_payment, amount, paypal_id));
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
        // Also true when no SUBSCRIPTION element was found; the list is then empty.
        return true;
    }
}
