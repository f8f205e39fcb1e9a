/*
 * Downloads every account from the server and rebuilds Session._accounts from the XML reply.
 * doInBackground posts a single check flag through the shared Session client and rejects an empty
 * or error reply. It then walks a USERS root, and each USER child becomes one Account built from
 * its known child tags. The completion callback sets the local status to FINISHED and notifies the
 * observer registered through GetAllAccounts, unless the task was cancelled, which discards the
 * observer.
 */
package com.calmenia.mbc.task.getAllAccounts;

import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Account;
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

class GetAllAccountsTask extends AsyncTaskExecutor<Void, Void, Boolean>
{
    private GetAllAccounts.GetAllAccountsObservable obs;

    /**
     * Starts PENDING and becomes RUNNING only once doInBackground begins; GetAllAccounts reads it
     * to decide whether to restart.
     */
    private Status status = Status.PENDING;

    GetAllAccountsTask()
    {
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        status = Status.FINISHED;
        obs = null;
    }

    @Override
    protected void onPostExecute()
    {
        super.onPostExecute();

        status = Status.FINISHED;
        // The observer is called only when one was set before completion and the inherited result
        // is non-null.
        if (obs != null && resultAsyncTask != null)
            obs.onGetAllAccountsDone(resultAsyncTask);
    }

    Status getStatus()
    {
        return status;
    }

    void setObservable(GetAllAccounts.GetAllAccountsObservable observer)
    {
        obs = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        status = Status.RUNNING;
        String sResapi = "";

        // No request is sent without a session email; sResapi then stays empty and the check below
        // returns false.
        if (!Session.getEmail().isEmpty())
        {
            try
            {
                FormBody body = new FormBody.Builder()
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();

                Request request = new Request.Builder()
                        .addHeader("Content-Type", "text/html; charset=UTF-8")
                        .url(Session._context.getString(R.string.http_get_all_accounts))
                        .post(body)
                        .build();
                Response response = Session._client.newCall(request).execute();
                sResapi = response.body().string();
            }
            catch (Exception e)
            {
                System.out.println(e.getMessage());
                return false;
            }
        }

        // Uses contains, not equals, so any reply that mentions ERROR is a failure, and the
        // previous account list is left untouched.
        if (sResapi.isEmpty() || sResapi.contains("ERROR"))
            return false;

        // The list is replaced before parsing, so from here on Session._accounts holds only what
        // this reply yields.
        Session._accounts = new ArrayList<>();
        try
        {
            StringReader reader = new StringReader(sResapi);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            parser.nextTag();
            // The first tag must be USERS; otherwise require throws XmlPullParserException, which
            // is caught below.
            parser.require(XmlPullParser.START_TAG, null, "USERS");
            // Stops at the END_TAG of USERS; the continue passes over text and other non-start
            // events between USER elements.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                String tagName = parser.getName();
                if ("USER".equals(tagName))
                {
                    String sEmail = "";
                    String sPassword = "";
                    String sType = "";
                    String sStatus = "";
                    String sFname = "";
                    String sLname = "";
                    String sAddress = "";
                    String sZipCode = "";
                    String sCity = "";
                    String sCountry = "";
                    String sFav = "";
                    // Counters default to "0" and "0.0" so that a missing or empty count still
                    // parses.
                    String sNbCommand = "0";
                    String sTotalCommand = "0.0";
                    // Raw counter values from the reply; they replace the defaults only when
                    // non-empty.
                    String sNbCommandTemp = "0";
                    String sTotalCommandTemp = "0.0";

                    // Reads the fields of one USER until its END_TAG; tags may come in any order,
                    // and a repeated tag keeps its last value.
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }

                        tagName = parser.getName();

                        // Unrecognised child tags go to UtilsXml.skip; fields whose tag is absent
                        // keep their empty defaults.
                        if ("EMAIL".equals(tagName))
                            sEmail = UtilsXml.readText(parser);
                        else if ("PASSWORD".equals(tagName))
                            sPassword = UtilsXml.readText(parser);
                        else if ("TYPE".equals(tagName))
                            sType = UtilsXml.readText(parser);
                        else if ("STATUS".equals(tagName))
                            sStatus = UtilsXml.readText(parser);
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
                        else if ("FAVORITE".equals(tagName))
                            sFav = UtilsXml.readText(parser);
                        else if ("NB_COMMAND".equals(tagName))
                            sNbCommandTemp = UtilsXml.readText(parser);
                        else if ("TOTAL_COMMAND".equals(tagName))
                            sTotalCommandTemp = UtilsXml.readText(parser);
                        else
                            UtilsXml.skip(parser);
                    }

                    // Example: <NB_COMMAND></NB_COMMAND> reads as "", so sNbCommand stays "0" and
                    // the Account gets 0 orders.
                    if (!sNbCommandTemp.isEmpty())
                        sNbCommand = sNbCommandTemp;
                    if (!sTotalCommandTemp.isEmpty())
                        sTotalCommand = sTotalCommandTemp;

                    Session._accounts.add(new Account(
                            sEmail, sPassword, sType, sStatus, sFname, sLname,
                            sAddress, sZipCode, sCity, sCountry, sFav,
                            Integer.parseInt(sNbCommand),
                            Double.parseDouble(sTotalCommand)));
                }
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            // A parse error is only printed. The method still returns true, and Session._accounts
            // holds the accounts completed before the error.
            e.printStackTrace();
        }
        return true;
    }
}
