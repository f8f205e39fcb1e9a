/*
 * Holds the app's process-wide state in static fields that screens read and write directly. It
 * resets part of that state when the process starts and wraps a few user preferences kept in a
 * SharedPreferences file named after the package. The application context stored in onCreate is
 * what every preference helper and getAppfolder use, so they only work after onCreate has run.
 * updateIds sorts the loaded catalogue objects by the default sort order, then builds, for each
 * displayed list, the positions of the objects that list shows. Those positions point into the
 * sorted list, so they must be rebuilt whenever the catalogue or its order changes.
 */
package com.calmenia.mbc.gui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Account;
import com.calmenia.mbc.data.ArchiveFile;
import com.calmenia.mbc.data.ListDisplayed;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.data.ParamBoutique;
import com.calmenia.mbc.data.ShippingTable;
import com.calmenia.mbc.data.Subscription;
import com.calmenia.mbc.data.Voucher;

import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Extends Application, so Android creates one instance per process and runs its onCreate before
 * any activity; all state lives in static fields rather than on that instance.
 */
public class Session extends Application {

    /**
     * Many settings come in pairs, a working value and an _initial or _sInitial counterpart.
     * onCreate resets only some of these fields; the rest keep Java's defaults of null, false or 0
     * until other code assigns them.
     */
    public static ArrayList<ParamBoutique> _paramBoutique;
    public static ArrayList<ParamBoutique> _initialParamBoutique;
    public static ArrayList<Order> _all_orders;
    public static ArrayList<Order> _cart;
    public static ArrayList<Order> _local_cart;
    /**
     * One inner list per entry of _listsDisplayed, holding indices into _objectsBoutique in its
     * sorted order; updateIds replaces it wholesale.
     */
    public static ArrayList<ArrayList<Integer>> sIds;
    public static ArrayList<ObjectBoutique> _objectsBoutique;
    public static ArrayList<ObjectBoutique> _objectsBoutiqueFiltered;
    public static ArrayList<ObjectBoutique> _objectsByCategory;
    public static ArrayList<Account> _accounts;
    public static ArrayList<ListDisplayed> _listsDisplayed;
    public static ArrayList<ListDisplayed> _initialListsDisplayed;
    public static ArrayList<ArrayList<ObjectBoutique>> _listsObjectsInListDisplayed;
    public static ArrayList<Voucher> _vouchers;
    public static ArrayList<Voucher> _all_vouchers;
    public static ArrayList<ShippingTable> _shippingTables;
    public static ArrayList<Subscription> _subscriptions;
    public static ArrayList<ArchiveFile> _archiveFiles;
    public static ArrayList<Calendar> _listGraphDates;
    public static ArrayList<Double> _listGraphValues;
    public static ArrayList<String> _all_paypal_ref;
    public static String _sInitialShowObjectIfNoStock;
    public static String _cgv;
    public static String _sInitialcgv;
    public static String _sInitialShowNames;
    public static String _sEmailContact;
    public static String _sInitialEmailContact;
    public static String _currentBoutiqueFilter;
    public static String _sAdvertMessage;
    public static String _sInitialAdvertMessage;
    public static String _sResultImportArchive;
    public static String _sCardBorder;
    public static String _sInitialCardBorder;
    public static String _sShowSold;
    public static String _sInitialShowSold;
    public static String _sDefaultCurrency;
    public static String _currentStockFilter;
    public static String _sInitialShowStock;
    public static String _sForgottenPwd;
    /**
     * Application context captured in onCreate; the preference helpers and getAppfolder
     * dereference it, so calling them before onCreate throws NullPointerException.
     */
    public static Context _context;
    public static boolean _bLockAdmin;
    public static boolean _bLockSuperAdmin;
    public static boolean _bNeedRefresh;
    public static boolean _bPhotoFullScreen;
    public static boolean _bSortAllObject;
    public static boolean _isDarkMode;
    public static Account _initialAccount;
    public static Account _account;
    public static ObjectBoutique _initialObjectBoutique;
    public static ObjectBoutique _currentObjectBoutique;
    public static ObjectBoutique _object;
    public static OkHttpClient _client;
    public static String _sInitialDefaultCurrency;
    public static int _nInitialDefaultSortOrder;
    public static int _nDefaultSortOrder;
    public static int _nObjectsSortOrder;
    public static int _nThumbnailSize;
    public static int _nb_order_to_manage;
    public static double _fMaxGraphValue;
    public static double _fInitialPickUpPrice;
    public static double _fPickUpPrice;
    public static String _sBraintreeEnvironment;
    public static String _sBraintreeMerchantId;
    public static String _sBraintreePublicKey;
    public static String _sBraintreePrivateKey;
    public static String _sBraintreeToken;
    public static String _sInitialBraintreeEnvironment;
    public static String _sInitialBraintreeMerchantId;
    public static String _sInitialBraintreePublicKey;
    public static String _sInitialBraintreePrivateKey;
    public static String _sMbcBraintreeEnvironment;
    public static String _sMbcBraintreeMerchantId;
    public static String _sMbcBraintreePublicKey;
    public static String _sMbcBraintreePrivateKey;
    public static String _sMbcBraintreeToken;

