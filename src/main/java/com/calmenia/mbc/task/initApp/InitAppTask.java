/*
 * Loads the shop's startup data from the server in the background and stores it in static fields
 * of Session, then reports the outcome to a registered observer. doInBackground calls eight
 * loaders in a fixed order. Each loader that runs posts a form with check_mbc=Y to a URL taken
 * from string resources, using the shared OkHttp client, reads the body as a string and walks the
 * XML reply with a pull parser. A failed call, an empty body or a reply containing ERROR mostly
 * leaves the matching Session data as it was, while a parse error part way can leave a list partly
 * filled. getUser runs first because getVoucher reads the account and email it settles, and the
 * status field lets the owner see when the task has finished or been cancelled.
 */
package com.calmenia.mbc.task.initApp;

import android.util.Xml;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Account;
import com.calmenia.mbc.data.ListDisplayed;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.data.ParamBoutique;
import com.calmenia.mbc.data.ShippingTable;
import com.calmenia.mbc.data.Voucher;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.task.removeVoucher.RemoveVoucher;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;
import com.calmenia.mbc.utils.UtilsXml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs as an AsyncTaskExecutor with no input and no progress values and a Boolean result. The same
 * instance holds both the observer to call back and the status the owner polls.
 */
class InitAppTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    // Running from its creation, which its start follows at once, so init never runs twice at
    // once.
    private Status status = Status.RUNNING;
    /**
     * Receives onInitAppDone with the result. It is set through setObservable and cleared on
     * cancel, so a cancelled run calls nobody.
     */
    private InitApp.InitAppObservable observer;

    /**
     * Marks the task finished and drops the observer. If onPostExecute runs after this, its null
     * check then returns without a callback.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = Status.FINISHED;
        observer = null;
    }

    /**
     * Sets FINISHED before calling back, so an observer that checks getStatus inside onInitAppDone
     * already sees the task as done. The callback is skipped when no observer is set or when
     * resultAsyncTask, held by the base class, is null.
     */
    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = Status.FINISHED;
        if (observer == null || resultAsyncTask == null) {
            return;
        }
        observer.onInitAppDone(resultAsyncTask);
    }

    /**
     * Lets the owner tell a running init apart from a finished or cancelled one.
     */
    Status getStatus() {
        return status;
    }

    /**
     * Only one observer is kept, so a later call replaces the earlier one.
     */
    void setObservable(InitApp.InitAppObservable observerTmp) {
        observer = observerTmp;
    }

    /**
     * Returns true whenever it completes. Each loader catches its own network and XML errors, so a
     * failed step leaves its part of Session unchanged or partly set instead of failing the task.
     */
    @Override
    protected Boolean doInBackground() {
        // Restates the RUNNING value the field already starts with.
        status = Status.RUNNING;
        // getUser comes first. It settles Session._account and the stored email, which getVoucher
        // reads, and Account.updateFavorite in getObjects runs only once this has been decided.
        getUser();
        getAllParams();
        getShippingTable();
        getParamBoutique();
        getObjects();
        getListDisplayed();
        // Vouchers load only for an activated account, which getUser has just decided.
        getVoucher();
        getAllSubscriptions();
        return true;
    }

    /**
     * Decides Session._bPaymentMCBoutiquesTodo from every SUBSCRIPTION in the reply. The flag ends
     * true when at least one subscription has a non-zero AMOUNT and no PAYPAL_ID, and false
     * otherwise.
     */
    private void getAllSubscriptions() {
        String result = "";
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();
            // The URL comes from a string resource through Session._context, so Session must have
            // its context and client set before this task runs.
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_all_subscriptions))
                    .post(formBody)
                    .build();
            // Any exception from building or running the call is printed and leaves result empty,
            // which the check below treats as no data. This includes a null body, which
            // requireNonNull turns into an exception.
            Response myrResponse = Session._client.newCall(request).execute();
            result = Objects.requireNonNull(myrResponse.body()).string();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // Only a reply that is non-empty and has no ERROR anywhere in it changes the flag. On
        // failure the flag keeps its previous value.
        if (!result.isEmpty() && !result.contains("ERROR")) {
            // The flag is reset before the scan so it reflects only this reply. After that, each
            // qualifying subscription can only set it to true, never back to false.
            Session._bPaymentMCBoutiquesTodo = false;
            try {
                Reader reader = new StringReader(result);
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing is off, so getName returns the tag exactly as written and
                // the plain name comparisons below match.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                // Moves to the first start tag. A reply whose root isn't SUBSCRIPTIONS makes
                // require throw, and the catch below handles it after the flag was already reset
                // to false.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "SUBSCRIPTIONS");
                // Walks the children of the root until the root's end tag. Text and other
                // non-start events are passed over by the continue below, and unknown child
                // elements are consumed whole by UtilsXml.skip.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if ("SUBSCRIPTION".equals(name)) {
                        String sSubscriptionPaypalId = "";
                        // A subscription without AMOUNT counts as price 0 and never raises the
                        // flag.
                        double fPrice = 0.0;
                        // Reads the properties of one SUBSCRIPTION. This loop ends on the
                        // SUBSCRIPTION end tag only if readText and skip each leave the parser on
                        // the end tag of the child they handled.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            String nameProperty = parser.getName();
                            if ("AMOUNT".equals(nameProperty)) {
                                fPrice = Double.parseDouble(UtilsXml.readText(parser));
                            } else if ("PAYPAL_ID".equals(nameProperty)) {
                                sSubscriptionPaypalId = UtilsXml.readText(parser);
                            } else {
                                UtilsXml.skip(parser);
                            }
                        }
                        // Example: AMOUNT 9.90 with no PAYPAL_ID sets the flag. AMOUNT 9.90 with a
                        // PAYPAL_ID, or AMOUNT 0, leaves the flag as it was.
                        if (fPrice != 0 && sSubscriptionPaypalId.isEmpty()) {
                            Session._bPaymentMCBoutiquesTodo = true;
                        }
                    } else {
                        UtilsXml.skip(parser);
                    }
                }

            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds Session._objectsBoutique from the OBJECTS reply. Each OBJECT becomes an
     * ObjectBoutique carrying 20 parameter strings and 20 matching empty values, and
     * Account.updateFavorite is called once the whole list has parsed.
     */
    private void getObjects() {
        String result = "";
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_objects))
                    .post(formBody)
                    .build();
            Response myResponse = Session._client.newCall(request).execute();
            result = Objects.requireNonNull(myResponse.body()).string();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // On a failed call, an empty body or an ERROR reply, the previous object list stays
        // untouched.
        if (!result.isEmpty() && !result.contains("ERROR")) {
            try {
                // The list is replaced before parsing. A parse error part way through therefore
                // leaves only the objects read up to that point, and Account.updateFavorite is not
                // called.
                Session._objectsBoutique = new ArrayList<>();
                Reader reader = new StringReader(result);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "OBJECTS");
                // Each OBJECT child of the root yields at most one entry. Other elements at this
                // level are skipped whole.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if ("OBJECT".equals(name)) {
                        String sId = "";
                        String sName = "";
                        String sDescription = "";
                        String sStatus = "";
                        String sImages = "";
                        String sStock = "";
                        String sCategories = "";
                        String sPromo = "";
                        String sPrice = "";
                        String sPriceShipping = "";
                        String sPricePromo = "";
                        // WEIGHT defaults to "0", so an object without that element still parses.
                        // STOCK has no numeric default, so an object without STOCK is dropped by
                        // the parseInt below.
                        String sWeight = "0";
                        String sShippingMode = "";
                        String sGift = "";
                        String sPriceGift = "";
                        String sDownloadLink = "";
                        // P_1 to P_20 are read into positions 0 to 19 of aParams. Any element that
                        // is missing stays an empty string at its position.
                        String sP1 = "";
                        String sP2 = "";
                        String sP3 = "";
                        String sP4 = "";
                        String sP5 = "";
                        String sP6 = "";
                        String sP7 = "";
                        String sP8 = "";
                        String sP9 = "";
                        String sP10 = "";
                        String sP11 = "";
                        String sP12 = "";
                        String sP13 = "";
                        String sP14 = "";
                        String sP15 = "";
                        String sP16 = "";
                        String sP17 = "";
                        String sP18 = "";
                        String sP19 = "";
                        String sP20 = "";
                        // Reads the properties of one OBJECT until its end tag. Unknown property
                        // tags are skipped whole, so adding a new element on the server side does
                        // not disturb the fields read here.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            String nameProperty = parser.getName();
                            if ("ID".equals(nameProperty)) {
                                sId = UtilsXml.readText(parser);
                            } else if ("NAME".equals(nameProperty)) {
                                sName = UtilsXml.readText(parser);
                            } else if ("DESCRIPTION".equals(nameProperty)) {
                                sDescription = UtilsXml.readText(parser);
                            } else if ("STATUS".equals(nameProperty)) {
                                sStatus = UtilsXml.readText(parser);
                            } else if ("IMAGES".equals(nameProperty)) {
                                sImages = UtilsXml.readText(parser);
                                // An IMAGES value that is only a semicolon, possibly with
                                // whitespace around it, is treated as no images.
                                if (sImages.trim().equals(";")) {
                                    sImages = "";
                                }
                            } else if ("STOCK".equals(nameProperty)) {
                                sStock = UtilsXml.readText(parser);
                            } else if ("CATEGORIES".equals(nameProperty)) {
                                sCategories = UtilsXml.readText(parser);
                            } else if ("PROMO".equals(nameProperty)) {
                                sPromo = UtilsXml.readText(parser);
                            } else if ("PRICE".equals(nameProperty)) {
                                sPrice = UtilsXml.readText(parser);
                            } else if ("PRICE_SHIPPING".equals(nameProperty)) {
                                sPriceShipping = UtilsXml.readText(parser);
                            } else if ("PRICE_PROMO".equals(nameProperty)) {
                                sPricePromo = UtilsXml.readText(parser);
                            } else if ("WEIGHT".equals(nameProperty)) {
                                sWeight = UtilsXml.readText(parser);
                            } else if ("SHIPPING_MODE".equals(nameProperty)) {
                                sShippingMode = UtilsXml.readText(parser);
                            } else if ("GIFT".equals(nameProperty)) {
                                sGift = UtilsXml.readText(parser);
                            } else if ("PRICE_GIFT".equals(nameProperty)) {
                                sPriceGift = UtilsXml.readText(parser);
                            } else if ("DOWNLOAD_LINK".equals(nameProperty)) {
                                sDownloadLink = UtilsXml.readText(parser);
                            } else if ("P_1".equals(nameProperty)) {
                                sP1 = UtilsXml.readText(parser);
                            } else if ("P_2".equals(nameProperty)) {
                                sP2 = UtilsXml.readText(parser);
                            } else if ("P_3".equals(nameProperty)) {
                                sP3 = UtilsXml.readText(parser);
                            } else if ("P_4".equals(nameProperty)) {
                                sP4 = UtilsXml.readText(parser);
                            } else if ("P_5".equals(nameProperty)) {
                                sP5 = UtilsXml.readText(parser);
                            } else if ("P_6".equals(nameProperty)) {
                                sP6 = UtilsXml.readText(parser);
                            } else if ("P_7".equals(nameProperty)) {
                                sP7 = UtilsXml.readText(parser);
                            } else if ("P_8".equals(nameProperty)) {
                                sP8 = UtilsXml.readText(parser);
                            } else if ("P_9".equals(nameProperty)) {
                                sP9 = UtilsXml.readText(parser);
                            } else if ("P_10".equals(nameProperty)) {
                                sP10 = UtilsXml.readText(parser);
                            } else if ("P_11".equals(nameProperty)) {
                                sP11 = UtilsXml.readText(parser);
                            } else if ("P_12".equals(nameProperty)) {
                                sP12 = UtilsXml.readText(parser);
                            } else if ("P_13".equals(nameProperty)) {
                                sP13 = UtilsXml.readText(parser);
                            } else if ("P_14".equals(nameProperty)) {
                                sP14 = UtilsXml.readText(parser);
                            } else if ("P_15".equals(nameProperty)) {
                                sP15 = UtilsXml.readText(parser);
                            } else if ("P_16".equals(nameProperty)) {
                                sP16 = UtilsXml.readText(parser);
                            } else if ("P_17".equals(nameProperty)) {
                                sP17 = UtilsXml.readText(parser);
                            } else if ("P_18".equals(nameProperty)) {
                                sP18 = UtilsXml.readText(parser);
                            } else if ("P_19".equals(nameProperty)) {
                                sP19 = UtilsXml.readText(parser);
                            } else if ("P_20".equals(nameProperty)) {
                                sP20 = UtilsXml.readText(parser);
                            } else {
                                UtilsXml.skip(parser);
                            }
                        }
                        // Order matters: index i of aParams holds P_(i+1). For example, P_3 lands
                        // at index 2.
                        ArrayList<String> aParams = new ArrayList<>();
                        aParams.add(sP1);
                        aParams.add(sP2);
                        aParams.add(sP3);
                        aParams.add(sP4);
                        aParams.add(sP5);
                        aParams.add(sP6);
                        aParams.add(sP7);
                        aParams.add(sP8);
                        aParams.add(sP9);
                        aParams.add(sP10);
                        aParams.add(sP11);
                        aParams.add(sP12);
                        aParams.add(sP13);
                        aParams.add(sP14);
                        aParams.add(sP15);
                        aParams.add(sP16);
                        aParams.add(sP17);
                        aParams.add(sP18);
                        aParams.add(sP19);
                        aParams.add(sP20);
                        // aValues is a parallel list of 20 empty strings, one per entry of
                        // aParams. Index 2 in both lists therefore refers to P_3.
                        ArrayList<String> aValues = new ArrayList<>();
                        for (int i = 0; i < 20; i++) {
                            aValues.add("");
                        }
                        try {
                            // Both parseInt calls run before the object is added, so a bad STOCK
                            // or WEIGHT adds nothing for this object. Example: STOCK 12 and WEIGHT
                            // 250 are passed as the ints 12 and 250.
                            Session._objectsBoutique.add(new ObjectBoutique(sId,
                                    sName,
                                    sDescription,
                                    sStatus,
                                    sImages,
                                    Integer.parseInt(sStock),
                                    sCategories,
                                    sPromo,
                                    sPrice,
                                    sPriceShipping,
                                    sPricePromo,
                                    Integer.parseInt(sWeight),
                                    sShippingMode,
                                    sGift,
                                    sPriceGift,
                                    sDownloadLink,
                                    aParams,
                                    aValues));
                        } catch (NumberFormatException e) {
                            // An object whose STOCK or WEIGHT is missing or not a number is
                            // skipped; the other objects are still read.
                            e.printStackTrace();
                        }
                    } else {
                        UtilsXml.skip(parser);
                    }
                }
                // Runs only after the whole OBJECTS element has parsed without an XML or I/O
                // error.
                Account.updateFavorite();
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds Session._listsDisplayed from the LIST elements of the LISTS reply. Each entry has a
     * type, an on/off status, a title, a LESS_THAN value and a category, and Session.updateIds is
     * called afterwards.
     */
    private void getListDisplayed() {
        String result = "";
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_list_displayed))
                    .post(formBody)
                    .build();
            Response myResponse = Session._client.newCall(request).execute();
            result = Objects.requireNonNull(myResponse.body()).string();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        if (!result.isEmpty() && !result.contains("ERROR")) {
            try {
                // The list is replaced before parsing, so a parse error leaves only the lists read
                // so far.
                Session._listsDisplayed = new ArrayList<>();
                Reader reader = new StringReader(result);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "LISTS");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if ("LIST".equals(name)) {
                        String sType = "";
                        String sStatus = "";
                        String sTitle = "";
                        String sLessThan = "";
                        String sCategory = "";
                        // Collects the five properties of one LIST. Any property that is missing
                        // stays an empty string.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            String nameProperty = parser.getName();
                            if ("TYPE".equals(nameProperty)) {
                                sType = UtilsXml.readText(parser);
                            } else if ("STATUS".equals(nameProperty)) {
                                sStatus = UtilsXml.readText(parser);
                            } else if ("TITLE".equals(nameProperty)) {
                                sTitle = UtilsXml.readText(parser);
                            } else if ("LESS_THAN".equals(nameProperty)) {
                                sLessThan = UtilsXml.readText(parser);
                            } else if ("CATEGORY".equals(nameProperty)) {
                                sCategory = UtilsXml.readText(parser);
                            } else {
                                UtilsXml.skip(parser);
                            }
                        }
                        // Only the exact text Y switches the list on. Values such as y, Yes or an
                        // empty STATUS give false.
                        boolean bStatus = sStatus.equals("Y");
                        Session._listsDisplayed.add(new ListDisplayed(sType, bStatus, sTitle, sLessThan, sCategory));
                    } else {
                        UtilsXml.skip(parser);
                    }
                }

            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }

            // This call sits outside the try. It runs after any non-empty, ERROR-free reply, even
            // when parsing failed part way, but not when the call itself failed.
            Session.updateIds();
        }
    }

    /**
     * Reloads the logged-in account for the stored email. Keeping the login needs a good reply:
     * after any reply the email and account are cleared, and they are restored only when the
     * parsed account reports itself activated.
     */
    private void getUser() {
        // No stored email means nobody is logged in. There is then nothing to fetch, and the
        // account stays as it is.
        if (Session.getEmail().isEmpty()) {
            return;
        }
        String result = "";
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("email", URLEncoder.encode(Session.getEmail(), "UTF-8"))
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_user))
                    .post(formBody)
                    .build();
            Response myResponse = Session._client.newCall(request).execute();
            result = Objects.requireNonNull(myResponse.body()).string();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            // Unlike most of the other loaders, this returns on a failed call and keeps the stored
            // email and account. A network error therefore does not log the user out.
            return;
        }
        // Cleared before the reply is checked, so an exact ERROR or an empty reply returns with
        // the user logged out.
        Session.setEmail("");
        Session._account = null;
        // Compared with equals, not contains, so a reply that merely includes ERROR inside other
        // text still goes to the parser.
        if (result.equals("ERROR") || result.isEmpty()) {
            return;
        }

        String sEmail = "";
        String sPassword = "";
        String sType = "";
        String sStatus = "";
        String sFirstName = "";
        String sFamilyName = "";
        String sStreetAddress = "";
        String sZipCodeAddress = "";
        String sCityAddress = "";
        String sCountryAddress = "";
        String sFavorite = "";
        // These numeric defaults let parseInt and parseDouble below succeed when NB_COMMAND or
        // TOTAL_COMMAND is absent.
        String sNbCommand = "0";
        String sTotalCommand = "0.0";
        try {
            Reader reader = new StringReader(result);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "USER");
            // USER has no nested record level. Its children are the account fields themselves and
            // are read directly in one loop.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String nameProperty = parser.getName();
                if ("EMAIL".equals(nameProperty)) {
                    sEmail = UtilsXml.readText(parser);
                } else if ("PASSWORD".equals(nameProperty)) {
                    sPassword = UtilsXml.readText(parser);
                } else if ("TYPE".equals(nameProperty)) {
                    sType = UtilsXml.readText(parser);
                } else if ("STATUS".equals(nameProperty)) {
                    sStatus = UtilsXml.readText(parser);
                } else if ("FIRST_NAME".equals(nameProperty)) {
                    sFirstName = UtilsXml.readText(parser);
                } else if ("FAMILY_NAME".equals(nameProperty)) {
                    sFamilyName = UtilsXml.readText(parser);
                } else if ("STREET_ADDRESS".equals(nameProperty)) {
                    sStreetAddress = UtilsXml.readText(parser);
                } else if ("ZIP_CODE_ADDRESS".equals(nameProperty)) {
                    sZipCodeAddress = UtilsXml.readText(parser);
                } else if ("CITY_ADDRESS".equals(nameProperty)) {
                    sCityAddress = UtilsXml.readText(parser);
                } else if ("COUNTRY_ADDRESS".equals(nameProperty)) {
                    sCountryAddress = UtilsXml.readText(parser);
                } else if ("FAVORITE".equals(nameProperty)) {
                    sFavorite = UtilsXml.readText(parser);
                } else if ("NB_COMMAND".equals(nameProperty)) {
                    sNbCommand = UtilsXml.readText(parser);
                } else if ("TOTAL_COMMAND".equals(nameProperty)) {
                    sTotalCommand = UtilsXml.readText(parser);
                } else {
                    UtilsXml.skip(parser);
                }
            }

        } catch (XmlPullParserException | IOException e) {
            // A parse error stops reading, but the account below is still built from the fields
            // read so far, with defaults for the rest.
            e.printStackTrace();
        }
        // Example: a reply with NB_COMMAND 3 and no TOTAL_COMMAND builds the account with 3 and
        // 0.0.
        Session._account = new Account(sEmail,
                sPassword,
                sType,
                sStatus,
                sFirstName,
                sFamilyName,
                sStreetAddress,
                sZipCodeAddress,
                sCityAddress,
                sCountryAddress,
                sFavorite,
                Integer.parseInt(sNbCommand),
                Double.parseDouble(sTotalCommand));
        // Only an activated account is kept. Otherwise the email stays cleared and the account is
        // dropped, which also stops getVoucher from running. The email restored here is sEmail
        // from the reply, not the one that was sent.
        if (Session._account.isActivated()) {
            Session.setEmail(sEmail);
        } else {
            Session._account = null;
        }
    }

    /**
     * Rebuilds Session._paramBoutique from the PARAM elements of the BOUTIQUE reply. Each element
     * gives a name, a type, a unit and a values string.
     */
    private void getParamBoutique() {
        String result = "";
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_param_boutique))
                    .post(formBody)
                    .build();
            Response myResponse = Session._client.newCall(request).execute();
            result = Objects.requireNonNull(myResponse.body()).string();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // A failed, empty or ERROR reply keeps the previous parameter list.
        if (!result.isEmpty() && !result.contains("ERROR")) {
            try {
                // Replaced only once the reply is usable. A parse error part way leaves the
                // entries read so far.
                Session._paramBoutique = new ArrayList<>();
                Reader reader = new StringReader(result);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "BOUTIQUE");
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    if ("PARAM".equals(name)) {
                        String sParamName = "";
                        // A PARAM without PARAM_TYPE gets the type named by the param_type_text
                        // string resource. The other three fields default to empty strings.
                        String sParamType = Session._context.getString(R.string.param_type_text);
                        String sParamUnit = "";
                        String sParamValues = "";
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }
                            String nameProperty = parser.getName();
                            if ("PARAM_NAME".equals(nameProperty)) {
                                sParamName = UtilsXml.readText(parser);
                            } else if ("PARAM_TYPE".equals(nameProperty)) {
                                sParamType = UtilsXml.readText(parser);
                            } else if ("PARAM_UNIT".equals(nameProperty)) {
                                sParamUnit = UtilsXml.readText(parser);
                            } else if ("PARAM_VALUES".equals(nameProperty)) {
                                sParamValues = UtilsXml.readText(parser);
                            } else {
                                UtilsXml.skip(parser);
                            }
                        }
                        Session._paramBoutique.add(new ParamBoutique(sParamName, sParamType, sParamUnit, sParamValues));
                    } else {
                        UtilsXml.skip(parser);
                    }
                }

            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Copies each NAME/VALUE pair of the PARAMS reply into the matching Session field, turning
     * some values into booleans or numbers. A name with no case below is ignored, and a name that
     * appears twice ends with its later value.
     */
    private void getAllParams() {
        String result = "";
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html;Charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_all_param))
                    .post(formBody)
                    .build();
            Response myrResponse = Session._client.newCall(request).execute();
            result = Objects.requireNonNull(myrResponse.body()).string();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            // A failed call returns at once, and every Session setting keeps its previous value.
            return;
        }
        // An empty body passes this check. Parsing it then fails at nextTag, and the catch below
        // leaves every setting unchanged.
        if (result.contains("ERROR")) {
            return;
        }
        try {
            Reader reader = new StringReader(result);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "PARAMS");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("PARAM".equals(name)) {
                    String sParamName = "";
                    String sParamValue = "";
                    // Reads NAME and VALUE of one PARAM. If either is missing it stays empty, and
                    // an empty name matches no case.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameProperty = parser.getName();
                        if ("NAME".equals(nameProperty)) {
                            sParamName = UtilsXml.readText(parser);
                        } else if ("VALUE".equals(nameProperty)) {
                            sParamValue = UtilsXml.readText(parser);
                        } else {
                            UtilsXml.skip(parser);
                        }
                    }
                    // Settings are applied as they are read, so an error later in the reply keeps
                    // the ones already applied.
                    switch (sParamName) {
                        case "background":
                            Session._sBackground = sParamValue;
                            // Dark mode is derived from the background: background_7 to
                            // background_11 switch it on, and any other background switches it
                            // off. A dark_mode entry read later in the same reply overrides this.
                            // For example, background_8 followed by dark_mode false ends with dark
                            // mode off.
                            Session._isDarkMode = (Session._sBackground.equals("background_7") ||
                                    Session._sBackground.equals("background_8") ||
                                    Session._sBackground.equals("background_9") ||
                                    Session._sBackground.equals("background_10") ||
                                    Session._sBackground.equals("background_11"));
                            // Called only after both the background and dark mode fields are set.
                            UtilsApp.updateBackgroundColor();
                            break;
                        case "border":
                            Session._sBorder = sParamValue;
                            break;
                        case "lock_admin":
                            // Only the exact text Y locks. Any other value, including an empty
                            // one, unlocks.
                            Session._bLockAdmin = sParamValue.equals("Y");
                            break;
                        case "lock_super_admin":
                            Session._bLockSuperAdmin = sParamValue.equals("Y");
                            break;
                        case "default_currency":
                            Session._sDefaultCurrency = sParamValue;
                            break;
                        case "email_contact":
                            Session._sEmailContact = sParamValue;
                            break;
                        case "advert":
                            Session._sAdvertMessage = sParamValue;
                            break;
                        case "slogan":
                            Session._sSlogan = sParamValue;
                            // The slogan is also passed to Session.saveSlogan, unlike the other
                            // text settings, which are only assigned to fields here.
                            Session.saveSlogan(Session._sSlogan);
                            break;
                        case "website":
                            Session._sWebSite = sParamValue;
                            break;
                        case "show_stock":
                            Session._sShowStock = sParamValue;
                            break;
                        case "height_max":
                            Session._sHeightMax = sParamValue;
                            break;
                        case "show_object_if_no_stock":
                            Session._sShowObjectIfNoStock = sParamValue;
                            break;
                        case "cgv":
                            Session._cgv = sParamValue;
                            break;
                        case "show_names":
                            Session._sShowNames = sParamValue;
                            break;
                        case "pick_up_at_store_possible":
                            Session._sPickUpAtStorePossible = sParamValue;
                            break;
                        case "shipping_possible":
                            Session._sShippingPossible = sParamValue;
                            break;
                        case "welcome_message":
                            Session._sWelcomeMessage = sParamValue;
                            break;
                        case "welcome_picture":
                            Session._sWelcomePicture = sParamValue;
                            break;
                        case "pick_up_price":
                            try {
                                Session._fPickUpPrice = Double.parseDouble(sParamValue);
                            } catch (NumberFormatException e) {
                                // A blank or non-numeric value keeps the price already held.
                                e.printStackTrace();
                            }
                            break;
                        case "store_name":
                            Session._sStoreName = sParamValue;
                            break;
                        case "store_phone_number":
                            Session._sStorePhoneNumber = sParamValue;
                            break;
                        case "store_address":
                            Session._sStoreAddress = sParamValue;
                            break;
                        case "url_facebook":
                            Session._sUrlFacebook = sParamValue;
                            break;
                        case "url_twitter":
                            Session._sUrlTwitter = sParamValue;
                            break;
                        case "url_instagram":
                            Session._sUrlInstagram = sParamValue;
                            break;
                        case "url_pinterest":
                            Session._sUrlPinterest = sParamValue;
                            break;
                        case "url_youtube":
                            Session._sUrlYoutube = sParamValue;
                            break;
                        case "url_google_play_store":
                            Session._sUrlGooglePlayStore = sParamValue;
                            break;
                        case "url_tiktok":
                            Session._sUrlTiktok = sParamValue;
                            break;
                        case "google_analytics_id":
                            Session._sGoogleAnalyticsId = sParamValue;
                            break;
                        case "min_price_for_free_shipping":
                            Session._sMinPriceForFreeShipping = sParamValue;
                            break;
                        case "default_sort_order":
                            try {
                                // Sets the default order and _nObjectsSortOrder together. If the
                                // value isn't a number, parseInt fails before the first
                                // assignment, so neither field changes.
                                Session._nDefaultSortOrder = Integer.parseInt(sParamValue);
                                Session._nObjectsSortOrder = Integer.parseInt(sParamValue);
                            } catch (NumberFormatException e) {
                                // A blank or non-numeric value keeps the order already held.
                                e.printStackTrace();
                            }
                            break;
                        case "dark_mode":
                            // Only the exact text true turns dark mode on. This overrides the
                            // value set by a background entry read earlier, and is itself
                            // overridden by a background entry read later.
                            Session._isDarkMode = sParamValue.equals("true");
                            break;
                        case "card_border":
                            Session._sCardBorder = sParamValue;
                            break;
                        case "subscription_type":
                            Session._sSubscriptionType = sParamValue;
                            break;
                        case "subscription_price":
                            Session._sSubscriptionPrice = sParamValue;
                            break;
                        case "subscription_paypal_id":
                            Session._sSubscriptionPaypalId = sParamValue;
                            break;
                        case "subscription_paypal_environment":
                            Session._sSubscriptionPaypalEnvironment = sParamValue;
                            break;
                        case "subscription_paypal_return_url":
                            Session._sSubscriptionPaypalReturnUrl = sParamValue;
                            break;
                        case "banner_picture":
                            Session._sBannerPicture = sParamValue;
                            break;
                        case "show_sold":
                            Session._sShowSold = sParamValue;
                            break;
                        case "paypal_environment":
                            Session._sPaypalEnvironment = sParamValue;
                            break;
                        case "paypal_client_id":
                            Session._sPaypalClientId = sParamValue;
                            break;
                        case "paypal_return_url":
                            Session._sPaypalReturnUrl = sParamValue;
                            break;
                        case "braintree_environment":
                            Session._sBraintreeEnvironment = sParamValue;
                            break;
                        case "braintree_merchant_id":
                            Session._sBraintreeMerchantId = sParamValue;
                            break;
                        case "braintree_public_key":
                            Session._sBraintreePublicKey = sParamValue;
                            break;
                        case "braintree_private_key":
                            Session._sBraintreePrivateKey = sParamValue;
                            break;
                        case "mbc_braintree_environment":
                            Session._sMbcBraintreeEnvironment = sParamValue;
                            break;
                        case "mbc_braintree_merchant_id":
                            Session._sMbcBraintreeMerchantId = sParamValue;
                            break;
                        case "mbc_braintree_public_key":
                            Session._sMbcBraintreePublicKey = sParamValue;
                            break;
                        case "mbc_braintree_private_key":
                            Session._sMbcBraintreePrivateKey = sParamValue;
                            break;
                    }
                } else {
                    UtilsXml.skip(parser);
                }
            }

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the vouchers of the logged-in account. Those dated after UtilsDate.getYesterday()
     * are kept, and the ids of the others are passed to RemoveVoucher.
     */
    private void getVoucher() {
        // Requires the activated account that getUser just kept. Session.getEmail() then holds
        // that account's email.
        if (Session._account == null || !Session._account.isActivated()) {
            return;
        }
        String result = "";
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("email", URLEncoder.encode(Session.getEmail(), "UTF-8"))
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html; charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_voucher))
                    .post(formBody)
                    .build();
            Response myResponse = Session._client.newCall(request).execute();
            result = Objects.requireNonNull(myResponse.body()).string();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // A failed, empty or ERROR reply keeps the vouchers already held.
        if (result.isEmpty() || result.contains("ERROR")) {
            return;
        }
        // Replaced only after a usable reply, so a parse error leaves only the vouchers read so
        // far.
        Session._vouchers = new ArrayList<>();
        try {
            Reader reader = new StringReader(result);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "VOUCHERS");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("VOUCHER".equals(name)) {
                    String sId = "";
                    String sEmail = "";
                    String sType = "";
                    String sDate = "";
                    String sValue = "";
                    // Reads the five properties of one VOUCHER. Any property that is missing stays
                    // an empty string.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameProperty = parser.getName();
                        if ("ID".equals(nameProperty)) {
                            sId = UtilsXml.readText(parser);
                        } else if ("EMAIL".equals(nameProperty)) {
                            sEmail = UtilsXml.readText(parser);
                        } else if ("TYPE".equals(nameProperty)) {
                            sType = UtilsXml.readText(parser);
                        } else if ("DATE".equals(nameProperty)) {
                            sDate = UtilsXml.readText(parser);
                        } else if ("VALUE".equals(nameProperty)) {
                            sValue = UtilsXml.readText(parser);
                        } else {
                            UtilsXml.skip(parser);
                        }
                    }
                    // The Calendar starts at the current time and is then set from DATE. The
                    // comparison below decides whether the voucher is kept or removed.
                    Calendar date = Calendar.getInstance();
                    UtilsDate.setCalendarFromString(date, sDate);
                    // Example: a DATE that sets the calendar after getYesterday() lists the
                    // voucher. A DATE before it sends the id to RemoveVoucher, and the voucher is
                    // left out of the list.
                    if (date.after(UtilsDate.getYesterday())) {
                        Session._vouchers.add(new Voucher(sId, sEmail, sType, sDate, sValue));
                    } else {
                        // Called once for each expired voucher, in the order they appear in the
                        // reply.
                        RemoveVoucher.getInstance().startTask(sId);
                    }
                }
            }

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds Session._shippingTables from the SHIPPING_MODE elements of the reply. Each element
     * has a name, a maximum weight, a price and a time, converted to int, double and int.
     */
    private void getShippingTable() {
        String result = "";
        try {
            FormBody formBody = new FormBody.Builder()
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                    .build();
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html; charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_shipping_price_table))
                    .post(formBody)
                    .build();
            Response myResponse = Session._client.newCall(request).execute();
            result = Objects.requireNonNull(myResponse.body()).string();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // A failed, empty or ERROR reply keeps the current shipping tables.
        if (result.isEmpty() || result.contains("ERROR")) {
            return;
        }
        // Replaced only once the reply is usable. A parse error part way leaves the rates read so
        // far.
        Session._shippingTables = new ArrayList<>();
        try {
            Reader reader = new StringReader(result);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "SHIPPING_MODES");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("SHIPPING_MODE".equals(name)) {
                    String sName = "";
                    String sMaxWeight = "";
                    String sPrice = "";
                    String sTime = "";
                    // Collects the four properties of one SHIPPING_MODE. The three numeric ones
                    // have no default, so each must be present for the rate to be added.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String nameProperty = parser.getName();
                        if ("NAME".equals(nameProperty)) {
                            sName = UtilsXml.readText(parser);
                        } else if ("MAX_WEIGHT".equals(nameProperty)) {
                            sMaxWeight = UtilsXml.readText(parser);
                        } else if ("PRICE".equals(nameProperty)) {
                            sPrice = UtilsXml.readText(parser);
                        } else if ("TIME".equals(nameProperty)) {
                            sTime = UtilsXml.readText(parser);
                        } else {
                            UtilsXml.skip(parser);
                        }
                    }
                    // Example: MAX_WEIGHT 500, PRICE 4.90 and TIME 3 become a ShippingTable built
                    // with 500, 4.9 and 3.
                    try {
                        Session._shippingTables.add(new ShippingTable(sName,
                                Integer.parseInt(sMaxWeight),
                                Double.parseDouble(sPrice),
                                Integer.parseInt(sTime)));
                    } catch (NumberFormatException e) {
                        // A rate whose MAX_WEIGHT, PRICE or TIME is missing or not a number is
                        // skipped; the other rates are still read.
                        e.printStackTrace();
                    }
                }
            }

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

}
