/*
 * Sends any locally held cart to the order server in the background, then downloads the account's
 * orders and rebuilds Session._cart from the XML reply. doInBackground builds a form POST from the
 * Session account and local cart and sends it through Session._client. It rejects an empty reply
 * or one containing ERROR, clears and saves the local cart, then pull-parses COMMANDS/COMMAND
 * elements into Order objects. onPostExecute passes the Boolean result to the observer that
 * GetOrder attached, and the status field lets GetOrder decide whether a new run may start.
 */
package com.calmenia.mbc.task.getOrder;

import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Order;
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

class GetOrderTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private GetOrder.GetOrderObservable observer;
    /**
     * This is the task's own lifecycle flag, separate from the executor's. It stays PENDING until
     * doInBackground begins, is RUNNING during the request and parse, and becomes FINISHED after
     * completion or cancellation.
     */
    private Status status = Status.PENDING;

    GetOrderTask() {
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.status = Status.FINISHED;
        // The observer is released so a cancelled task keeps no reference to it.
        this.observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();

        this.status = Status.FINISHED;

        // A false result is still delivered, since only a missing observer or a null result
        // suppresses the call.
        if (this.observer != null  && this.resultAsyncTask != null) {
            this.observer.onGetOrderDone(this.resultAsyncTask);
        }

    }

    Status getStatus() {
        return this.status;
    }

    void setObservable(GetOrder.GetOrderObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {

        // This is set on the worker thread, and GetOrder reads it so a second start is ignored
        // while this request is in flight.
        this.status = Status.RUNNING;

        // ---------------------------
        // Get the local cart as xml
        // ---------------------------
        String local_cart_xml = Order.getLocalCartAsXML();

        // ---------------------------
        // Get order list
        // ---------------------------
        if (Session._account == null)
            return false;

        // Without a logged-in, activated account the task returns false before any request,
        // leaving both the local cart and Session._cart unchanged.
        if (!Session._account.isActivated())
            return false;

        // call R.string.http_get_order
        FormBody body;
        String myResponse;
        try {
            // An empty local cart sends only the email and the check flag. Otherwise the cart XML
            // and a full name also go with them, the name built as first name, a space, then
            // family name, so "Ann" and "Lee" give "Ann Lee".
            if (local_cart_xml.isEmpty())
            {
                body = new FormBody.Builder()
                        .add("email", URLEncoder.encode(Session._account.sEmail, "UTF-8"))
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();
            }
            else
            {
                body = new FormBody.Builder()
                        .add("local_cart", URLEncoder.encode(local_cart_xml, "UTF-8"))
                        .add("email", URLEncoder.encode(Session._account.sEmail, "UTF-8"))
                        .add("name", URLEncoder.encode(Session._account.sFirstName + " " + Session._account.sFamilyName, "UTF-8"))
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();
            }

            // The endpoint comes from the http_get_order string resource.
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html; charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_order))
                    .post(body)
                    .build();

            // This call blocks the worker thread until the server answers. Connection failures or
            // a missing body end up in the catch below and return false.
            Response response = Session._client.newCall(request).execute();
            myResponse = response.body().string();

        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }

        // check response
        if (myResponse.isEmpty())
            return false;

        // Any reply containing the text ERROR anywhere is treated as a failure, and the local cart
        // is kept for the next attempt.
        if (myResponse.contains("ERROR"))
            return false;

        // clear the local cart
        Session._local_cart.clear();
        // and save it
        Order.saveLocalCart();

        // ---------------------------------------
        // update order list in session
        // ---------------------------------------
        Session._cart = new ArrayList<>();

        // Parse the xml file to obtain all orders
        try {
            // read the server response
            StringReader stream = new StringReader(myResponse);

            // By this point the local cart has already been cleared and saved and Session._cart
            // replaced by an empty list. A parse failure below therefore leaves the list empty or
            // partly filled, and the cart is not sent again on the next run.
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream);
            // nextTag moves to the first start tag, and require then demands COMMANDS. Any other
            // root throws XmlPullParserException, which leaves Session._cart empty.
            parser.nextTag();

            // -------------------------------------
            // Start to list all orders
            // -------------------------------------
            // The root tag must be COMMANDS
            parser.require(XmlPullParser.START_TAG, null, "COMMANDS");
            // Each pass reads one event at the COMMANDS level. The loop stops at the first END_TAG
            // it meets, which is the closing COMMANDS only if every COMMAND is consumed fully by
            // the inner loop.
            while (parser.next() != XmlPullParser.END_TAG) {


                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                // Starts by looking for the Command tag
                if ("COMMAND".equals(name)) {

                    // ---------------------------------------------------
                    // Create an new order each time this tag is met
                    // ---------------------------------------------------
                    String id                   = "";
                    // Every field restarts at an empty string, so a tag missing from one COMMAND
                    // gives "" rather than the previous order's value.
                    String id_ref_object        = "";
                    // A COMMAND with no NB_ITEM tag counts as a single item.
                    int    nb_item              = 1;
                    String image                = "";
                    String email                = "";
                    String _name                = "";
                    String description          = "";
                    String download_link        = "";
                    String gift                 = "";
                    String price                = "";
                    String shipping_price       = "";
                    String discount_price       = "";
                    String weight               = "";
                    String shipping_mode        = "";
                    String first_name           = "";
                    String family_name          = "";
                    String street_address       = "";
                    String address_zip_code     = "";
                    String address_city         = "";
                    String address_country      = "";
                    String paypal_ref           = "";
                    String date_payment         = "";
                    String date_expedition      = "";
                    String date_cancelation     = "";
                    String date_end             = "";

                    // -----------------------------------------------------
                    // list of substags of Command
                    // -----------------------------------------------------
                    while (parser.next() != XmlPullParser.END_TAG) {

                        // The inner loop needs readText and skip to consume each child through its
                        // end tag, so that the next END_TAG it sees is the one closing COMMAND.
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }

                        name = parser.getName();

                        // collect each information from order
                        if ("ID".equals(name)) {
                            id = UtilsXml.readText(parser);
                        } else if ("ID_REF_OBJECT".equals(name)) {
                            id_ref_object = UtilsXml.readText(parser);
                        } else if ("NB_ITEM".equals(name)) {
                            String nb_item_str  = UtilsXml.readText(parser);
                            // The NB_ITEM text must be a plain decimal integer such as "3", since
                            // parseInt rejects anything else with NumberFormatException.
                            nb_item = Integer.parseInt(nb_item_str);
                        } else if ("IMAGE".equals(name)) {
                            image = UtilsXml.readText(parser);
                        } else if ("EMAIL".equals(name)) {
                            email = UtilsXml.readText(parser);
                        } else if ("NAME".equals(name)) {
                            // This is stored as _name because name already holds the current tag
                            // name.
                            _name = UtilsXml.readText(parser);
                        } else if ("DESCRIPTION".equals(name)) {
                            description = UtilsXml.readText(parser);
                        } else if ("DOWNLOAD_LINK".equals(name)) {
                            download_link = UtilsXml.readText(parser);
                        } else if ("GIFT".equals(name)) {
                            gift = UtilsXml.readText(parser);
                        } else if ("PRICE".equals(name)) {
                            price = UtilsXml.readText(parser);
                        } else if ("SHIPPING_PRICE".equals(name)) {
                            shipping_price = UtilsXml.readText(parser);
                        } else if ("DISCOUNT_PRICE".equals(name)) {
                            discount_price = UtilsXml.readText(parser);
                        } else if ("WEIGHT".equals(name)) {
                            weight = UtilsXml.readText(parser);
                        } else if ("SHIPPING_MODE".equals(name)) {
                            shipping_mode = UtilsXml.readText(parser);
                        } else if ("FIRST_NAME".equals(name)) {
                            first_name = UtilsXml.readText(parser);
                        } else if ("FAMILY_NAME".equals(name)) {
                            family_name= UtilsXml.readText(parser);
                        } else if ("STREET_ADDRESS".equals(name)) {
                            street_address = UtilsXml.readText(parser);
                        } else if ("ZIP_CODE_ADDRESS".equals(name)) {
                            address_zip_code = UtilsXml.readText(parser);
                        } else if ("CITY_ADDRESS".equals(name)) {
                            address_city= UtilsXml.readText(parser);
                        } else if ("COUNTRY_ADDRESS".equals(name)) {
                            address_country = UtilsXml.readText(parser);
                        } else if ("PAYPAL_REF".equals(name)) {
                            paypal_ref = UtilsXml.readText(parser);
                        } else if ("DATE_PAYMENT".equals(name)) {
                            date_payment = UtilsXml.readText(parser);
                        } else if ("DATE_EXPEDITION".equals(name)) {
                            date_expedition= UtilsXml.readText(parser);
                        } else if ("DATE_CANCELATION".equals(name)) {
                            date_cancelation = UtilsXml.readText(parser);
                        } else if ("DATE_END".equals(name)) {
                            date_end = UtilsXml.readText(parser);
                        } else {
                            // Unknown child tags are skipped whole, nested elements included.
                            UtilsXml.skip(parser);
                        }
                    }

                    // create the order and add it to the list of orders
                    Order cmd = new Order(id, id_ref_object, nb_item, image, email, _name, description, download_link,
                            gift, price, shipping_price, discount_price, weight, shipping_mode, first_name,
                            family_name, street_address, address_zip_code, address_city, address_country, paypal_ref,
                            date_payment, date_expedition, date_cancelation, date_end);

                    // Orders are appended in the order the server lists them, and those already
                    // added stay if a later parse error occurs.
                    Session._cart.add(cmd);
                }

            }

        } catch (XmlPullParserException | IOException e) {
            // Parse errors are only printed. The method still returns true, so the observer sees
            // success with whatever orders were read before the error.
            e.printStackTrace();
        }


        // true means the server accepted the request and the local cart was cleared, not that any
        // order was found. An empty COMMANDS element gives an empty Session._cart.
        return true;
    }
}