    public static final String EXTRA_MGG_TITLE = "EXTRA_MGG_TITLE";
    public static final String EXTRA_OBJECT_LIST_TITLE = "EXTRA_MGG_EXTRA_OBJECT_LIST_TITLE";

    public static final String EXTRA_MGG_EMAIL_TYPE = "EXTRA_MGG_EMAIL_TYPE";
    public static final String EXTRA_MGG_EMAIL = "EXTRA_MGG_EMAIL";
    public static final int UPLOAD_FILE = 996;
    public static final int UPLOAD_PICTURE = 998;
    public static final int UPLOAD_BANNER_PICTURE = 995;
    public static final String EXTRA_MGG_COMMAND_LIST_TYPE = "EXTRA_MGG_COMMAND_LIST_TYPE";
    public static final String EXTRA_MGG_COMMAND_EMAIL = "EXTRA_MGG_COMMAND_EMAIL";
    public static final String EXTRA_MGG_COMMAND_NAME = "EXTRA_MGG_COMMAND_NAME";
    public static final String EXTRA_MGG_SEARCH_WORD = "EXTRA_MGG_SEARCH_WORD";
    public static final String EXTRA_MGG_PAYPAL_REF = "EXTRA_MGG_PAYPAL_REF";
    public static String _sUrlExportAllOrdersFileName, _sUrlExportUsersFileName, _sUrlExportBoutiqueFileName;
    public static boolean _areAllPermissionsDeclared;
    public static boolean _bPaymentMCBoutiquesTodo;
    public static String _sSlogan;
    public static String _sHeightMax;
    public static String _sInitialHeightMax;
    public static String _sPickUpAtStorePossible;
    public static String _sStoreName;
    public static String _sInitialStoreName;
    public static String _sStorePhoneNumber;
    public static String _sStoreAddress;
    public static String _sLastAnonymousOrderName;
    public static String _sLastAnonymousOrderDate;
    public static String _sWebSite;
    public static String _sInitialWebSite;
    public static String _sUrlFacebook;
    public static String _sUrlTwitter;
    public static String _sUrlInstagram;
    public static String _sUrlPinterest;
    public static String _sUrlYoutube;
    public static String _sUrlGooglePlayStore;
    public static String _sUrlTiktok;
    public static String _sInitialUrlFacebook;
    public static String _sInitialUrlTwitter;
    public static String _sInitialUrlInstagram;
    public static String _sInitialUrlPinterest;
    public static String _sInitialUrlTiktok;
    public static String _sInitialUrlYoutube;
    public static String _sInitialUrlGooglePlayStore;
    public static String _sInitialMinPriceForFreeShipping;
    public static String _sGoogleAnalyticsId;
    public static String _sInitialGoogleAnalyticsId;
    public static String _sInitialWelcomeMessage;
    public static String _sInitialWelcomePicture;
    public static String _sBackground;
    public static String _sInitialBackground;
    public static String _sBorder;
    public static String _sShowStock;
    public static String _sBannerPicture;
    public static String _sInitialBannerPicture;
    public static boolean _InitialisDarkMode;
    public static String _sPaypalRef;
    public static String _sInitialPickUpAtStorePossible;
    public static String _sShowObjectIfNoStock;
    public static String _sShippingPossible;
    public static String _sInitialShippingPossible;
    public static String _sMinPriceForFreeShipping;
    public static String _sSubscriptionType;
    public static String _sSubscriptionPrice;
    public static String _sWelcomePicture;
    public static String _sWelcomeMessage;
    public static String _sPaypalEnvironment;
    public static String _sPaypalClientId;
    public static String _sPaypalReturnUrl;
    public static String _sSubscriptionPaypalEnvironment;
    public static String _sSubscriptionPaypalId;
    public static String _sSubscriptionPaypalReturnUrl;
    public static String _sInitialStorePhoneNumber;
    public static String _sInitialPaypalEnvironment;
    public static String _sInitialPaypalClientId;
    public static String _sInitialPaypalReturnUrl;
    public static String _sInitialStoreAddress;
    public static String _sShowNames;
    public static String _sInitialSlogan;
    public static String _sBraintreePaymentId;


    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first because the getString call and getThumbnailSize further down both depend on
        // it.
        _context = getApplicationContext();
        _account = null;
        _paramBoutique = null;
        _initialParamBoutique = null;
        _objectsBoutique = null;
        _currentObjectBoutique = null;
        _accounts = null;
        // Starts empty rather than null, so an updateIds call made before any list is loaded
        // simply builds no entries.
        _listsDisplayed = new ArrayList<>();
        _sUrlExportBoutiqueFileName = "";
        _bLockAdmin = false;
        _bLockSuperAdmin = false;
        _objectsBoutiqueFiltered = null;
        _all_orders = null;
        // Uses the same status string that updateIds treats as published.
        _currentBoutiqueFilter = "PUBLISH";
        _isDarkMode = false;
        _cart = new ArrayList<>();
        _local_cart = new ArrayList<>();
        _sInitialEmailContact = "";
        _sAdvertMessage = "";
        _vouchers = null;
        _all_vouchers = null;
        _objectsByCategory = new ArrayList<>();
        _sEmailContact = "";
        _sShowStock = "";
        _sInitialShowStock = "";
        _sShowObjectIfNoStock = "";
        _sInitialShowObjectIfNoStock = "";
        _cgv = "";
        _sInitialcgv = "";
        _sShowNames = "";
        _sInitialShowNames = "";

