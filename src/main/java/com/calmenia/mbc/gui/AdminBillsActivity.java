/*
 * Shows the shop's subscription charges and lets the admin pay the outstanding ones with the
 * PayPal checkout SDK. onCreate configures PayPal from Session settings, then reattaches to or
 * starts GetAllSubscriptions. That task's callback refreshes Session._bPaymentMCBoutiquesTodo and
 * calls updateView, which sums the unpaid amounts and chooses what to show. Payment goes through
 * the button: create builds a EUR capture order for fTotal, approval captures it, and the capture
 * id is sent with SetSubscription, after which a successful update reloads the list. Two flags
 * survive recreation through the saved-state bundle.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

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
import com.paypal.checkout.order.Order;
import com.paypal.checkout.order.PurchaseUnit;
import com.paypal.checkout.paymentbutton.PaymentButtonContainer;
import com.paypal.checkout.shipping.OnShippingChange;
import com.paypal.checkout.shipping.ShippingChangeActions;
import com.paypal.checkout.shipping.ShippingChangeData;
import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.SubscriptionAdapter;
import com.calmenia.mbc.data.Subscription;
import com.calmenia.mbc.task.getAllSubscriptions.GetAllSubscriptions;
import com.calmenia.mbc.task.setSubscription.SetSubscription;
import com.calmenia.mbc.utils.UtilsApp;

import java.util.ArrayList;

public class AdminBillsActivity extends AppCompatActivity implements
        GetAllSubscriptions.GetAllSubscriptionsObservable,
        SetSubscription.SetSubscriptionObservable
{
    /**
     * Set to true by onGetAllSubscriptionsDone and to false by onSetSubscriptionDone. onCreate
     * starts a new load only when this is false and no load is running, so a completed load is not
     * repeated after rotation.
     */
    private boolean                   bInProgress;
    /**
     * True from the moment a PayPal order is created until cancel, error or the SetSubscription
     * result. While it is set, updateView shows only the progress bar.
     */
    private boolean                   bPaymentInProgress;
    /**
     * Sum of the unpaid amounts, rounded to two decimals. It is the value sent in the PayPal order
     * and decides whether the payment panel is shown.
     */
    private double                    fTotal;
    private LinearLayout              linearlayout_payment;
    private LinearLayout              linearlayout_summary;
    private ListView                  lv;
    private PaymentButtonContainer    payment_button_container;
    private ProgressBar               progress_bar;
    private SubscriptionAdapter       adapter;
    private TextView                  tv_please_pay;
    private TextView                  tv_subscription_type;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On affiche la flèche de retour sur l'appbar
        try
        {
            ActionBar actionbar = this.getSupportActionBar();
            if (actionbar != null)
            {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setHomeButtonEnabled(true);
                actionbar.setElevation(2f);
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        Environment ENVIRONMENT;
        // Any value other than "live", including an empty setting, selects the sandbox.
        if(Session._sSubscriptionPaypalEnvironment.equals("live")) ENVIRONMENT = Environment.LIVE;
        else                                                       ENVIRONMENT = Environment.SANDBOX;
        CheckoutConfig config = new CheckoutConfig(getApplication(), Session._sSubscriptionPaypalId, ENVIRONMENT, CurrencyCode.EUR, UserAction.PAY_NOW);
        // The configuration is applied before the layout, with its payment button container, is
        // inflated and set up.
        PayPalCheckout.setConfig(config);

        setContentView(R.layout.activity_admin_bills);
        setTitle(R.string.admin_btn_bills);

        progress_bar             = findViewById(R.id.progress_bar);
        lv                       = findViewById(R.id.lv);
        tv_subscription_type     = findViewById(R.id.tv_subscription_type);
        payment_button_container = findViewById(R.id.payment_button_container);
        linearlayout_summary     = findViewById(R.id.linearlayout_summary);
        tv_please_pay            = findViewById(R.id.tv_please_pay);
        linearlayout_payment     = findViewById(R.id.linearlayout_payment);

        adapter            = new SubscriptionAdapter(this);
        bPaymentInProgress = false;
        bInProgress        = false;
        if(savedInstanceState != null)
        {
            bInProgress        = savedInstanceState.getBoolean("bInProgress");
            bPaymentInProgress = savedInstanceState.getBoolean("bPaymentInProgress");
        }
        // A subscription update left running by an earlier instance is reattached, so its result
        // still reaches this screen and triggers the reload.
        if (SetSubscription.getInstance().isInProgress()) SetSubscription.getInstance().setObserver(this);
        if (GetAllSubscriptions.getInstance().isInProgress()) GetAllSubscriptions.getInstance().setObserver(this);
        else if (!bInProgress)
        {
            GetAllSubscriptions.getInstance().startTask();
            GetAllSubscriptions.getInstance().setObserver(this);
        }
        lv.setAdapter(adapter);

        // Paypal
        if(Session._sSubscriptionPaypalEnvironment.isEmpty() || Session._sSubscriptionPaypalId.isEmpty() || Session._sSubscriptionPaypalReturnUrl.isEmpty())
        {
            // This is only a warning: the payment button is still set up below with whatever
            // settings exist.
            Toast.makeText(this, getString(R.string.no_payment_available), Toast.LENGTH_LONG).show();
        }

        // Computed here from whatever list Session already holds, so the button has a value before
        // the first updateView, which recomputes it. Example: an unpaid 10.0, a 5.5 that already
        // has a PayPal id, and a 0.0 give fTotal 10.0.
        fTotal = 0.0;
        for (Subscription subscription : Session._subscriptions)
        {
            if (subscription.fAmount > 0.0 && subscription.sPaypalId.isEmpty())
            {
                fTotal += subscription.fAmount;
            }
        }
        fTotal = UtilsApp.round(fTotal, 2);

        setupPaymentButtonContainer();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    @Override
    public void onResume()
    {
        updateView();

        super.onResume();
    }

    private void updateView()
    {
        fTotal = 0.0;
        for (Subscription subscription : Session._subscriptions)
        {
            if (subscription.fAmount > 0.0 && subscription.sPaypalId.isEmpty())
            {
                fTotal += subscription.fAmount;
            }
        }
        fTotal = UtilsApp.round(fTotal, 2);

        // Any of the three busy states hides everything except the progress bar; the branches
        // differ only in which condition triggers it.
        if ((bPaymentInProgress)) {
            lv.setVisibility(View.GONE);
            linearlayout_summary.setVisibility(View.GONE);
            linearlayout_payment.setVisibility(View.GONE);
            progress_bar.setVisibility(View.VISIBLE);
        } else if ((GetAllSubscriptions.getInstance().isInProgress())) {
            lv.setVisibility(View.GONE);
            linearlayout_summary.setVisibility(View.GONE);
            linearlayout_payment.setVisibility(View.GONE);
            progress_bar.setVisibility(View.VISIBLE);
        } else if (SetSubscription.getInstance().isInProgress())
        {
            lv.setVisibility(View.GONE);
            linearlayout_summary.setVisibility(View.GONE);
            linearlayout_payment.setVisibility(View.GONE);
            progress_bar.setVisibility(View.VISIBLE);
        } else {
            // With an unpaid balance, the payment panel replaces the summary and states the
            // amount; with nothing owed, the summary is shown instead. The list is visible in both
            // cases.
            if(fTotal > 0) {
                linearlayout_payment.setVisibility(View.VISIBLE);
                linearlayout_summary.setVisibility(View.GONE);
                tv_please_pay.setText(getString(R.string.pay_your_subscription, UtilsApp.formatPrice(fTotal, Session._sDefaultCurrency)));
            } else {
                linearlayout_payment.setVisibility(View.GONE);
                linearlayout_summary.setVisibility(View.VISIBLE);
            }
            lv.setVisibility(View.VISIBLE);
            progress_bar.setVisibility(View.GONE);
            adapter.setItems(Session._subscriptions);

            // Types other than these three leave tv_subscription_type with its previous text. For
            // MONTHLY_PERCENT the price gets a percent sign appended, so "5" is shown as "5%".
            switch (Session._sSubscriptionType) {
                case "FREE":
                    tv_subscription_type.setText(R.string.subscription_free);
                    break;

                case "MONTHLY_PERCENT":
                    tv_subscription_type.setText(getString(R.string.subscription_monthly_percent, Session._sSubscriptionPrice + "%", getString(R.string.app_name)));
                    break;

                case "MONTHLY":
                    tv_subscription_type.setText(getString(R.string.subscription_monthly, UtilsApp.formatPrice(Session._sSubscriptionPrice, Session._sDefaultCurrency)));
                    break;
            }
        }
    }

    /**
     * Hides the content immediately and sends the captured payment id. The layout stays on the
     * progress bar until onSetSubscriptionDone clears the payment flag.
     */
    private void updateSubscription(String sPaymentId) {
        progress_bar.setVisibility(View.VISIBLE);
        lv.setVisibility(View.GONE);
        linearlayout_summary.setVisibility(View.GONE);
        linearlayout_payment.setVisibility(View.GONE);

        SetSubscription.getInstance().startTask(sPaymentId);
        SetSubscription.getInstance().setObserver(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("bInProgress", bInProgress);
        savedInstanceState.putBoolean("bPaymentInProgress", bPaymentInProgress);
    }

    /**********************************************************************************************
     * GetAllSubscriptions.GetAllSubscriptionsObservable
     **********************************************************************************************/
    @Override
    public void onGetAllSubscriptionsDone(boolean bSuccess)
    {
        bInProgress = true;

        if(bSuccess)
        {
            Session._bPaymentMCBoutiquesTodo = false;
            for (int nSubscription = 0; nSubscription < Session._subscriptions.size(); nSubscription++)
            {
                if ((Session._subscriptions.get(nSubscription).fAmount != 0.0) && (Session._subscriptions.get(nSubscription).sPaypalId.isEmpty()))
                {
                    Session._bPaymentMCBoutiquesTodo = true;
                }
            }
        }
        updateView();
    }

    /**********************************************************************************************
     * SetSubscription.SetSubscriptionObservable
     **********************************************************************************************/
    @Override
    public void onSetSubscriptionDone(boolean bSuccess) {
        bInProgress = false;
        // A successful update starts a fresh load, so the list and total come from the server's
        // state after the payment; on failure the existing list stays.
        if(bSuccess)
        {
            GetAllSubscriptions.getInstance().startTask();
            GetAllSubscriptions.getInstance().setObserver(this);
        }
        // The payment flag is cleared whatever the outcome. During the reload, updateView still
        // shows the spinner because GetAllSubscriptions is in progress.
        bPaymentInProgress = false;

        updateView();
    }

    private void setupPaymentButtonContainer() {
        payment_button_container.setup(
                new CreateOrder() {
                    @Override
                    public void create(CreateOrderActions createOrderActions) {
                        // fTotal is read when the button is pressed, so the order amount is
                        // whatever onCreate or updateView last computed.
                        ArrayList<PurchaseUnit> purchaseUnits = new ArrayList<>();
                        purchaseUnits.add(
                                new PurchaseUnit.Builder()
                                        .amount(
                                                new Amount.Builder()
                                                        .currencyCode(CurrencyCode.EUR)
                                                        .value(String.valueOf(fTotal))
                                                        .build()
                                        )
                                        .build()
                        );
                        Order order = new Order(
                                OrderIntent.CAPTURE,
                                new AppContext.Builder()
                                        .userAction(UserAction.PAY_NOW)
                                        .build(),
                                purchaseUnits,
                                null

                        );
                        // The content is hidden and the payment flag is set before the order goes
                        // to the SDK, so a recreation during checkout restores the spinner.
                        progress_bar.setVisibility(View.VISIBLE);
                        lv.setVisibility(View.GONE);
                        linearlayout_summary.setVisibility(View.GONE);
                        linearlayout_payment.setVisibility(View.GONE);
                        bPaymentInProgress = true;

                        createOrderActions.create(order, (CreateOrderActions.OnOrderCreated) null);
                    }
                },
                new OnApprove() {
                    @Override
                    public void onApprove(Approval approval) {
                        approval.getOrderActions().capture(new OnCaptureComplete() {
                            @Override
                            public void onCaptureComplete(CaptureOrderResult result) {
                                // The capture id is cut from the result's text form: it runs from
                                // after the marker "captures=[Capture(id=", whose length is 21, up
                                // to the next ", status". Example:
                                // "...captures=[Capture(id=ABC123, status=COMPLETED..." yields
                                // "ABC123".
                                String res = result.toString();
                                res = res.substring( res.indexOf("captures=[Capture(id=") + 21 );
                                final int nEnd = res.indexOf(", status");

                                String sPaymentId = res.substring (0, nEnd);

                                updateSubscription(sPaymentId);

                            }
                        });
                    }
                },
                new OnShippingChange() {
                    // Shipping changes get no handling here.
                    @Override
                    public void onShippingChanged(ShippingChangeData shippingChangeData, ShippingChangeActions shippingChangeActions) {
                    }
                },
                new OnCancel() {
                    @Override
                    public void onCancel() {
                        // Cancelling checkout only clears the flag; updateView then shows the
                        // payment panel again with the same total, and no update is sent.
                        bPaymentInProgress = false;

                        updateView();
                    }
                },
                new OnError() {
                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        // An error gets the same recovery as a cancel, and SetSubscription is not
                        // started.
                        bPaymentInProgress = false;

                        updateView();
                    }
                }
        );
    }
}
