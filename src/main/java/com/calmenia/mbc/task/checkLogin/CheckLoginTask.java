/*
 * Checks the session's stored credentials against the server and, on success, replaces the session
 * account with the profile the server returns. doInBackground posts email, password and locale,
 * then branches on the reply text. For a confirmed login it makes a second request and reads the
 * XML reply into a new Account. Results reach the caller's observer through onPostExecute after
 * status becomes FINISHED, and the owner reads getStatus to gate restarts and isInProgress.
 */
package com.calmenia.mbc.task.checkLogin;

import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Account;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsXml;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class CheckLoginTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    private CheckLogin.CheckLoginObservable observer;

    /**
     * Starts PENDING, so the owner treats a task that was created but not yet started as
     * replaceable.
     */
    private Status status = Status.PENDING;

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
        // The observer must be attached before the background work ends to receive the result.
        if (observer != null && resultAsyncTask != null){
            observer.onCheckLoginDone(resultAsyncTask);
        }
    }

    Status getStatus(){
        return status;
    }

    void setObservable(CheckLogin.CheckLoginObservable observer){
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = Status.RUNNING;

        String tData = "";
        try {
            // Locale.toString form, such as fr_FR: the language and the country joined by an
            // underscore.
            String sLanguage = String.valueOf(Locale.getDefault());

            RequestBody postData = new FormBody.Builder().
                    add("email"     , URLEncoder.encode(Session._account.sEmail, "UTF-8")).
                    add("password"  , URLEncoder.encode(Session._account.sPassword, "UTF-8")).
                    add("lang"      , URLEncoder.encode(sLanguage, "UTF-8")).
                    add("check_mbc" , URLEncoder.encode("Y", "UTF-8"))
                    .build();

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_connexion))
                    .post(postData)
                    .build();

            Response responseHttp = Session._client.newCall(request).execute();

            tData = responseHttp.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // WAITING is tested before ERROR, so a reply containing both words is treated as waiting.
        // Either way, the session email and the account's credentials and type are blanked before
        // the account is flagged.
        if (tData.contains("WAITING")){
            Session.setEmail("");

            Session._account.sEmail = "";
            Session._account.sPassword = "";
            Session._account.sType = "";
            Session._account.setWaiting();
        }else if (tData.contains("ERROR")){
            Session.setEmail("");

            Session._account.sEmail = "";
            Session._account.sPassword = "";
            Session._account.sType = "";
            Session._account.setError();
        }else{
            // Only this exact reply triggers the profile fetch; any other text falls through and
            // returns true with the account unchanged.
            if (tData.equals("OK (Connexion)")){
                try {
                    RequestBody postData = new FormBody.Builder().
                            add("email"     , URLEncoder.encode(Session._account.sEmail, "UTF-8")).
                            add("check_mbc" , URLEncoder.encode("Y", "UTF-8"))
                            .build();

                    Request request = new Request.Builder()
                            .addHeader("Content-Type", "text/html; charset=UTF-8")
                            .url(Session._context.getString(R.string.http_get_user))
                            .post(postData)
                            .build();

                    Response responseHttp_2 = Session._client.newCall(request).execute();

                    tData = responseHttp_2.body().string();
                } catch (Exception e) {
                    return false;
                }

                // From here until the new Account is built, the session has no account and an
                // empty email.
                Session.setEmail("");
                Session._account = null;

                String sEmail = "";
                String sPassword = "";
                String sType = "";
                String sStatus = "";
                String sFirstName = "";
                String sFamilyName = "";
                String sStreetAddress = "";
                String sZipCode = "";
                String sCity = "";
                String sCountry = "";
                String sFavorite = "";
                // The counts default to 0 and 0.0 so the numeric parsing below succeeds when the
                // reply omits those tags.
                String sNbCommands = "0";
                String sAllCommands = "0.0";

                try {
                    StringReader sR = new StringReader(tData);

                    XmlPullParser myParser = Xml.newPullParser();
                    myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    myParser.setInput(sR);

                    myParser.nextTag();
                    myParser.require(XmlPullParser.START_TAG, null, "USER");
                    // Reads each child element of USER by tag name into its local variable, and
                    // any other element goes to UtilsXml.skip. The loop stops at the first end tag
                    // that next() returns.
                    while (myParser.next() != XmlPullParser.END_TAG) {
                        if (myParser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String name = myParser.getName();
                        if ("EMAIL".equals(name)){
                            sEmail = UtilsXml.readText(myParser);
                        }else if ("PASSWORD".equals(name)){
                            sPassword = UtilsXml.readText(myParser);
                        }else if ("TYPE".equals(name)){
                            sType = UtilsXml.readText(myParser);
                        }else if ("STATUS".equals(name)){
                            sStatus = UtilsXml.readText(myParser);
                        }else if ("FIRST_NAME".equals(name)){
                            sFirstName = UtilsXml.readText(myParser);
                        }else if ("FAMILY_NAME".equals(name)){
                            sFamilyName = UtilsXml.readText(myParser);
                        }else if ("STREET_ADDRESS".equals(name)){
                            sStreetAddress = UtilsXml.readText(myParser);
                        }else if ("ZIP_CODE_ADDRESS".equals(name)){
                            sZipCode = UtilsXml.readText(myParser);
                        }else if ("CITY_ADDRESS".equals(name)){
                            sCity = UtilsXml.readText(myParser);
                        }else if ("COUNTRY_ADDRESS".equals(name)){
                            sCountry = UtilsXml.readText(myParser);
                        }else if ("FAVORITE".equals(name)) {
                            sFavorite = UtilsXml.readText(myParser);
                        }else if ("NB_COMMAND".equals(name)) {
                            sNbCommands = UtilsXml.readText(myParser);
                        }else if ("TOTAL_COMMAND".equals(name)) {
                            sAllCommands = UtilsXml.readText(myParser);
                        }else {
                            UtilsXml.skip(myParser);
                        }
                    }
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                }
                Session.setEmail(sEmail);

                // A non-numeric NB_COMMAND or TOTAL_COMMAND makes parseInt or parseDouble throw
                // NumberFormatException, which nothing here catches.
                Session._account = new Account(sEmail, sPassword, sType, sStatus, sFirstName, sFamilyName, sStreetAddress, sZipCode, sCity, sCountry, sFavorite, Integer.parseInt(sNbCommands), Double.parseDouble(sAllCommands));
                // Runs only once the new account is in the session.
                Account.updateFavorite();
            }
        }

        return true;
    }
}