        _client = new OkHttpClient();
        // Replaces the default client with one whose connect, write and read timeouts are each 120
        // seconds.
        _client = _client.newBuilder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
        _bNeedRefresh = true;
        _listsObjectsInListDisplayed = new ArrayList<>();
        _bPhotoFullScreen = false;
        _sInitialDefaultCurrency = "";
        _sDefaultCurrency = "";
        _bSortAllObject = false;
        _sResultImportArchive = "";
        _currentStockFilter = "";
        // Default name and today's date for the last anonymous order, the date written with full
        // weekday and month names in the device locale.
        _sLastAnonymousOrderName = _context.getString(R.string.anonymous);
        DateFormat df = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault());
        _sLastAnonymousOrderDate = df.format(Calendar.getInstance().getTime());
        _sHeightMax = "80";
        _sInitialHeightMax = "80";
        _sBackground = "#FFFFFF";
        _sBorder = "border_1";
        _sPickUpAtStorePossible = "Y";
        _sShippingPossible = "Y";
        _sWelcomeMessage = "";
        _sWelcomePicture = "";
        _sStoreName = "";
        _sStorePhoneNumber = "";
        _sStoreAddress = "";
        _sWebSite = "";
        _sUrlFacebook = "";
        _sUrlTwitter = "";
        _sUrlInstagram = "";
        _sUrlPinterest = "";
        _sUrlYoutube = "";
        _sUrlGooglePlayStore = "";
        _sUrlTiktok = "";
        _sGoogleAnalyticsId = "";
        _fPickUpPrice = 0.0;
        _fInitialPickUpPrice = 0.0;
        // Reads the stored size, or 100 when none was saved; this needs _context assigned above.
        _nThumbnailSize = getThumbnailSize();
        _nObjectsSortOrder = 0;
        _shippingTables = new ArrayList<>();
        _sMinPriceForFreeShipping = "";
        _sCardBorder = "N";
        _subscriptions = new ArrayList<>();
        _bPaymentMCBoutiquesTodo = false;
        _sBannerPicture = "";
        // Hidden by default; updateIds lists out-of-stock objects under the "show if no stock = N"
        // setting only when this is "Y".
        _sShowSold = "N";

        _sPaypalEnvironment = "";
        _sPaypalClientId = "";
        _sPaypalReturnUrl = "";
        _sBraintreeEnvironment = "";
        _sBraintreeMerchantId = "";
        _sBraintreePublicKey = "";
        _sBraintreePrivateKey = "";
        _sBraintreeToken = "";
        _sMbcBraintreeEnvironment = "";
        _sMbcBraintreeMerchantId = "";
        _sMbcBraintreePublicKey = "";
        _sMbcBraintreePrivateKey = "";
        _sMbcBraintreeToken = "";

        _sBraintreePaymentId = "";

        _sPaypalRef = "";
    }

    public static void saveSlogan(String slogan) {
        // Every preference helper opens this same private file. apply updates the in-memory copy
        // at once and writes to disk in the background, so a read straight after a save already
        // sees the new value.
        SharedPreferences preferences = _context.getSharedPreferences(_context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("slogan", slogan);
        editor.apply();
    }

    public static String getSlogan() {
        SharedPreferences preferences = _context.getSharedPreferences(_context.getPackageName(), MODE_PRIVATE);
        // Returns an empty string when no slogan was ever saved.
        return preferences.getString("slogan", "");
    }

    public static void setEmail(String email) {
        SharedPreferences preferences = _context.getSharedPreferences(_context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("email", email);
        editor.apply();
    }

    public static String getEmail() {
        SharedPreferences preferences = _context.getSharedPreferences(_context.getPackageName(), MODE_PRIVATE);
        return preferences.getString("email", "");
    }

    public static void setThumbnailSize(int size) {
        SharedPreferences preferences = _context.getSharedPreferences(_context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("thumbnail_size", size);
        editor.apply();
        // Keeps the cached field in step with the stored value, so readers of _nThumbnailSize see
        // the change without rereading preferences.
        _nThumbnailSize = size;
    }

    public static int getThumbnailSize() {
        SharedPreferences preferences = _context.getSharedPreferences(_context.getPackageName(), MODE_PRIVATE);
        return preferences.getInt("thumbnail_size", 100);
    }

    public static void setCategoryAsGridOrList(boolean bCategory) {
        SharedPreferences preferences = _context.getSharedPreferences(_context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("category_as_grid_or_list", bCategory);
        editor.apply();
    }

    public static boolean getCategoryAsGridOrList() {
        SharedPreferences preferences = _context.getSharedPreferences(_context.getPackageName(), MODE_PRIVATE);
        // Defaults to true when the user never chose.
        return preferences.getBoolean("category_as_grid_or_list", true);
    }

    /**
     * Cycles 100, 120, 80, then back to 100; any other stored value resets to 100. Example: a
     * stored 120 fails the first test, matches the second and becomes 80.
     */
    public static void switchThumbnailSize() {
        if (getThumbnailSize() == 100)
            setThumbnailSize(120);
        else if (getThumbnailSize() == 120)
            setThumbnailSize(80);
        else
            setThumbnailSize(100);
    }

    public static boolean getLegalsStatus() {
        SharedPreferences preferences = _context.getSharedPreferences(_context.getPackageName(), MODE_PRIVATE);
        // False until setLegalsStatus(true) has been called.
        return preferences.getBoolean("_legalStatus", false);
    }

    public static void setLegalsStatus(boolean status) {
        SharedPreferences preferences = _context.getSharedPreferences(_context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("_legalStatus", status);
        editor.apply();
    }

    public static String getAppfolder() {
        // The app-specific external files directory; requireNonNull turns a null result, returned
        // when external storage is unavailable, into a NullPointerException rather than a bad
        // path.
        return Objects.requireNonNull(_context.getExternalFilesDir(""))
                .getAbsolutePath();
    }

    /**
     * Sorts _objectsBoutique in place, then rebuilds sIds. Requires _objectsBoutique to be loaded
     * whenever _listsDisplayed is non-empty, because the filtering loop dereferences it outside
     * any try.
     */
    public static void updateIds() {
        // A new list is assigned rather than the old one cleared, so code still holding the
        // previous sIds keeps the previous positions.
        sIds = new ArrayList<>();
        // A parse failure in a comparator aborts the sort and is only printed; the filtering below
        // still runs on whatever order the list is left in.
        try {
            //sort by name ou price
            if (_nDefaultSortOrder == 0) {
                // PRIMARY strength compares base letters only, so case and accents are ignored and
                // "eclair" and "Éclair" sort as equal.
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);
                Collections.sort(_objectsBoutique, (o1, o2) -> collator.compare(o1.sName, o2.sName));
            } else if (_nDefaultSortOrder == 1) {
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);
                // Arguments are swapped to get descending name order.
                Collections.sort(_objectsBoutique, (o1, o2) -> collator.compare(o2.sName, o1.sName));
            } else if (_nDefaultSortOrder == 2) {
                Collections.sort(_objectsBoutique, (o1, o2) -> {
                    double value1 = Double.parseDouble(o1.sPrice.replace(",", ".").replace("", "0"));
                    double value2 = Double.parseDouble(o2.sPrice.replace(",", ".").replace("", "0"));
                    // Scaling by 10000 keeps differences down to 0.0001 from being truncated by
                    // the int cast. Example: 12.5 against 9.9 gives 125000 - 99000 = 26000, a
                    // positive result that places 9.9 first.
                    return (int) (value1 * 10000 - value2 * 10000);
                });
            } else if (_nDefaultSortOrder == 3) {
                Collections.sort(_objectsBoutique, (o1, o2) -> {
                    double value1 = Double.parseDouble(o1.sPrice.replace(",", ".").replace("", "0"));
                    double value2 = Double.parseDouble(o2.sPrice.replace(",", ".").replace("", "0"));
                    // Same scaling with the operands reversed, for descending price.
                    return (int) (value2 * 10000 - value1 * 10000);
                });
            } else if (_nDefaultSortOrder == 4) //by id
            {
                // Numeric comparison, so id "10" sorts after "9"; a non-numeric id throws
                // NumberFormatException, which the outer catch prints.
                Collections.sort(_objectsBoutique, (o1, o2) -> {
                    int nId1 = Integer.parseInt(o1.id);
                    int nId2 = Integer.parseInt(o2.id);
                    return nId1 - nId2;
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The list's position decides the rule: 0 is promotions, 1 new arrivals, 2 a price
        // ceiling, and every later position a category match against that list's sCategory.
        for (int i = 0; i < _listsDisplayed.size(); i++) {
            sIds.add(new ArrayList<>());
            for (int j = 0; j < _objectsBoutique.size(); j++) {
                // An object is listed when it is in a published or on-order state and either has
                // stock or out-of-stock objects are shown. Such objects with no stock also appear
                // when they are otherwise hidden but sold items are set to "Y".
                if ((_objectsBoutique.get(j).sStatus.equals("PUBLISH")
                        || _objectsBoutique.get(j).sStatus.equals("PUBLISH NEW")
                        || _objectsBoutique.get(j).sStatus.equals("ON COMMAND"))
                        && ((!_sShowObjectIfNoStock.equals("N") || _objectsBoutique.get(j).nStock != 0) ||
                        (_sShowObjectIfNoStock.equals("N") && _sShowSold.equals("Y") && _objectsBoutique.get(j).nStock == 0))) //show sold if parameter set to 'show if no stock' is no
                {
                    if (i == 0) //promotion
                    {
                        if (_objectsBoutique.get(j).sPromo.equals("Y"))
                            sIds.get(i).add(j);
                    } else if (i == 1) //new arrival
                    {
                        if (_objectsBoutique.get(j).sStatus.equals("PUBLISH NEW"))
                            sIds.get(i).add(j);
                    } else if (i == 2) //less than //Faire attention aux prix promos.
                    {
                        try {
                            if (!_objectsBoutique.get(j).sPrice.isEmpty()) {
                                // Commas become dots so "12,50" parses as 12.5.
                                double fPrice = Double.parseDouble(_objectsBoutique.get(j).sPrice.replace(",", "."));
                                // Without an active promotion the promo price equals the regular
                                // price, so only the regular price effectively counts.
                                double fPricePromo = fPrice;
                                if (!_objectsBoutique.get(j).sPricePromo.isEmpty()) {
                                    if (_objectsBoutique.get(j).sPromo.equals("Y"))
                                        fPricePromo = Double.parseDouble(_objectsBoutique.get(j).sPricePromo.replace(",", "."));
                                }
                                // An empty ceiling stays at 0.0, which admits only objects priced
                                // at zero or less.
                                double fLessThanPrice = 0.0;
                                if (!_listsDisplayed.get(i).sLessThan.isEmpty())
                                    fLessThanPrice = Double.parseDouble(_listsDisplayed.get(i).sLessThan.replace(",", "."));
                                // Example: price 12.5, promo price 9.9 with sPromo "Y", ceiling
                                // "10"; 9.9 <= 10, so the object is listed even though its regular
                                // price is higher.
                                if (fPrice <= fLessThanPrice || fPricePromo <= fLessThanPrice)
                                    sIds.get(i).add(j);
                            }
                        } catch (NumberFormatException e) {
                            // A malformed price or ceiling drops only this object; the loop
                            // continues with the next one.
                            e.printStackTrace();
                        }
                    } else //other
                    {
                        try {
                            // Both sides are semicolon-separated category lists, and an object
                            // qualifies when any category appears in both, compared exactly and
                            // case-sensitively. Example: list "Bags;Shoes" and object "Hats;Shoes"
                            // match on "Shoes".
                            String[] sFilterCategories = _listsDisplayed.get(i).sCategory.split(";");
                            String[] sObjectCategories = _objectsBoutique.get(j).sCategories.split(";");

                            boolean bFound = false;
                            for (String sCategory : sFilterCategories) {
                                for (String value : sObjectCategories) {
                                    if (value.equals(sCategory)) {
                                        bFound = true;
                                        // This break only leaves the inner loop; the bFound check
                                        // after it stops the outer one.
                                        break;
                                    }
                                }
                                if (bFound)
                                    break;
                            }
                            if (bFound)
                                sIds.get(i).add(j);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Distinct shipping names in the order they first appear in _shippingTables;
     * ShippingPriceActivity builds one section per entry.
     */
    public static ArrayList<String> getShippingNames() {
        ArrayList<String> sNames = new ArrayList<>();
        for (ShippingTable shipping : _shippingTables) {
            if (!sNames.contains(shipping.sName)) {
                sNames.add(shipping.sName);
            }
        }
        return sNames;
    }

    /**
     * Keeps the nTime of the first row for each distinct name, so index k lines up with
     * getShippingNames().get(k). Example: rows (A, time 2), (A, time 3), (B, time 5) give [2, 5].
     */
    public static ArrayList<Integer> getShippingTimes() {
        ArrayList<String> sNames = new ArrayList<>();
        ArrayList<Integer> nTimes = new ArrayList<>();
        for (ShippingTable shipping : _shippingTables) {
            if (!sNames.contains(shipping.sName)) {
                nTimes.add(shipping.nTime);
                sNames.add(shipping.sName);
            }
        }
        return nTimes;
    }
}
