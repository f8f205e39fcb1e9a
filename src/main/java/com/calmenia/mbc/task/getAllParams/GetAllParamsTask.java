/*
 * Fetches the shop's parameter list from the server over HTTP and copies each named value into
 * static fields of Session, doing the work off the main thread through AsyncTaskExecutor.
 * doInBackground marks the task RUNNING and calls getAllParams, which posts a form, rejects any
 * body containing ERROR, then walks a PARAMS, PARAM, NAME and VALUE tree with a pull parser. The
 * task keeps its own status so that GetAllParams can tell when a new task may start. onPostExecute
 * marks it FINISHED and hands the result to the observer, while onCancelled marks it FINISHED and
 * drops the observer.
 */
package com.calmenia.mbc.task.getAllParams;

import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsXml;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * There are no input or progress values, and the Boolean result is true only when the request
 * succeeded and the whole XML parsed.
 */
class GetAllParamsTask extends AsyncTaskExecutor<Void, Void, Boolean>
{

    //******************************************************************************************************************
    // ATTRIBUTES
    //******************************************************************************************************************
    private GetAllParams.GetAllParamsObservable observer = null;
    /**
     * Starts as PENDING, becomes RUNNING in doInBackground, and becomes FINISHED after completion
     * or cancellation; GetAllParams reads it to decide whether a new task may start.
     */
    private Status status = Status.PENDING;

    //******************************************************************************************************************
    // METHODES "HERITEES"
    //******************************************************************************************************************
    protected void onCancelled()
    {
        super.onCancelled();
        // Clearing the observer means a cancelled task never calls back, and the FINISHED status
        // lets startTask create a fresh task.
        status = Status.FINISHED;
        observer = null;
    }


    protected void onPostExecute()
    {
        super.onPostExecute();
        status = Status.FINISHED;
        // The callback fires only if an observer was attached and the superclass left a non-null
        // resultAsyncTask; otherwise the only sign of completion is the FINISHED status.
        if (observer != null && resultAsyncTask != null)
            observer.onGetAllParamsDone(resultAsyncTask);
    }


    //******************************************************************************************************************
    // METHODES
    //******************************************************************************************************************
    Status getStatus()
    {
        return status;
    }

