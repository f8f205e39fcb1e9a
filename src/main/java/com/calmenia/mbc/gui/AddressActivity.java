/*
 * Shows the checkout screen for the cart held in Session and takes payment for it. It totals item
 * prices, works out delivery cost from per-order prices and weight tiers, offers the vouchers that
 * apply, collects a postal address or store pick-up, and starts payment through the PayPal payment
 * button. onCreate reads the cart and Session settings into fields, and updateShippingPrice turns
 * the weight held for each shipping mode into tier prices. updateView, with updateTotal and
 * updateListOfVouchers, redraws the totals whenever the delivery mode or voucher changes. After a
 * successful capture the steps run in a fixed order: sendEmail starts the confirmation mail,
 * onSendEmailDone starts saving the order, and onSetOrderDone shows the result. Both background
 * tasks are singletons that report back to this activity as their observer.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.paypal.checkout.PayPalCheckout;
import com.paypal.checkout.approve.Approval;
import com.paypal.checkout.approve.OnApprove;
import com.paypal.checkout.cancel.OnCancel;
import com.paypal.checkout.config.CheckoutConfig;
import com.paypal.checkout.config.Environment;
import com.paypal.checkout.createorder.CreateOrder;
import com.paypal.checkout.createorder.CreateOrderActions;
import com.paypal.checkout.createorder.CurrencyCode;
import com.paypal.checkout.createorder.OrderIntent;
import com.paypal.checkout.createorder.UserAction;
import com.paypal.checkout.error.ErrorInfo;
import com.paypal.checkout.error.OnError;
import com.paypal.checkout.order.Amount;
import com.paypal.checkout.order.AppContext;
import com.paypal.checkout.order.CaptureOrderResult;
import com.paypal.checkout.order.OnCaptureComplete;
import com.paypal.checkout.order.PurchaseUnit;
import com.paypal.checkout.paymentbutton.PaymentButtonContainer;
import com.paypal.checkout.shipping.OnShippingChange;
import com.paypal.checkout.shipping.ShippingChangeActions;
import com.paypal.checkout.shipping.ShippingChangeData;
import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.data.ShippingTable;
import com.calmenia.mbc.data.Voucher;
import com.calmenia.mbc.task.checkStockBeforePayment.CheckStockBeforePayment;
import com.calmenia.mbc.task.sendEmail.SendEmail;
import com.calmenia.mbc.task.setOrder.SetOrder;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;

import org.jetbrains.annotations.NotNull;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class AddressActivity extends AppCompatActivity implements View.OnClickListener, SetOrder.SetOrderObservable, SendEmail.SendEmailObservable {
    private PaymentButtonContainer payment_button_container;
    private EditText edt_first_name, edt_family_name, edt_street_address, edt_zip_code_address, edt_city_address, edt_country_address;
    private RadioButton rb_pick_up_at_store;
    private ProgressBar progressBar;
    private LinearLayout toolbar_cart, linearlayout_address, linearlayout_address_store;
    private ScrollView scrollview_address;
    private TextView tv_price, tv_shipping_price, tv_total, tv_nb_article, tv_payment_in_progress, tv_some_items_to_download, tv_voucher, tv_delivery_by_download;
    private RadioGroup rg_delivery;

    /**
     * Chosen once in onCreate from Session._sDefaultCurrency, and used both for the PayPal
     * configuration and for the amount of each order created.
     */
    private CurrencyCode currencyCode;
    /**
     * These three lists run in parallel, with index i referring to the same shipping mode in each:
     * its name, the weight still to be charged, and the price charged so far.
     */
    private ArrayList<String> shippingNames;
    /**
     * nNbItem holds the quantity of each cart order, in cart order. It is taken again from the
     * cart at capture time and then passed to SetOrder.
     */
    private ArrayList<Integer> shippingWeights, nNbItem;
    private ArrayList<Double> shippingPrices;

    /**
     * An empty string means that no voucher is chosen. Otherwise it holds the sId of the selected
     * voucher, and the matching radio button is rechecked each time the list is rebuilt.
     */
    private String sIdVoucherUsed;
    private double fDefaultPickUpAtStorePrice, fDefaultShippingPrice, fPrice, fShippingPrice, fTotal, fDiscount;
    private int nb_item;
    /**
     * bPaymentInProgress is set once a PayPal order is created. It is cleared on cancel, on error,
     * after a failed capture and after a failed save, and while it is set updateView keeps the
     * form hidden.
     */
    private boolean bHasAllDownload, bHasSomeDownload, bPaymentInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These defaults must be in place before any path reads the voucher id or the discount, so
        // they are set before the restore below.
        sIdVoucherUsed = "";
        fDiscount = 0.0;
        bPaymentInProgress = false;

        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setElevation(2);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // Any currency code not listed here falls back to EUR, so a PayPal order always carries a
        // supported currency.
        switch (Session._sDefaultCurrency) {
            case "EUR" -> currencyCode = CurrencyCode.EUR;
            case "CHF" -> currencyCode = CurrencyCode.CHF;
            case "GBP" -> currencyCode = CurrencyCode.GBP;
            case "INR" -> currencyCode = CurrencyCode.INR;
            case "USD" -> currencyCode = CurrencyCode.USD;
            default -> currencyCode = CurrencyCode.EUR;
        }

        Environment environment;
        // Only the exact value "live" selects production. Any other value, including an empty one,
        // selects the sandbox.
        if (Session._sPaypalEnvironment.equals("live")) {
            environment = Environment.LIVE;
        } else environment = Environment.SANDBOX;

        CheckoutConfig config = new CheckoutConfig(
                getApplication(),
                Session._sPaypalClientId,
                environment,
                currencyCode,
                UserAction.PAY_NOW);
        // The global checkout configuration is set here, before setupPaymentButtonContainer runs
        // at the end of onCreate and registers the button callbacks.
        PayPalCheckout.setConfig(config);

        if (Session._isDarkMode) {
            setContentView(R.layout.activity_address_dark);
        } else setContentView(R.layout.activity_address);
        setTitle(R.string.shipping);

        payment_button_container = findViewById(R.id.payment_button_container);
        progressBar = findViewById(R.id.progressBar);
        toolbar_cart = findViewById(R.id.toolbar_cart);
        scrollview_address = findViewById(R.id.scrollview_address);
        linearlayout_address = findViewById(R.id.linearlayout_address);
        linearlayout_address_store = findViewById(R.id.linearlayout_address_store);
        rb_pick_up_at_store = findViewById(R.id.rb_pick_up_at_store);
        RadioButton rb_shipping_to_address = findViewById(R.id.rb_shipping_to_address);
        TextView tv_detail_shipping_mode = findViewById(R.id.tv_detail_shipping_mode);
        edt_first_name = findViewById(R.id.edt_first_name);
        edt_family_name = findViewById(R.id.edt_family_name);
        edt_street_address = findViewById(R.id.edt_street_address);
        edt_zip_code_address = findViewById(R.id.edt_zip_code_address);
        edt_city_address = findViewById(R.id.edt_city_address);
        edt_country_address = findViewById(R.id.edt_country_address);
        TextView tv_name_store = findViewById(R.id.tv_name_store);
        TextView tv_address_store = findViewById(R.id.tv_address_store);
        TextView tv_title_google_maps = findViewById(R.id.tv_title_google_maps);
        tv_payment_in_progress = findViewById(R.id.tv_payment_in_progress);
        tv_some_items_to_download = findViewById(R.id.tv_some_items_to_download);
        tv_voucher = findViewById(R.id.tv_voucher);
        rg_delivery = findViewById(R.id.rg_delivery);
        tv_delivery_by_download = findViewById(R.id.tv_delivery_by_download);
        rb_pick_up_at_store.setOnClickListener(this);
        rb_shipping_to_address.setOnClickListener(this);
        tv_title_google_maps.setOnClickListener(this);
        tv_name_store.setOnClickListener(this);
        tv_address_store.setOnClickListener(this);

        ConstraintLayout layout = findViewById(R.id.constraint_layout_main);
        UtilsApp.updateBackground(layout);

        edt_first_name.setText(Session._account.sFirstName);
        edt_family_name.setText(Session._account.sFamilyName);
        edt_street_address.setText(Session._account.sStreetAddress);
        edt_zip_code_address.setText(Session._account.sZipCodeAddress);
        edt_city_address.setText(Session._account.sCityAddress);
        edt_country_address.setText(Session._account.sCountryAddress);

        tv_total = findViewById(R.id.tv_total);
        tv_price = findViewById(R.id.tv_price);
        tv_shipping_price = findViewById(R.id.tv_shipping_price);
        tv_nb_article = findViewById(R.id.tv_nb_article);

        tv_name_store.setText(Session._sStoreName);
        tv_address_store.setText(Session._sStoreAddress);

        // The saved values are restored here, but the cart loops just below then recompute
        // nb_item, fPrice, both default prices and both download flags from Session._cart.
        if (savedInstanceState != null) {
            fDefaultPickUpAtStorePrice = savedInstanceState.getDouble("fDefaultPickUpAtStorePrice");
            fDefaultShippingPrice = savedInstanceState.getDouble("fDefaultShippingPrice");
            fPrice = savedInstanceState.getDouble("fPrice");
            nb_item = savedInstanceState.getInt("nb_item");
            sIdVoucherUsed = savedInstanceState.getString("sIdVoucherUsed");
            bHasAllDownload = savedInstanceState.getBoolean("bHasAllDownload");
            bHasSomeDownload = savedInstanceState.getBoolean("bHasSomeDownload");
            bPaymentInProgress = savedInstanceState.getBoolean("bPaymentInProgress");
        }

        nb_item = 0;
        fPrice = 0;
        nNbItem = new ArrayList<>();
        for (Order order : Session._cart) {
            // sPrice is summed exactly as stored and is not multiplied by nNbItem. The weight
            // further down, by contrast, is multiplied by the quantity.
            fPrice += Double.parseDouble(order.sPrice);
            nNbItem.add(order.nNbItem);
            nb_item += order.nNbItem;
        }

        try {
            // The pick-up price is parsed from its string form. If it cannot be parsed, pick-up
            // costs 0.
            fDefaultPickUpAtStorePrice = Double.parseDouble(String.valueOf(Session._fPickUpPrice));
        } catch (NumberFormatException nfe) {
            fDefaultPickUpAtStorePrice = 0;
        }

        // This starts as the sum of the fixed shipping prices set on each order.
        // updateShippingPrice later adds the tier prices for weight-based shipping on top.
        fDefaultShippingPrice = 0;
        for (Order order : Session._cart) {
            fDefaultShippingPrice += Double.parseDouble(order.sShippingPrice);
        }

        shippingNames = Session.getShippingNames();
        shippingWeights = new ArrayList<>();
        shippingPrices = new ArrayList<>();
        ArrayList<Integer> shippingTimes = Session.getShippingTimes();
        // Every shipping mode starts with zero weight and a zero price, so the index of a mode in
        // shippingNames can be used directly in the other two lists.
        for (int i = 0; i < shippingNames.size(); i++) {
            shippingWeights.add(0);
            shippingPrices.add(0.0);
        }

        for (Order order : Session._cart) {
            // Only orders with no fixed shipping price and a nonzero weight are charged by tier.
            // An order whose sShippingMode is not in shippingNames gets index -1 and is skipped.
            if (Double.parseDouble(order.sShippingPrice) == 0.0 && Integer.parseInt(order.sWeight) != 0) {
                int nIndex = shippingNames.indexOf(order.sShippingMode);
                if (nIndex != -1) {
                    int nWeight = shippingWeights.get(nIndex) + Integer.parseInt(order.sWeight) * order.nNbItem;
                    shippingWeights.set(nIndex, nWeight);
                }
            }
        }
        // This must run after the weights are filled in. It adds the tier prices to shippingPrices
        // and to fDefaultShippingPrice, which the labels below rely on.
        updateShippingPrice();

        String sDetailShippingMode = "";
        // When no minimum is configured this large value is used, so in practice only very large
        // carts ever qualify for free shipping.
        double fThreshold = 1000000000;
        if (!Session._sMinPriceForFreeShipping.isEmpty()) {
            fThreshold = Double.parseDouble(Session._sMinPriceForFreeShipping);
        }

        // Pick-up is preselected only when it is the sole delivery mode offered. If both modes are
        // possible, shipping to the address starts checked. If neither is possible, neither button
        // is checked and updateTotal then uses the shipping price.
        rb_pick_up_at_store.setChecked(Session._sPickUpAtStorePossible.equals("Y") && (!Session._sShippingPossible.equals("Y")));
        rb_shipping_to_address.setChecked(Session._sShippingPossible.equals("Y"));

        if (Session._sPickUpAtStorePossible.equals("Y")) {
            rb_pick_up_at_store.setEnabled(true);

            // A cart that is strictly above the threshold gets free pick-up. A cart that exactly
            // equals the threshold still pays.
            if (fPrice > fThreshold) {
                fDefaultPickUpAtStorePrice = 0;
            }

            String sPriceDefaultPickUpAtStorePrice = UtilsApp.formatPrice(Double.toString(fDefaultPickUpAtStorePrice), Session._sDefaultCurrency);
            if (fDefaultPickUpAtStorePrice > 0) {
                rb_pick_up_at_store.setText(getString(R.string.pick_up_at_store, sPriceDefaultPickUpAtStorePrice));
            } else
                rb_pick_up_at_store.setText(getString(R.string.pick_up_at_store_free));
        } else {
            rb_pick_up_at_store.setEnabled(false);
            rb_pick_up_at_store.setText(getString(R.string.pick_up_at_store_not_available));
        }

        if (Session._sShippingPossible.equals("Y")) {
            rb_shipping_to_address.setEnabled(true);

            // A zero shipping cost is shown as free shipping, with no breakdown.
            if (fDefaultShippingPrice > 0) {
                // At or below the threshold each shipping mode that carries a price is listed with
                // that price and its delivery time.
                if (fPrice <= fThreshold) {
                    String sPriceDefaultShippingPrice = UtilsApp.formatPrice(Double.toString(fDefaultShippingPrice), Session._sDefaultCurrency);
                    rb_shipping_to_address.setText(getString(R.string.shipping_to_address, sPriceDefaultShippingPrice));
                    double fSumShippingPrice = 0;
                    for (int i = 0; i < shippingNames.size(); i++) {
                        fSumShippingPrice += shippingPrices.get(i);
                        if (shippingPrices.get(i) > 0) {
                            // Before the next mode is appended, the text built so far is wrapped
                            // in the data_command_txt_single format.
                            if (!sDetailShippingMode.isEmpty())
                                sDetailShippingMode = getString(R.string.data_command_txt_single, sDetailShippingMode);
                            // The shipping time is divided by 24 to get whole days, so 72 gives 3
                            // and 30 gives 1. That count selects the plural form.
                            String days = Session._context.getResources().getQuantityString(R.plurals.nb_days, shippingTimes.get(i) / 24, shippingTimes.get(i) / 24);
                            sDetailShippingMode += getString(R.string.shipping_details_price, shippingNames.get(i), UtilsApp.formatPrice(shippingPrices.get(i), Session._sDefaultCurrency), days);
                        }
                    }

                    // The difference between the two amounts is the sum of the fixed per-order
                    // shipping prices. For example, a fixed 4.00 plus a tier price of 5.00 gives a
                    // default of 9.00 and a sum of 5.00, so "other" is shown as 4.00.
                    if (fSumShippingPrice != fDefaultShippingPrice) {
                        if (!sDetailShippingMode.isEmpty())
                            sDetailShippingMode = getString(R.string.data_command_txt_single, sDetailShippingMode);
                        sDetailShippingMode += getString(R.string.other_shipping_details_price, UtilsApp.formatPrice((fDefaultShippingPrice - fSumShippingPrice), Session._sDefaultCurrency));

                    }
                    tv_detail_shipping_mode.setText(sDetailShippingMode);
                } else {
                    // Above the threshold the same modes and delivery times are listed, but
                    // without prices, and shipping then becomes free.
                    double fSumShippingPrice = 0;
                    for (int i = 0; i < shippingNames.size(); i++) {
                        fSumShippingPrice += shippingPrices.get(i);
                        if (shippingPrices.get(i) > 0) {
                            if (!sDetailShippingMode.isEmpty())
                                sDetailShippingMode = getString(R.string.data_command_txt_single, sDetailShippingMode);
                            String days = Session._context.getResources().getQuantityString(R.plurals.nb_days, shippingTimes.get(i) / 24, shippingTimes.get(i) / 24);
                            sDetailShippingMode += getString(R.string.shipping_details_no_price, shippingNames.get(i), days);
                        }
                    }

                    if (fSumShippingPrice != fDefaultShippingPrice) {
                        if (!sDetailShippingMode.isEmpty())
                            sDetailShippingMode = getString(R.string.data_command_txt_single, sDetailShippingMode);
                        sDetailShippingMode += getString(R.string.other_shipping_details_no_price);

                    }
                    tv_detail_shipping_mode.setText(sDetailShippingMode);
                    // The price is cleared only after the breakdown is built, because the
                    // comparison above still needs the original sum.
                    fDefaultShippingPrice = 0;
                    rb_shipping_to_address.setText(getString(R.string.shipping_by_post_free));
                }
            } else rb_shipping_to_address.setText(getString(R.string.shipping_by_post_free));
        } else {
            rb_shipping_to_address.setEnabled(false);
            rb_shipping_to_address.setText(getString(R.string.shipping_by_post_not_available));
        }
        LinearLayout ll_line_shipping_mode = findViewById(R.id.linearlayout_detail_shipping_mode);
        // The detail row is hidden whenever no breakdown text was produced, for example when
        // shipping is free or not possible.
        if (tv_detail_shipping_mode.getText().toString().isEmpty()) {
            ll_line_shipping_mode.setVisibility(View.GONE);
        } else ll_line_shipping_mode.setVisibility(View.VISIBLE);

        // Payment setup still goes ahead when the PayPal settings are empty; only a notice is
        // shown.
        if (Session._sPaypalClientId.isEmpty() || Session._sPaypalEnvironment.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_payment_available), Toast.LENGTH_LONG).show();
        }

        linearlayout_address.clearFocus();
        scrollview_address.clearFocus();

        // bHasSomeDownload is true when at least one order has a download link.
        bHasSomeDownload = false;
        for (Order order : Session._cart) {
            if (!order.sDownloadLink.isEmpty()) {
                bHasSomeDownload = true;
                break;
            }
        }

        // bHasAllDownload is true only when every order has a download link, and it is also true
        // for an empty cart because the loop never clears it. In that case the delivery choice and
        // both address blocks are hidden.
        bHasAllDownload = true;
        for (Order order : Session._cart) {
            if (order.sDownloadLink.isEmpty()) {
                bHasAllDownload = false;
                break;
            }
        }
        if (bHasAllDownload) {
            tv_delivery_by_download.setVisibility(View.VISIBLE);
            tv_some_items_to_download.setVisibility(View.GONE);
            rg_delivery.setVisibility(View.GONE);
            linearlayout_address_store.setVisibility(View.GONE);
            linearlayout_address.setVisibility(View.GONE);
        }

        // The button is set up before updateView, so its callbacks exist by the time the form is
        // shown.
        setupPaymentButtonContainer();
        updateView();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onResume() {
        // A payment's mail or order save still running reports here, e.g. after a rotation
        if (SendEmail.getInstance().isInProgress())
            SendEmail.getInstance().setObserver(this);
        if (SetOrder.getInstance().isInProgress())
            SetOrder.getInstance().setObserver(this);
        updateView();
        super.onResume();
    }

    private void updateView() {
        // The conditions are checked in priority order: a payment in progress first, then the
        // stock check, the mail and the order save. Any of them hides the form and the cart
        // toolbar behind the progress bar, and only the payment state also shows the payment
        // message.
        if (bPaymentInProgress) {
            progressBar.setVisibility(View.VISIBLE);
            tv_payment_in_progress.setVisibility(View.VISIBLE);
            scrollview_address.setVisibility(View.GONE);
            toolbar_cart.setVisibility(View.GONE);
        } else if (CheckStockBeforePayment.getInstance().isInProgress()) {
            progressBar.setVisibility(View.VISIBLE);
            tv_payment_in_progress.setVisibility(View.GONE);
            scrollview_address.setVisibility(View.GONE);
            toolbar_cart.setVisibility(View.GONE);
        } else if (SendEmail.getInstance().isInProgress()) {
            progressBar.setVisibility(View.VISIBLE);
            tv_payment_in_progress.setVisibility(View.GONE);
            scrollview_address.setVisibility(View.GONE);
            toolbar_cart.setVisibility(View.GONE);
        } else if (SetOrder.getInstance().isInProgress()) {
            progressBar.setVisibility(View.VISIBLE);
            tv_payment_in_progress.setVisibility(View.GONE);
            scrollview_address.setVisibility(View.GONE);
            toolbar_cart.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            tv_payment_in_progress.setVisibility(View.GONE);
            toolbar_cart.setVisibility(View.VISIBLE);
            tv_some_items_to_download.setVisibility(View.VISIBLE);
            rg_delivery.setVisibility(View.VISIBLE);
            linearlayout_address_store.setVisibility(View.VISIBLE);
            linearlayout_address.setVisibility(View.VISIBLE);
        }

        // These download rules run after the branches above and override whatever visibility those
        // branches set for the download hint.
        if (bHasSomeDownload) {
            tv_some_items_to_download.setVisibility(View.VISIBLE);
        } else tv_some_items_to_download.setVisibility(View.GONE);

        // A cart made only of downloads always ends with the delivery choice and both address
        // blocks hidden, even though the idle branch showed them.
        if (bHasAllDownload) {
            tv_delivery_by_download.setVisibility(View.VISIBLE);
            tv_some_items_to_download.setVisibility(View.GONE);
            rg_delivery.setVisibility(View.GONE);
            linearlayout_address_store.setVisibility(View.GONE);
            linearlayout_address.setVisibility(View.GONE);
        }

        // The total is recomputed from the current delivery radio button and the current fDiscount
        // before the amounts are formatted below.
        updateTotal();

        updateListOfVouchers();

        // With physical items in the cart, exactly one of the two address blocks is visible: the
        // store block for pick-up, or the postal block otherwise.
        if (!bHasAllDownload) {
            if (rb_pick_up_at_store.isChecked()) {
                linearlayout_address.setVisibility(View.GONE);
                linearlayout_address_store.setVisibility(View.VISIBLE);
            } else {
                linearlayout_address.setVisibility(View.VISIBLE);
                linearlayout_address_store.setVisibility(View.GONE);
            }
        }

        String sFormatVoucher = UtilsApp.formatPrice(Double.toString(fDiscount), Session._sDefaultCurrency);
        String sFormatPrice = UtilsApp.formatPrice(Double.toString(fPrice), Session._sDefaultCurrency);
        String sFormatShippingPrice = UtilsApp.formatPrice(Double.toString(fShippingPrice), Session._sDefaultCurrency);
        String sFormatTotal = UtilsApp.formatPrice(Double.toString(fTotal), Session._sDefaultCurrency);

        tv_price.setText(getString(R.string.total_item_price, sFormatPrice));
        tv_shipping_price.setText(getString(R.string.total_shipping_price, sFormatShippingPrice));
        tv_voucher.setText(getString(R.string.total_voucher, sFormatVoucher));
        tv_total.setText(getString(R.string.total_price, sFormatTotal));
        // The voucher line is shown only when a discount is actually applied.
        if (fDiscount == 0) {
            tv_voucher.setVisibility(View.GONE);
        } else tv_voucher.setVisibility(View.VISIBLE);

        // nb_item is the total quantity across all orders, and it selects the plural form of the
        // article count.
        tv_nb_article.setText(getResources().getQuantityString(R.plurals.nb_article, nb_item, nb_item));
    }

    private void updateTotal() {
        // The calculation is the sum of order prices, minus the discount, plus the shipping cost
        // of the chosen mode. For example, items at 20 and 15, a discount of 5 and a pick-up price
        // of 3 give 33.
        fTotal = -fDiscount;
        for (Order order : Session._cart) {
            fTotal += Double.parseDouble(order.sPrice);
        }
        if (rb_pick_up_at_store.isChecked()) {
            fShippingPrice = fDefaultPickUpAtStorePrice;
        } else {
            fShippingPrice = fDefaultShippingPrice;
        }
        // Shipping is never charged when every item is a download, whichever radio button is
        // checked.
        if (bHasAllDownload) {
            fShippingPrice = 0;
        }
        fTotal += fShippingPrice;
    }

    private void updateListOfVouchers() {
        // The voucher block is shown only if at least one voucher gives a nonzero discount on the
        // current cart.
        boolean isVoucherAvailable = checkIfVoucherAvailable();

        LinearLayout linearlayout_vouchers = findViewById(R.id.linearlayout_vouchers);
        if (!isVoucherAvailable) {
            linearlayout_vouchers.setVisibility(View.GONE);
        } else {
            linearlayout_vouchers.setVisibility(View.VISIBLE);
            RadioGroup rg_vouchers = findViewById(R.id.rb_vouchers);
            // The group is rebuilt from scratch on every updateView, so the buttons are never
            // duplicated and always match the current cart.
            rg_vouchers.removeAllViews();

            // The first choice lets the user clear the selection. Selecting it resets the voucher
            // id and the discount, then redraws the view.
            RadioButton rb_no_voucher = new RadioButton(this);
            rb_no_voucher.setText(R.string.request_no_voucher_usage);
            rb_no_voucher.setOnClickListener(view -> {
                sIdVoucherUsed = "";
                fDiscount = 0;

                updateView();
            });
            rg_vouchers.addView(rb_no_voucher);
            // When no voucher is chosen, the discount is reset to 0 so that an earlier value
            // cannot remain.
            if (sIdVoucherUsed.equals("")) {
                rb_no_voucher.setChecked(true);
                fDiscount = 0;
            }

            // Each voucher is offered only if getDiscount gives a nonzero value for the current
            // cart. Its click handler captures the discount computed at this moment.
            for (Voucher voucher : Session._vouchers) {
                double discount = getDiscount(voucher);
                if (discount != 0) {
                    StringBuilder sDescription = new StringBuilder();
                    // The voucher date is reformatted from yyyy-MM-dd into dd MMM yyyy for
                    // display.
                    String sFormatDate = UtilsDate.timeStampConverter(voucher.sDate, "yyyy-MM-dd", "dd MMM yyyy");
                    if (voucher.sType.equals("AMOUNT")) {
                        sDescription.append(getString(R.string.voucher_description, UtilsApp.formatPrice(voucher.sValue, Session._sDefaultCurrency), sFormatDate));
                    } else if (voucher.sType.equals("PERCENTAGE")) {
                        // A decimal comma is accepted by replacing it with a point before parsing,
                        // the same way getDiscount does.
                        double fPercentage = Double.parseDouble(voucher.sValue.replace(",", "."));
                        sDescription.append(getString(R.string.voucher_description_percent, fPercentage, getString(R.string.voucher_percent), sFormatDate));
                    }

                    RadioButton rb_voucher = new RadioButton(this);
                    // The last two characters of the built description are dropped before it is
                    // used as the button label.
                    rb_voucher.setText(sDescription.substring(0, sDescription.length() - 2));
                    rb_voucher.setOnClickListener(view -> {
                        sIdVoucherUsed = voucher.sId;
                        fDiscount = discount;
                        updateView();
                    });
                    rg_vouchers.addView(rb_voucher);
                    // This rechecks the previously chosen voucher and refreshes its discount
                    // against the current cart total.
                    if (sIdVoucherUsed.equals(voucher.sId)) {
                        rb_voucher.setChecked(true);
                        fDiscount = discount;
                    }
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_title_google_maps || id == R.id.tv_name_store || id == R.id.tv_address_store) {
            try {
                // The store address is passed as a geo search query, encoded so that spaces and
                // commas are valid in the URI.
                Uri geolocation = Uri.parse("geo:0,0?q=" + Uri.encode(Session._sStoreAddress));
                Intent intent = new Intent(Intent.ACTION_VIEW, geolocation);
                // The intent is limited to the Google Maps app. If Maps is not installed,
                // startActivity throws ActivityNotFoundException and the click does nothing.
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.rb_pick_up_at_store) {
            // Changing the delivery mode re-registers the payment callbacks and refreshes fTotal,
            // so the next PayPal order uses the new shipping cost.
            setupPaymentButtonContainer();

            updateView();
        } else if (id == R.id.rb_shipping_to_address) {
            setupPaymentButtonContainer();

            updateView();
        }
    }

    private void updateShippingPrice() {
        // This method calls itself again after every allocation. It stops once a full pass charges
        // nothing, meaning each weight is zero or below.
        boolean bWeightAllocated = false;

        // Weight above a tier's maximum is charged at the next tier of the same shipping mode, then re-evaluated
        for (int i = 0; i < shippingWeights.size(); i++) {
            if (shippingWeights.get(i) > 0) {
                String sShippingName = shippingNames.get(i);

                // Rows are scanned backwards in adjacent pairs. This requires the rows of one
                // shipping mode to sit next to each other, in ascending order of nWeightMax.
                for (int ii = Session._shippingTables.size() - 2; ii >= 0; ii--) {
                    ShippingTable shippingWeightTable = Session._shippingTables.get(ii);
                    ShippingTable shippingWeightTable2 = Session._shippingTables.get(ii + 1);
                    // If the weight is above the maximum of the lower row, the price of the next
                    // row is charged and that row's maximum is taken off the weight. With tiers of
                    // 500/2.00, 1000/3.00 and 2000/5.00, a weight of 2600 is charged 5.00 and
                    // leaves 600.
                    if (shippingWeightTable.sName.equals(sShippingName) && shippingWeightTable2.sName.equals(sShippingName) && shippingWeights.get(i) > shippingWeightTable.nWeightMax && shippingWeights.get(i) > 0) {
                        // The remaining weight can go negative. Any value at or below zero counts
                        // as fully charged, because every check requires a weight above 0.
                        int nRemainingWeight = shippingWeights.get(i) - shippingWeightTable2.nWeightMax;
                        shippingWeights.set(i, nRemainingWeight);
                        double fFormattedPrice = Double.parseDouble(String.valueOf(shippingWeightTable2.fPrice));
                        shippingPrices.set(i, shippingPrices.get(i) + fFormattedPrice);
                        fDefaultShippingPrice += fFormattedPrice;
                        bWeightAllocated = true;
                        break;
                    }
                }
            }
        }

        // Continuing the example, the 600 left over is above 500, so the next pass charges 3.00
        // and leaves -400. A following pass finds nothing to charge, so the total is 8.00.
        if (bWeightAllocated) {
            updateShippingPrice();
        } else {
            // Remaining weight fits in a tier: charge the first matching one
            for (int i = 0; i < shippingWeights.size(); i++) {
                if (shippingWeights.get(i) > 0) {
                    String sShippingName = shippingNames.get(i);
                    // Rows are scanned from the first one, so the cheapest adjacent row whose
                    // maximum covers the weight is used. A weight of 300 is charged 2.00 and
                    // becomes -200.
                    for (int ii = 0; ii < Session._shippingTables.size(); ii++) {
                        ShippingTable shippingWeightTable = Session._shippingTables.get(ii);
                        if (shippingWeightTable.sName.equals(sShippingName) && shippingWeights.get(i) <= shippingWeightTable.nWeightMax && shippingWeights.get(i) > 0) {
                            int nRemainingWeight = shippingWeights.get(i) - shippingWeightTable.nWeightMax;
                            shippingWeights.set(i, nRemainingWeight);
                            double fFormattedPrice = Double.parseDouble(String.valueOf(shippingWeightTable.fPrice));
                            shippingPrices.set(i, shippingPrices.get(i) + fFormattedPrice);
                            fDefaultShippingPrice += Double.parseDouble(String.valueOf(shippingWeightTable.fPrice));
                            bWeightAllocated = true;
                            break;
                        }
                    }
                }
            }
            if (bWeightAllocated) {
                updateShippingPrice();
            }
        }
    }

    private boolean checkIfVoucherAvailable() {
        // This returns true as soon as one voucher gives a discount on the current cart, and false
        // for an empty voucher list.
        if (Session._vouchers.size() > 0) {
            for (Voucher voucher : Session._vouchers) {
                double fVoucherValue = getDiscount(voucher);
                if (fVoucherValue != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The discount is recomputed from the cart each time it is needed, so the value follows any
     * change to the cart.
     */
    private double getDiscount(Voucher voucher) {
        Calendar cal = Calendar.getInstance();
        Calendar yesterday = UtilsDate.getYesterday();

        // The voucher is checked against item prices only, without shipping or any other voucher.
        double fTotalPrice = 0;
        for (Order order : Session._cart) {
            fTotalPrice += Double.parseDouble(order.sPrice);
        }

        double fVoucherValue = 0;
        try {
            if (voucher.sType.equals("AMOUNT")) {
                fVoucherValue = Double.parseDouble(voucher.sValue.replace(",", "."));
            } else if (voucher.sType.equals("PERCENTAGE")) {
                // A percentage is applied to the item total and rounded to 2 places. For example,
                // "10,5" on a cart of 40.00 gives 4.20.
                fVoucherValue = UtilsApp.round(Double.parseDouble(voucher.sValue.replace(",", ".")) * fTotalPrice / 100, 2);
            }

            // cal starts as the current time and is replaced by the voucher date. If parsing hits
            // a null it stays at now, which is still after yesterday.
            UtilsDate.setCalendarFromString(cal, voucher.sDate);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // A voucher counts only if its value is nonzero, strictly below the item total, and dated
        // after yesterday. For example, an AMOUNT of 50 on a cart of 40.00 returns 0.
        if (!((fVoucherValue != 0) && (fVoucherValue < fTotalPrice) && (yesterday.before(cal)))) {
            fVoucherValue = 0;
        }

        return fVoucherValue;
    }

    private void sendEmail() {
        // fTotal is refreshed here so that the amount in the mail matches the current delivery
        // mode and discount.
        updateTotal();

        // The mail is built as text with newlines, which are turned into <BR> just before sending.
        StringBuilder sbContent = new StringBuilder(getString(R.string.hello, Session._account.sFirstName + " " + Session._account.sFamilyName));
        String sTotal = UtilsApp.formatPrice(fTotal, Session._sDefaultCurrency);
        // The opening message depends on the cart: all downloads, some downloads with pick-up or
        // with shipping, pick-up only, or shipping only.
        if (bHasAllDownload) {
            sbContent.append(getString(R.string.payment_done_download_links, sTotal));
        } else if (bHasSomeDownload) {
            if (rb_pick_up_at_store.isChecked()) {
                sbContent.append(getString(R.string.payment_done_at_store_download_links, sTotal));
            } else sbContent.append(getString(R.string.payment_done_and_download_links, sTotal));
        } else if (rb_pick_up_at_store.isChecked()) {
            sbContent.append(getString(R.string.payment_done_at_store, sTotal));
        } else sbContent.append(getString(R.string.payment_done, sTotal));

        sbContent.append(getString(R.string.email_content, ""));
        for (Order order : Session._cart) {
            // The first line of each description is set in bold. A description with no newline is
            // bolded in full.
            int nIndex = order.sDescription.indexOf("\n");

            if (nIndex == -1) {
                nIndex = order.sDescription.length();
            }
            String sDescriptionWithTitle = "<B>" + order.sDescription.substring(0, nIndex) + "</B>" + order.sDescription.substring(nIndex);
            if (!order.sDownloadLink.isEmpty()) {
                sbContent.append(getString(R.string.email_content_single, sDescriptionWithTitle));
                try {
                    // The download link goes into the file query parameter, URL-encoded as UTF-8.
                    // If encoding fails, that link is left out of the mail.
                    sbContent.append(getString(R.string.download_link_in_email, getString(R.string.http_download) + "?file=" + URLEncoder.encode(order.sDownloadLink, "UTF-8")));
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

                sbContent.append(getString(R.string.email_content, getString(R.string.nb_item_no_end_line, order.nNbItem)));
                if (bHasAllDownload) {
                    // For an all-download cart, every order gets today as both its expedition date
                    // and its end date before SetOrder saves them.
                    order.sDateExpedition = UtilsDate.getCurrentDate("yyyy-MM-dd");
                    order.sDateEnd = UtilsDate.getCurrentDate("yyyy-MM-dd");
                }
            } else {
                if (order.sGift.equals("Y")) {
                    sbContent.append(getString(R.string.email_content_single, sDescriptionWithTitle));
                    sbContent.append(getString(R.string.email_content_single, getString(R.string.nb_item_no_end_line, order.nNbItem)));
                    sbContent.append(getString(R.string.email_content, getString(R.string.with_gift_included)));
                } else {
                    sbContent.append(getString(R.string.email_content_single, sDescriptionWithTitle));
                    sbContent.append(getString(R.string.email_content, getString(R.string.nb_item_no_end_line, order.nNbItem)));
                }
            }
        }

        sbContent.append(getString(R.string.email_paypal_ref, Session._sPaypalRef))
                .append(getString(R.string.email_signature, getString(R.string.app_name)));

        // Session._sPaypalRef must already hold the capture id, because it is written into the
        // mail body here.
        SendEmail.getInstance().startTask(Session._account.sEmail, getString(R.string.confirm_payment, getString(R.string.app_name)), sbContent.toString().replace("\n", "<BR>"));
        // The observer is set right after the task starts. onSendEmailDone then continues the
        // chain.
        SendEmail.getInstance().setObserver(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // These keys must match the ones read back in onCreate.
        saveInstanceState.putString("sIdVoucherUsed", sIdVoucherUsed);
        saveInstanceState.putDouble("fDefaultPickUpAtStorePrice", fDefaultPickUpAtStorePrice);
        saveInstanceState.putDouble("fDefaultShippingPrice", fDefaultShippingPrice);
        saveInstanceState.putDouble("fPrice", fPrice);
        saveInstanceState.putInt("nb_item", nb_item);
        saveInstanceState.putBoolean("bHasAllDownload", bHasAllDownload);
        saveInstanceState.putBoolean("bHasSomeDownload", bHasSomeDownload);
        saveInstanceState.putBoolean("bPaymentInProgress", bPaymentInProgress);
    }

    @Override
    public void onSetOrderDone(boolean isSetOrderSucceed) {
        // On success a dialog that cannot be dismissed is shown, and its only button closes the
        // activity.
        if (isSetOrderSucceed) {
            AlertDialog.Builder alertDialogPaymentDone = new AlertDialog.Builder(AddressActivity.this);
            alertDialogPaymentDone.setIcon(R.mipmap.ic_logo);
            alertDialogPaymentDone.setTitle(R.string.app_name);
            String sTotal = UtilsApp.formatPrice(fTotal, Session._sDefaultCurrency);
            if (rb_pick_up_at_store.isChecked()) {
                if (bHasSomeDownload) {
                    alertDialogPaymentDone.setMessage(getString(R.string.payment_done_at_store_and_download, sTotal));
                } else {
                    alertDialogPaymentDone.setMessage(getString(R.string.payment_done_at_store, sTotal));
                }
            } else {
                if (bHasSomeDownload) {
                    alertDialogPaymentDone.setMessage(getString(R.string.payment_done_and_download, sTotal));
                } else alertDialogPaymentDone.setMessage(getString(R.string.payment_done, sTotal));
            }
            // An all-download cart overrides whichever message was chosen above.
            if (bHasAllDownload) {
                alertDialogPaymentDone.setMessage(getString(R.string.payment_done_all_download, sTotal));
            }

            alertDialogPaymentDone.setPositiveButton(R.string.material_calendar_positive_button,
                    (dialog, which) -> finish());
            AlertDialog dialogPaymentDone = alertDialogPaymentDone.create();
            // Turning off back and outside-touch cancellation means that only the positive button
            // can close it.
            dialogPaymentDone.setCancelable(false);
            dialogPaymentDone.setCanceledOnTouchOutside(false);
            dialogPaymentDone.show();
        } else {
            // The PayPal reference is shown so the user can follow up on a payment that was
            // captured but not saved. The form is then shown again.
            Toast.makeText(this, getString(R.string.set_order_failed, Session._sPaypalRef), Toast.LENGTH_LONG).show();
            bPaymentInProgress = false;
            scrollview_address.setVisibility(View.VISIBLE);
            updateView();
        }
    }

    @Override
    public void onSendEmailDone(boolean isSendEmailSucceed) {
        // The payment is captured: the order is saved even when the confirmation mail failed.
        fShippingPrice = fDefaultShippingPrice;
        // This repeats the shipping choice made by updateTotal. The pick-up flag tells SetOrder
        // which delivery mode was used.
        boolean bPickUpAtStore = false;
        if (rb_pick_up_at_store.isChecked()) {
            fShippingPrice = fDefaultPickUpAtStorePrice;
            bPickUpAtStore = true;
        }

        // nNbItem is the quantity list taken at capture time, and fDiscount is the discount of the
        // voucher chosen at that moment.
        SetOrder.getInstance().startTask(Session._cart, Session._sPaypalRef, nNbItem, sIdVoucherUsed, fDiscount, fShippingPrice, bPickUpAtStore);
        SetOrder.getInstance().setObserver(this);
        updateView();
    }

    private void setupPaymentButtonContainer() {
        // Calling setup again replaces the callbacks. They read fields such as fTotal when they
        // run, not when they are registered.
        payment_button_container.setup(
                new CreateOrder() {
                    @Override
                    public void create(@NotNull CreateOrderActions createOrderActions) {
                        // Rounding to 2 places keeps the amount string, for example "33.0" or
                        // "12.35", within the precision of the currency.
                        fTotal = UtilsApp.round(fTotal, 2);

                        ArrayList<PurchaseUnit> purchaseUnits = new ArrayList<>();
                        purchaseUnits.add(
                                new PurchaseUnit.Builder()
                                        .amount(
                                                new Amount.Builder()
                                                        .currencyCode(currencyCode)
                                                        .value(String.valueOf(fTotal))
                                                        .build()
                                        )
                                        .build()
                        );

                        // CAPTURE with PAY_NOW means that approval is followed directly by the
                        // capture in onApprove.
                        com.paypal.checkout.order.Order order = new com.paypal.checkout.order.Order(
                                OrderIntent.CAPTURE,
                                new AppContext.Builder()
                                        .userAction(UserAction.PAY_NOW)
                                        .build(),
                                purchaseUnits,
                                null
                        );

                        // The form is hidden and the flag is set before the order is sent, so a
                        // rotation during checkout keeps the progress view through updateView.
                        progressBar.setVisibility(View.VISIBLE);
                        tv_payment_in_progress.setVisibility(View.VISIBLE);
                        scrollview_address.setVisibility(View.GONE);
                        toolbar_cart.setVisibility(View.GONE);
                        bPaymentInProgress = true;

                        // The order is created with no listener for the created event.
                        createOrderActions.create(order, (CreateOrderActions.OnOrderCreated) null);
                    }
                },
                new OnApprove() {
                    @Override
                    public void onApprove(@NotNull Approval approval) {
                        approval.getOrderActions().capture(new OnCaptureComplete() {
                            @Override
                            public void onCaptureComplete(@NotNull CaptureOrderResult result) {
                                // Any result other than Success ends the payment, clears the
                                // reference and brings the form back.
                                if (!(result instanceof CaptureOrderResult.Success)) {
                                    bPaymentInProgress = false;
                                    Session._sPaypalRef = "";
                                    scrollview_address.setVisibility(View.VISIBLE);
                                    updateView();
                                    return;
                                }
                                // Every order receives the address currently in the form,
                                // including when pick-up is checked.
                                for (Order order : Session._cart) {
                                    order.sFirstName = edt_first_name.getText().toString();
                                    order.sFamilyName = edt_family_name.getText().toString();
                                    order.sStreetAddress = edt_street_address.getText().toString();
                                    order.sZipCodeAddress = edt_zip_code_address.getText().toString();
                                    order.sCityAddress = edt_city_address.getText().toString();
                                    order.sCountryAddress = edt_country_address.getText().toString();
                                }
                                // The quantities are read again here, so that SetOrder gets the
                                // cart as it was at the moment of payment.
                                nNbItem = new ArrayList<>();
                                for (Order order : Session._cart) {
                                    nNbItem.add(order.nNbItem);
                                }

                                // The capture id is read from the result's string form
                                String sResult = result.toString();
                                // The offset 21 is the length of the marker
                                // "captures=[Capture(id=", so the substring starts at the id. The
                                // id then ends just before ", status".
                                String sResultId = sResult.substring(sResult.indexOf("captures=[Capture(id=") + 21);
                                Session._sPaypalRef = sResultId.substring(0, sResultId.indexOf(", status"));

                                // The call to updateView happens while bPaymentInProgress is still
                                // set, so the progress view stays up during the mail and the save.
                                updateView();

                                // The mail is sent before the order is saved, because
                                // onSendEmailDone is what starts SetOrder.
                                sendEmail();
                            }
                        });
                    }
                },
                new OnShippingChange() {
                    @Override
                    public void onShippingChanged(@NotNull ShippingChangeData shippingChangeData, @NotNull ShippingChangeActions shippingChangeActions) {

                    }
                },
                new OnCancel() {
                    @Override
                    public void onCancel() {
                        // The form and toolbar are restored directly, without calling updateView,
                        // and the PayPal reference is cleared.
                        progressBar.setVisibility(View.GONE);
                        tv_payment_in_progress.setVisibility(View.GONE);
                        tv_payment_in_progress.setVisibility(View.GONE);
                        scrollview_address.setVisibility(View.VISIBLE);
                        toolbar_cart.setVisibility(View.VISIBLE);
                        bPaymentInProgress = false;
                        Session._sPaypalRef = "";
                    }
                },
                new OnError() {
                    @Override
                    public void onError(@NotNull ErrorInfo errorInfo) {
                        // As on cancel, the user is returned to the form with no payment in
                        // progress and no reference.
                        progressBar.setVisibility(View.GONE);
                        tv_payment_in_progress.setVisibility(View.GONE);
                        tv_payment_in_progress.setVisibility(View.GONE);
                        scrollview_address.setVisibility(View.VISIBLE);
                        toolbar_cart.setVisibility(View.VISIBLE);
                        bPaymentInProgress = false;
                        Session._sPaypalRef = "";
                    }
                }
        );
    }
}
