/*
 * Holds one cart or order entry as trimmed strings plus an item count, and persists the shared
 * Session._local_cart list in the app's private SharedPreferences. saveLocalCart serialises the
 * cart through getLocalCartAsXML and stores it under the key _local_cart. loadLocalCart reads that
 * key, clears the cart and refills it by parsing the XML. Only the item fields survive this round
 * trip, and Session._context must be set before either call.
 */
package com.calmenia.mbc.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.UtilsXml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Order {

    public String id;
    public String sIdRefObject;
    public int nNbItem;

    public String sImage;
    public String sEmail;
    public String sName;
    public String sDescription;
    public String sDownloadLink;
    public String sGift;
    public String sPrice;
    /**
     * Prices and weight stay as strings; both constructors turn an empty shipping price into
     * "0.0".
     */
    public String sShippingPrice;
    public String sDiscountPrice;
    public String sWeight;
    public String sShippingMode;

    public String sFirstName;
    public String sFamilyName;
    public String sStreetAddress;
    public String sZipCodeAddress;
    public String sCityAddress;
    public String sCountryAddress;

    public String sPaypalRef;
    public String sDatePayment;
    public String sDateExpedition;
    public String sDateCancelation;
    public String sDateEnd;

    /**
     * Every string argument must be non-null since each is trimmed. An empty or whitespace-only
     * shippingCost becomes "0.0", so sShippingPrice is never empty after construction.
     */
    public Order(String ID, String idRefObject, int nb,
                 String image, String email, String name, String description, String downloadLink, String gift,
                 String price, String shippingCost, String discountPrice, String weight, String shippingMode,
                 String firstName, String familyName, String street, String zipCode, String city, String country,
                 String paypalRef, String paymentDate, String dateExpedition, String dateCancelation, String dateEnd)
    {
        id = ID.trim();
        sIdRefObject = idRefObject.trim();
        nNbItem = nb;
        sImage = image.trim();
        sEmail = email.trim();
        sName = name.trim();
        sDescription = description.trim();
        sDownloadLink = downloadLink.trim();
        sGift = gift.trim();
        sPrice = price.trim();
        sShippingPrice = shippingCost.trim();
        sDiscountPrice = discountPrice.trim();
        sWeight = weight.trim();
        sShippingMode = shippingMode.trim();
        sFirstName = firstName.trim();
        sFamilyName = familyName.trim();
        sStreetAddress = street.trim();
        sZipCodeAddress = zipCode.trim();
        sCityAddress = city.trim();
        sCountryAddress = country.trim();
        sPaypalRef = paypalRef.trim();
        sDatePayment = paymentDate.trim();
        sDateExpedition = dateExpedition.trim();
        sDateCancelation = dateCancelation.trim();
        sDateEnd = dateEnd.trim();
        if (sShippingPrice.trim().length() == 0)
            sShippingPrice = "0.0";
    }

    /**
     * All fields are strings or an int, so the copy is independent; the same "0.0" default covers
     * a source whose public shipping price was cleared after construction.
     */
    public Order(Order order)
    {
        id = order.id.trim();
        sIdRefObject = order.sIdRefObject.trim();
        nNbItem = order.nNbItem;
        sImage = order.sImage.trim();
        sEmail = order.sEmail.trim();
        sName = order.sName.trim();
        sDescription = order.sDescription.trim();
        sDownloadLink = order.sDownloadLink.trim();
        sGift = order.sGift.trim();
        sPrice = order.sPrice.trim();
        sShippingPrice = order.sShippingPrice.trim();
        sDiscountPrice = order.sDiscountPrice.trim();
        sWeight = order.sWeight.trim();
        sShippingMode = order.sShippingMode.trim();
        sFirstName = order.sFirstName.trim();
        sFamilyName = order.sFamilyName.trim();
        sStreetAddress = order.sStreetAddress.trim();
        sZipCodeAddress = order.sZipCodeAddress.trim();
        sCityAddress = order.sCityAddress.trim();
        sCountryAddress = order.sCountryAddress.trim();
        sPaypalRef = order.sPaypalRef.trim();
        sDatePayment = order.sDatePayment.trim();
        sDateExpedition = order.sDateExpedition.trim();
        sDateCancelation = order.sDateCancelation.trim();
        sDateEnd = order.sDateEnd.trim();
        if (sShippingPrice.trim().length() == 0)
            sShippingPrice = "0.0";
    }

    /**
     * An empty cart stores an empty string, which loadLocalCart reads as no entries. apply()
     * writes to disk asynchronously, so this returns before the write finishes.
     */
    public static void saveLocalCart() {
        String strXML = getLocalCartAsXML();
        // The preferences file is named after the app package; loadLocalCart must open the same
        // file and key.
        SharedPreferences prefs = Session._context.getSharedPreferences(
                Session._context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor  = prefs.edit();
        editor.putString("_local_cart", strXML);
        editor.apply();
    }

    /**
     * Returns an empty string for an empty cart; otherwise it returns a COMMANDS root with one
     * COMMAND per entry in list order. Values sit in CDATA sections, so characters such as < and &
     * need no escaping. sEmail, sName, the address, payment reference and dates are not written.
     */
    public static String getLocalCartAsXML() {
        StringBuilder strXML = new StringBuilder();

        if (Session._local_cart.size() > 0) {
            strXML.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            strXML.append("<COMMANDS>");

            for (Order order : Session._local_cart) {
                strXML.append("<COMMAND>");
                strXML.append("<ID><![CDATA[").append(order.id).append("]]></ID>");
                strXML.append("<ID_REF_OBJECT><![CDATA[").append(order.sIdRefObject).append("]]></ID_REF_OBJECT>");
                // Written as decimal text, which loadLocalCart parses back with Integer.parseInt.
                strXML.append("<NB_ITEM><![CDATA[").append(order.nNbItem).append("]]></NB_ITEM>");
                strXML.append("<IMAGE><![CDATA[").append(order.sImage).append("]]></IMAGE>");
                strXML.append("<DESCRIPTION><![CDATA[").append(order.sDescription).append("]]></DESCRIPTION>");
                strXML.append("<DOWNLOAD_LINK><![CDATA[").append(order.sDownloadLink).append("]]></DOWNLOAD_LINK>");
                strXML.append("<GIFT><![CDATA[").append(order.sGift).append("]]></GIFT>");
                strXML.append("<PRICE><![CDATA[").append(order.sPrice).append("]]></PRICE>");
                strXML.append("<SHIPPING_PRICE><![CDATA[").append(order.sShippingPrice).append("]]></SHIPPING_PRICE>");
                strXML.append("<WEIGHT><![CDATA[").append(order.sWeight).append("]]></WEIGHT>");
                strXML.append("<SHIPPING_MODE><![CDATA[").append(order.sShippingMode).append("]]></SHIPPING_MODE>");
                strXML.append("<DISCOUNT_PRICE><![CDATA[").append(order.sDiscountPrice).append("]]></DISCOUNT_PRICE>");
                strXML.append("</COMMAND>");
            }

            strXML.append("</COMMANDS>");
        }

        return strXML.toString();
    }

    /**
     * The cart is cleared before parsing, so a missing or empty key leaves it empty, and a parse
     * error leaves only the entries read before the error.
     */
    public static void loadLocalCart() {
        SharedPreferences prefs = Session._context.getSharedPreferences(
                Session._context.getPackageName(), Context.MODE_PRIVATE);

        String strXML = prefs.getString("_local_cart", "");

        Session._local_cart.clear();

        if (strXML != null && !strXML.equals("")) {
            try {
                StringReader stringReader = new StringReader(strXML);

                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stringReader);
                // nextTag moves past the XML declaration to the first element; require throws
                // XmlPullParserException, caught below, unless that element is COMMANDS.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "COMMANDS");

                // Runs until the END_TAG closing COMMANDS; text and other events between elements
                // are passed over by the continue.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }

                    if ("COMMAND".equals(parser.getName())) {
                        // Defaults used when a tag is absent: one item, weight "0", and empty
                        // strings elsewhere.
                        String sID = "";
                        String sIdRefObject = "";
                        int nNbItem = 1;
                        String sImage = "";
                        String sDescription = "";
                        String sDownloadLink = "";
                        String sGift = "";
                        String sPrice = "";
                        String sShippingPrice = "";
                        String sDiscountPrice = "";
                        String sWeight = "0";
                        String sShippingMode = "";

                        // Ends at the first END_TAG that next() returns, so each field read must
                        // consume its element through its end tag.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() != XmlPullParser.START_TAG) {
                                continue;
                            }

                            String name = parser.getName();
                            if ("ID".equals(name)) {
                                sID = UtilsXml.readText(parser);
                            } else if ("ID_REF_OBJECT".equals(name)) {
                                sIdRefObject = UtilsXml.readText(parser);
                            } else if ("NB_ITEM".equals(name)) {
                                // Non-numeric text throws NumberFormatException, which the catch
                                // below does not cover, so it reaches the caller.
                                nNbItem = Integer.parseInt(UtilsXml.readText(parser));
                            } else if ("IMAGE".equals(name)) {
                                sImage = UtilsXml.readText(parser);
                            } else if ("DESCRIPTION".equals(name)) {
                                sDescription = UtilsXml.readText(parser);
                            } else if ("DOWNLOAD_LINK".equals(name)) {
                                sDownloadLink = UtilsXml.readText(parser);
                            } else if ("GIFT".equals(name)) {
                                sGift = UtilsXml.readText(parser);
                            } else if ("PRICE".equals(name)) {
                                sPrice = UtilsXml.readText(parser);
                            } else if ("SHIPPING_PRICE".equals(name)) {
                                sShippingPrice = UtilsXml.readText(parser);
                            } else if ("WEIGHT".equals(name)) {
                                sWeight = UtilsXml.readText(parser);
                            } else if ("SHIPPING_MODE".equals(name)) {
                                sShippingMode = UtilsXml.readText(parser);
                            } else if ("DISCOUNT_PRICE".equals(name)) {
                                sDiscountPrice = UtilsXml.readText(parser);
                            } else {
                                // Unknown child elements are skipped so that extra tags do not
                                // stop loading.
                                UtilsXml.skip(parser);
                            }
                        }

                        // For example, an entry saved with an empty SHIPPING_PRICE reloads with
                        // "0.0".
                        if (sShippingPrice.trim().length() == 0) {
                            sShippingPrice = "0.0";
                        }

                        // Empty strings fill email, name and all customer, payment and date fields
                        // because the XML does not carry them, so a reloaded entry has an empty
                        // sName.
                        Order order = new Order(sID, sIdRefObject, nNbItem, sImage, "", "", sDescription,
                                sDownloadLink, sGift, sPrice, sShippingPrice, sDiscountPrice, sWeight, sShippingMode,
                                "", "", "", "", "", "", "", "", "", "", "");

                        Session._local_cart.add(order);
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }
    }

}
