/*
 * Fetches the vouchers for an email in the background and rebuilds Session._vouchers from the
 * server's XML. doInBackground posts the email to the http_get_voucher endpoint through
 * Session._client and rejects an empty reply or one containing ERROR. It then pull-parses
 * VOUCHERS/VOUCHER elements into Voucher objects. onPostExecute passes the Boolean outcome to the
 * observer that GetVoucher attached, and the status field tells GetVoucher whether a new run may
 * start.
 */
package com.calmenia.mbc.task.getVoucher;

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
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class GetVoucherTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private GetVoucher.GetVoucherObservable observer;
    /**
     * This stays PENDING until doInBackground begins, is RUNNING during the request and parse, and
     * becomes FINISHED after completion or cancellation.
     */
    private Status status = Status.PENDING;
    /**
     * The email comes from the caller rather than the account, but the request still needs an
     * activated account in Session.
     */
    private final String sEmail;

    GetVoucherTask(String sEmail) {
        this.sEmail = sEmail;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.status = Status.FINISHED;
        this.observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();

        this.status = Status.FINISHED;

        // A false result is delivered too, since only a missing observer or a null result
        // suppresses the call.
        if (this.observer != null  && this.resultAsyncTask != null) {
            this.observer.onGetVoucherDone(this.resultAsyncTask);
        }
    }

    Status getStatus() {
        return this.status;
    }

    void setObservable(GetVoucher.GetVoucherObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {

        this.status = Status.RUNNING;

        // ---------------------------
        // Get voucher list associated to the given account
        // ---------------------------
        if (Session._account == null)
            return false;

        // Without a logged-in, activated account the task returns false before any request,
        // leaving Session._vouchers as it was.
        if (!Session._account.isActivated())
            return false;

        // call R.string.http_get_voucher
        FormBody body;
        String myResponse;
        try {

            body = new FormBody.Builder()
                    .add("email", URLEncoder.encode(sEmail, "UTF-8"))
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html; charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_voucher))
                    .post(body)
                    .build();

            // This blocking call runs on the worker thread. Connection failures or a missing body
            // go to the catch and return false.
            Response response = Session._client.newCall(request).execute();
            myResponse = response.body().string();

        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }

        // check response
        if (myResponse.isEmpty())
            return false;

        // A reply containing ERROR anywhere counts as a failure and leaves the previous voucher
        // list untouched.
        if (myResponse.contains("ERROR"))
            return false;

        // ---------------------------------------
        // update vouchers list in session
        // ---------------------------------------
        Session._vouchers = new ArrayList<>();

        // Parse the xml file to obtain all vouchers
        try {
            // read the server response
            StringReader stream = new StringReader(myResponse);

            // Session._vouchers has already been replaced by an empty list, so a reply that is not
            // well-formed VOUCHERS XML leaves it empty or partly filled.
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream);
            parser.nextTag();

            // -------------------------------------
            // Start to list all vouchers
            // -------------------------------------
            // The root tag must be VOUCHERS
            parser.require(XmlPullParser.START_TAG, null, "VOUCHERS");
            while (parser.next() != XmlPullParser.END_TAG) {


                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                // Starts by looking for the Voucher tag
                if ("VOUCHER".equals(name)) {

                    // ---------------------------------------------------
                    // Create a new voucher each time this tag is met
                    // ---------------------------------------------------
                    String id           = "";
                    // Each VOUCHER starts from empty strings, so a missing tag gives "" instead of
                    // the previous voucher's value.
                    String email        = "";
                    String type         = "";
                    String date         = "";
                    String value        = "";

                    // -----------------------------------------------------
                    // list of substags of Voucher
                    // -----------------------------------------------------
                    while (parser.next() != XmlPullParser.END_TAG) {

                        // The inner loop needs readText and skip to consume each child through its
                        // end tag, so that the next END_TAG seen is the one closing VOUCHER.
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }

                        name = parser.getName();

                        // collect each information from voucher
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
                            // Unknown children, nested ones included, are skipped whole.
                            UtilsXml.skip(parser);
                        }

                    }

                    // create the voucher and add it to the list of vouchers
                    Voucher voucher = new Voucher(id, email, type, date, value);

                    Session._vouchers.add(voucher);
                }

            }

        } catch (XmlPullParserException | IOException e) {
            // Parse errors are only printed, and the method still returns true with whatever
            // vouchers were read before the error.
            e.printStackTrace();
        }


        return true;
    }
}
