/*
 * Fetches orders for the signed-in, activated account and rebuilds Session._all_orders and
 * Session._all_paypal_ref from the XML reply. The three constructor flags and the email choose
 * which form fields doInBackground posts through the shared Session client, and an empty or error
 * reply ends with false. The COMMANDS root is then walked, each COMMAND becoming one Order, and
 * afterwards the distinct PayPal references are collected. The completion callback marks the local
 * status FINISHED and notifies the observer set through GetAllOrders, while cancellation discards
 * that observer.
 */
package com.calmenia.mbc.task.getAllOrders;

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

class GetAllOrdersTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    /**
     * Filter flags fixed at construction; their combination picks the request body in
     * doInBackground.
     */
    private final boolean bInProgress;
    private final boolean bCancelledAndArchive;
    private final boolean bUserCommand;
    /**
     * Posted only when bUserCommand is the sole flag set.
     */
    private final String sEmail;

    private GetAllOrders.GetAllOrdersObservable obs;

    /**
     * PENDING until doInBackground starts; GetAllOrders reads it to decide whether a new task may
     * start.
     */
    private Status status = Status.PENDING;

    GetAllOrdersTask(boolean bInProgress, boolean bCancelledAndArchive, boolean bUserCommand, String email)
    {
        this.bInProgress = bInProgress;
        this.bCancelledAndArchive = bCancelledAndArchive;
        this.bUserCommand = bUserCommand;
        this.sEmail = email;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        status = Status.FINISHED;
        // A cancelled task never reports to its observer.
        obs = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();

        status = Status.FINISHED;
        // Only an observer attached before completion is notified, and only with a non-null
        // inherited result.
        if (obs != null && resultAsyncTask != null)
            obs.onGetAllOrdersDone(resultAsyncTask);
    }

    Status getStatus()
    {
        return status;
    }

    void setObservable(GetAllOrders.GetAllOrdersObservable observer)
    {
        obs = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        status = Status.RUNNING;
        String sResapi = "";

        // Without a logged-in, activated account no request is made and the result is false.
        if (Session._account == null || !Session._account.isActivated())
            return false;

        try
        {
            FormBody body;
            // Branches are tested in order, so only the first match counts. Example:
            // bInProgress=true, bCancelledAndArchive=false and bUserCommand=true skip the first
            // branch and take the second, which posts date_payment and check_mbc without the
            // email. With all three flags true, both date fields are posted but no email.
            if (bInProgress && bCancelledAndArchive && bUserCommand)
                body = new FormBody.Builder()
                        .add("date_payment", URLEncoder.encode("Y", "UTF-8"))
                        .add("date_cancelled", URLEncoder.encode("Y", "UTF-8"))
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();
            else if (bInProgress)
                body = new FormBody.Builder()
                        .add("date_payment", URLEncoder.encode("Y", "UTF-8"))
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();
            else if (bCancelledAndArchive)
                body = new FormBody.Builder()
                        .add("date_cancelled", URLEncoder.encode("Y", "UTF-8"))
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();
            else if (bUserCommand)
                body = new FormBody.Builder()
                        .add("email", URLEncoder.encode(sEmail, "UTF-8"))
                        .add("date_payment", URLEncoder.encode("Y", "UTF-8"))
                        .add("date_cancelled", URLEncoder.encode("Y", "UTF-8"))
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();
            else body = null;

            // A POST to a URL held in string resources, sent synchronously on this background
            // thread through the shared client.
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html; charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_order))
                    .post(body)
                    .build();
            Response response = Session._client.newCall(request).execute();
            sResapi = response.body().string();
        }
        catch (Exception e)
        {
            // Any exception while building or sending the request returns false before Session is
            // changed.
            System.out.println(e.getMessage());
            return false;
        }

        // Any reply containing ERROR is a failure, and the Session lists keep their previous
        // contents.
        if (sResapi.isEmpty() || sResapi.contains("ERROR"))
            return false;

        // Replaced before parsing, so a later parse error leaves only the orders read up to that
        // point.
        Session._all_orders = new ArrayList<>();
        try
        {
            StringReader reader = new StringReader(sResapi);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            parser.nextTag();
            // The root must be COMMANDS; otherwise require throws, and the catch below ends
            // parsing with an empty order list.
            parser.require(XmlPullParser.START_TAG, null, "COMMANDS");
            // Loops over the children of COMMANDS until its END_TAG; non-start events such as
            // whitespace are passed over.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                String tagName = parser.getName();
                if ("COMMAND".equals(tagName))
                {
                    String sId = "";
                    String sRefObject = "";
                    // Defaults to 1 when the reply has no NB_ITEM tag; every other field defaults
                    // to an empty string.
                    int nbItem = 1;
                    String sImg = "";
                    String sEmail = "";
                    String sName = "";
                    String sDesc = "";
                    String sDlLink = "";
                    String sGift = "";
                    String sPrice = "";
                    String sShipPrice = "";
                    String sDiscPrice = "";
                    String sWeight = "";
                    String sShipMode = "";
                    String sFname = "";
                    String sLname = "";
                    String sAddress = "";
                    String sZipCode = "";
                    String sCity = "";
                    String sCountry = "";
                    String sPaypalRef = "";
                    String sPayDate = "";
                    String sExpeDate = "";
                    String sCancelDate = "";
                    String sEndDate = "";

                    // Collects one COMMAND's fields until its END_TAG; tag order does not matter,
                    // and a repeated tag keeps its last value.
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }

                        tagName = parser.getName();

                        // Unrecognised child tags are handed to UtilsXml.skip. Only NB_ITEM is
                        // converted here, with Integer.parseInt, so it must be a plain integer
                        // such as "3".
                        if ("ID".equals(tagName))
                            sId = UtilsXml.readText(parser);
                        else if ("ID_REF_OBJECT".equals(tagName))
                            sRefObject = UtilsXml.readText(parser);
                        else if ("NB_ITEM".equals(tagName))
                            nbItem = Integer.parseInt(UtilsXml.readText(parser));
                        else if ("IMAGE".equals(tagName))
                            sImg = UtilsXml.readText(parser);
                        else if ("EMAIL".equals(tagName))
                            sEmail = UtilsXml.readText(parser);
                        else if ("NAME".equals(tagName))
                            sName = UtilsXml.readText(parser);
                        else if ("DESCRIPTION".equals(tagName))
                            sDesc = UtilsXml.readText(parser);
                        else if ("DOWNLOAD_LINK".equals(tagName))
                            sDlLink = UtilsXml.readText(parser);
                        else if ("GIFT".equals(tagName))
                            sGift = UtilsXml.readText(parser);
                        else if ("PRICE".equals(tagName))
                            sPrice = UtilsXml.readText(parser);
                        else if ("SHIPPING_PRICE".equals(tagName))
                            sShipPrice = UtilsXml.readText(parser);
                        else if ("DISCOUNT_PRICE".equals(tagName))
                            sDiscPrice = UtilsXml.readText(parser);
                        else if ("WEIGHT".equals(tagName))
                            sWeight = UtilsXml.readText(parser);
                        else if ("SHIPPING_MODE".equals(tagName))
                            sShipMode = UtilsXml.readText(parser);
                        else if ("FIRST_NAME".equals(tagName))
                            sFname = UtilsXml.readText(parser);
                        else if ("FAMILY_NAME".equals(tagName))
                            sLname = UtilsXml.readText(parser);
                        else if ("STREET_ADDRESS".equals(tagName))
                            sAddress = UtilsXml.readText(parser);
                        else if ("ZIP_CODE_ADDRESS".equals(tagName))
                            sZipCode = UtilsXml.readText(parser);
                        else if ("CITY_ADDRESS".equals(tagName))
                            sCity = UtilsXml.readText(parser);
                        else if ("COUNTRY_ADDRESS".equals(tagName))
                            sCountry = UtilsXml.readText(parser);
                        else if ("PAYPAL_REF".equals(tagName))
                            sPaypalRef = UtilsXml.readText(parser);
                        else if ("DATE_PAYMENT".equals(tagName))
                            sPayDate = UtilsXml.readText(parser);
                        else if ("DATE_EXPEDITION".equals(tagName))
                            sExpeDate = UtilsXml.readText(parser);
                        else if ("DATE_CANCELATION".equals(tagName))
                            sCancelDate = UtilsXml.readText(parser);
                        else if ("DATE_END".equals(tagName))
                            sEndDate = UtilsXml.readText(parser);
                        else
                            UtilsXml.skip(parser);
                    }

                    // Prices, weight and dates stay as the strings read from the reply; Order
                    // receives them unconverted.
                    Session._all_orders.add(new Order(
                            sId, sRefObject, nbItem, sImg, sEmail, sName, sDesc, sDlLink, sGift,
                            sPrice, sShipPrice, sDiscPrice, sWeight, sShipMode, sFname, sLname,
                            sAddress, sZipCode, sCity, sCountry, sPaypalRef, sPayDate, sExpeDate,
                            sCancelDate, sEndDate));
                }
            }

            // Rebuilt only after every COMMAND has been read, so a parse error leaves the previous
            // PayPal reference list in place.
            Session._all_paypal_ref = new ArrayList<>();

            // Keeps each distinct PayPal reference once, in first-seen order, since indexOf
            // compares with equals. Example: orders with refs A, B, A yield [A, B]. Orders without
            // PAYPAL_REF add a single empty string.
            for (final Order order : Session._all_orders)
            {
                if (Session._all_paypal_ref.indexOf(order.sPaypalRef) == -1)
                    Session._all_paypal_ref.add(order.sPaypalRef);
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            // Parse errors are only printed, and the method still returns true.
            e.printStackTrace();
        }
        return true;
    }
}
