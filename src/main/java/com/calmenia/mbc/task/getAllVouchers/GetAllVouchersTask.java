/*
 * Fetches all vouchers from the server in the background for an activated account, parses the XML
 * reply into Voucher records kept in Session._all_vouchers, and reports a Boolean outcome to one
 * observer. GetAllVouchers creates the task, calls executeAsync and attaches the observer through
 * setObservable. doInBackground posts the request with the shared Session._client and parses the
 * reply. onPostExecute marks the task FINISHED and passes the result on; GetAllVouchers reads the
 * status field to decide whether a fetch is under way.
 */
package com.calmenia.mbc.task.getAllVouchers;

import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Voucher;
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

class GetAllVouchersTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    /**
     * Single listener, read only when the task ends, so one set after onPostExecute has run is
     * never called.
     */
    private GetAllVouchers.GetAllVouchersObservable observer;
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
        // onGetAllVouchersDone gets a new task instead of being refused.
        status = Status.FINISHED;
        // No callback without an observer or with a null result.
        if(observer != null && resultAsyncTask != null) {
            observer.onGetAllVouchersDone(resultAsyncTask);
        }
    }

    Status getStatus()
    {
        return this.status;
    }

    void setObservable(GetAllVouchers.GetAllVouchersObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {

        // Already RUNNING since its creation; set again here.
        status = Status.RUNNING;

        // An empty body leaves this empty, which the check below turns into false.
        String responseXml = "";

        // get all active vouchers if account is activated
        if ((Session._account == null) || (!Session._account.isActivated())){
            // account null or not activated
            return false;
        } else {
            // reach server only if allowed
            try {
                // URL-encoding "Y" leaves it "Y", so the server receives check_mbc=Y.
                RequestBody formBody = new FormBody.Builder()
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();
                Request request = new Request.Builder()
                        .addHeader("Content-Type", "text/html; charset=UTF-8")
                        .url(Session._context.getString(R.string.http_get_voucher))
                        .post(formBody)
                        .build();
                // Blocking call on the background thread; the HTTP status code plays no part, only
                // the body text is checked.
                Response response = Session._client.newCall(request).execute();
                responseXml = response.body().string();
            } catch (Exception e) {
                // Any exception while building, sending or reading prints its message and yields
                // false, leaving Session._all_vouchers as it was.
                System.out.println(e.getMessage());
                return false;
            }
        }

        // parse xml response (valid for GUI) or return false if error
        if (!responseXml.isEmpty() && !responseXml.contains("ERROR")) {
            // Replaced only after the reply passed the check, so a body containing "ERROR"
            // anywhere, even inside a value, returns false and keeps the previous list.
            Session._all_vouchers = new ArrayList<Voucher>();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(responseXml));
                parser.nextTag();
                // A root other than VOUCHERS throws here; the exception is printed and the method
                // still returns true with the new empty list.
                parser.require(XmlPullParser.START_TAG, null, "VOUCHERS");
                // The loop ends at the root's closing tag because the inner loop consumes each
                // VOUCHER up to its own end tag.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String pName = parser.getName();
                    // look for VOUCHER tag
                    if ("VOUCHER".equals(pName)) {
                        // inner tags
                        String id = "";
                        // Every field stays text, VALUE included; missing inner tags keep "", e.g.
                        // a VOUCHER holding only ID 7 becomes ("7", "", "", "", "").
                        String email = "";
                        String type = "";
                        String date = "";
                        String value = "";

                        // read all inner elements
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            String name = parser.getName();
                            if ("ID".equals(name)) {
                                id = UtilsXml.readText(parser);
                            } else if ("EMAIL".equals(name)) {
                                email = UtilsXml.readText(parser);
                            } else if ("TYPE".equals(name)) {
                                type = UtilsXml.readText(parser);
                            } else if ("DATE".equals(name)) {
                                date = UtilsXml.readText(parser);
                            } else if ("VALUE".equals(name)) {
                                value = UtilsXml.readText(parser);
                            } else {
                                // Unknown tags are skipped with all their content so the loop
                                // stays at the VOUCHER's level.
                                UtilsXml.skip(parser);
                            }
                        }
                        // add record in static array
                        Session._all_vouchers.add(new Voucher(id, email, type, date, value));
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
        // Also true when no VOUCHER element was found; the list is then empty.
        return true;
    }
}