    void setObservable(GetAllParams.GetAllParamsObservable observer)
    {
        // Replaces any earlier observer; passing null stops the completion callback.
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground()
    {
        // Set here on the background thread, so the status stays PENDING from creation until the
        // work actually begins.
        status = Status.RUNNING;
        return getAllParams();
    }

    private boolean getAllParams() {
        // Carries the response body from the request step into the parse step below; it stays
        // empty if the body is never read.
        String xml= "";
        // Posts one form field, check_mbc=Y, to the URL held in the http_get_all_param string
        // resource; URL-encoding the letter Y leaves it unchanged. execute() is synchronous and
        // blocks this background thread until the reply arrives.
        try
        {
            // --------------------------------------------------------------------------------------------------------
            // BodyParts and parameters :
            RequestBody formBody = new FormBody.Builder()
                .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                .build();

            // Request Builder :
            Request rb = new Request.Builder()
                .addHeader("Content-Type", "text/html;Charset=UTF-8")
                .url(Session._context.getString(R.string.http_get_all_param))
                .post(formBody)
                .build();

            // New Okhttp Post Call object :
            Response responseCall = Session._client.newCall(rb).execute();

            // A body containing the text ERROR anywhere counts as failure before any parsing, so
            // no Session field is touched.
            xml = responseCall.body().string();

            // --------------------------------------------------------------------------------------------------------
            // Some controls :
            if (xml.contains("ERROR"))
                return false;

        }
        catch (Exception e)
        {
            // Any network, encoding or body-reading failure prints its message and reports false,
            // again before any Session field changes.
            System.out.println(e.getMessage());
            return false;
        }

        // ----------------------------------------------------------------------------------------------------
        // Parse Xml response:
        try
        {
            // initialization :
            StringReader myStringReader = new StringReader(xml);
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, tag names are compared as plain strings such as
            // PARAM.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(myStringReader);
            // nextTag skips the prolog and whitespace to reach the first element, and require
            // throws XmlPullParserException unless that element is PARAMS; the catch below turns
            // this into false.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "PARAMS");

            // Iterates over the children of PARAMS. The first END_TAG seen at this level is the
            // closing PARAMS, because every child is either read in full or skipped.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }
                String name = parser.getName();
                if ("PARAM".equals(name))
                {
                    // <PARAM>
                    String cle = "", valeur = "";
                    // Inside one PARAM, NAME and VALUE may come in any order. If either repeats,
                    // the last one wins, and a missing one keeps its empty default.
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }
                        String nodeName = parser.getName();
                        if ("NAME".equals(nodeName))
                        {
                            // <NAME>
                            cle = UtilsXml.readText(parser);
                        }
                        else if ("VALUE".equals(nodeName))
                        {
                            // <VALUE>
                            valeur = UtilsXml.readText(parser);
                        }
                        else
                        {
                            UtilsXml.skip(parser);
                        }
                    }
                    // Each known key overwrites its Session field as soon as its PARAM is read,
                    // and a key sent twice keeps its last value. Unknown keys, including the empty
                    // key from a PARAM without NAME, fall to default and are ignored.
                    switch (cle)
                    {
                        case "background" :
                            // Backgrounds 7 through 11 count as dark: background_8 gives true,
                            // while background_6 or background_12 gives false.
                            // UtilsApp.updateBackgroundColor is then called right after these
                            // Session fields change.
                            Session._sBackground = valeur;

                            // ----------------------------------------------------------------------------------------------------
                            // dark mode ?
                            Session._isDarkMode = Session._sBackground.equals("background_7") ||
                                Session._sBackground.equals("background_8") ||
                                Session._sBackground.equals("background_9") ||
                                Session._sBackground.equals("background_10") ||
                                Session._sBackground.equals("background_11");
                            // ----------------------------------------------------------------------------------------------------

                            // ----------------------------------------------------------------------------------------------------
                            // Update local background color :
                            UtilsApp.updateBackgroundColor();
                            // ----------------------------------------------------------------------------------------------------

                            break;
                        case "border" :
                            Session._sBorder = valeur;
                            break;
                        case "lock_admin" :
                            // Only the exact string Y locks; y, N or an empty value all give
                            // false.
                            Session._bLockAdmin = valeur.equals("Y");
                            break;
                        case "lock_super_admin" :
                            Session._bLockSuperAdmin = valeur.equals("Y");
                            break;
                        case "default_currency" :
                            Session._sDefaultCurrency = valeur;
                            break;
                        case "email_contact" :
                            Session._sEmailContact = valeur;
                            break;
                        case "advert" :
                            Session._sAdvertMessage = valeur;
                            break;
                        case "slogan" :
                            Session._sSlogan = valeur;
                            // Besides setting the field, the slogan is also passed to
                            // Session.saveSlogan.
                            Session.saveSlogan(Session._sSlogan);
                            break;
                        case "website" :
                            Session._sWebSite = valeur;
                            break;
                        case "show_stock" :
                            // Flags such as this one are stored as raw strings, unlike lock_admin
                            // and dark_mode, which are turned into booleans here.
                            Session._sShowStock = valeur;
                            break;
                        case "height_max" :
                            Session._sHeightMax = valeur;
                            break;
                        case "show_object_if_no_stock" :
                            Session._sShowObjectIfNoStock = valeur;
                            break;
                        case "cgv" :
                            Session._cgv = valeur;
                            break;
                        case "show_names" :
                            Session._sShowNames = valeur;
                            break;
                        case "pick_up_at_store_possible" :
                            Session._sPickUpAtStorePossible = valeur;
                            break;
                        case "shipping_possible" :
                            Session._sShippingPossible = valeur;
                            break;
                        case "welcome_message" :
                            Session._sWelcomeMessage = valeur;
                            break;
                        case "welcome_picture" :
                            Session._sWelcomePicture = valeur;
                            break;
                        case "pick_up_price" :
                            try
                            {
                                // For example, 4.50 becomes 4.5; the field is written only when
                                // parsing succeeds.
                                Session._fPickUpPrice = Double.parseDouble(valeur);
                            }
                            catch (NumberFormatException e)
                            {
                                // A blank or non-numeric value keeps the price already held.
                                e.printStackTrace();
                            }
                            break;

                        case "store_name" :
                            Session._sStoreName = valeur;
                            break;
                        case "store_phone_number" :
                            Session._sStorePhoneNumber = valeur;
                            break;
                        case "store_address" :
                            Session._sStoreAddress = valeur;
                            break;

                        case "url_facebook" :
                            Session._sUrlFacebook = valeur;
                            break;
                        case "url_twitter" :
                            Session._sUrlTwitter = valeur;
                            break;
                        case "url_instagram" :
                            Session._sUrlInstagram = valeur;
                            break;
                        case "url_pinterest" :
                            Session._sUrlPinterest = valeur;
                            break;
                        case "url_youtube" :
                            Session._sUrlYoutube = valeur;
                            break;
                        case "url_google_play_store" :
                            Session._sUrlGooglePlayStore = valeur;
                            break;
                        case "url_tiktok" :
                            Session._sUrlTiktok = valeur;
                            break;

                        case "google_analytics_id" :
                            Session._sGoogleAnalyticsId = valeur;
                            break;

                        case "min_price_for_free_shipping" :
                            // Stored exactly as sent, with no numeric parse, unlike pick_up_price.
                            Session._sMinPriceForFreeShipping = valeur;
                            break;

                        case "default_sort_order" :
                            try
                            {
                                // Both sort fields move together: a value of 12 sets the default
                                // and the current object order to 12. If parsing throws, neither
                                // field changes.
                                Session._nDefaultSortOrder = Integer.parseInt(valeur);
                                Session._nObjectsSortOrder = Session._nDefaultSortOrder;
                            }
                            catch (NumberFormatException e)
                            {
                                // A blank or non-numeric value keeps the order already held.
                                e.printStackTrace();
                            }
                            break;

                        case "dark_mode" :
                            // Only the lower-case string true enables dark mode; True or Y give
                            // false. Since background also writes _isDarkMode, whichever of the
                            // two keys comes later in the document decides the final value.
                            Session._isDarkMode = valeur.equals("true");
                            break;

                        case "card_border" :
                            Session._sCardBorder = valeur;
                            break;

                        case "subscription_type" :
                            Session._sSubscriptionType = valeur;
                            break;

                        case "subscription_price" :
                            Session._sSubscriptionPrice = valeur;
                            break;

                        case "subscription_paypal_id" :
                            Session._sSubscriptionPaypalId = valeur;
                            break;

                        case "subscription_paypal_environment" :
                            Session._sSubscriptionPaypalEnvironment = valeur;
                            break;

                        case "subscription_paypal_return_url" :
                            Session._sSubscriptionPaypalReturnUrl = valeur;
                            break;

                        case "banner_picture" :
                            Session._sBannerPicture = valeur;
                            break;

                        case "show_sold" :
                            Session._sShowSold = valeur;
                            break;

                        case "paypal_environment" :
                            Session._sPaypalEnvironment = valeur;
                            break;

                        case "paypal_client_id" :
                            Session._sPaypalClientId = valeur;
                            break;

                        case "paypal_return_url" :
                            Session._sPaypalReturnUrl = valeur;
                            break;

                        case "braintree_environment" :
                            Session._sBraintreeEnvironment = valeur;
                            break;

                        case "braintree_merchant_id" :
                            Session._sBraintreeMerchantId = valeur;
                            break;

                        case "braintree_public_key" :
                            Session._sBraintreePublicKey = valeur;
                            break;

                        case "braintree_private_key" :
                            Session._sBraintreePrivateKey = valeur;
                            break;

                        case "mbc_braintree_environment" :
                            Session._sMbcBraintreeEnvironment = valeur;
                            break;

                        case "mbc_braintree_merchant_id" :
                            Session._sMbcBraintreeMerchantId = valeur;
                            break;

                        case "mbc_braintree_public_key" :
                            Session._sMbcBraintreePublicKey = valeur;
                            break;

                        case "mbc_braintree_private_key" :
                            Session._sMbcBraintreePrivateKey = valeur;
                            break;

                        default:
                            break;
                    }
                }
                else
                {
                    // Any other child of PARAMS is passed to UtilsXml.skip, together with its
                    // nested content.
                    UtilsXml.skip(parser);
                }
            }

            // Reached once the closing PARAMS tag ends the loop; the result is true even when no
            // PARAM matched a known key.
            return true;
        }
        catch (XmlPullParserException | IOException e)
        {
            // Malformed XML or a wrong root element gives false, but keys applied to Session
            // before the error remain changed.
            e.printStackTrace();
            return false;
        }
    }

}
