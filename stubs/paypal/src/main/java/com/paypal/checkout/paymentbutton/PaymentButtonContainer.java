// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): a "PayPal" button that creates the order and then answers unpaid (cancel) on every press; it never approves.
package com.paypal.checkout.paymentbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.paypal.checkout.PayPalCheckout;
import com.paypal.checkout.approve.OnApprove;
import com.paypal.checkout.cancel.OnCancel;
import com.paypal.checkout.createorder.CreateOrder;
import com.paypal.checkout.createorder.CreateOrderActions;
import com.paypal.checkout.error.ErrorInfo;
import com.paypal.checkout.error.OnError;
import com.paypal.checkout.order.Order;
import com.paypal.checkout.shipping.OnShippingChange;

public class PaymentButtonContainer extends FrameLayout {
    private static int orderCount;

    private final Button button;
    private CreateOrder createOrder;
    private OnApprove onApprove;
    private OnShippingChange onShippingChange;
    private OnCancel onCancel;
    private OnError onError;

    private Order createdOrder;
    private String createdOrderId;

    public PaymentButtonContainer(Context context) {
        this(context, null);
    }

    public PaymentButtonContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaymentButtonContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        button = new Button(context);
        button.setText("PayPal");
        button.setOnClickListener(v -> press());
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(v -> press());
    }

    /** Stores the app's callbacks; a later call replaces them. */
    public void setup(CreateOrder createOrder, OnApprove onApprove, OnShippingChange onShippingChange,
                      OnCancel onCancel, OnError onError) {
        this.createOrder = createOrder;
        this.onApprove = onApprove;
        this.onShippingChange = onShippingChange;
        this.onCancel = onCancel;
        this.onError = onError;
    }

    /** The inner "PayPal" button. */
    public Button getButton() {
        return button;
    }

    /** The order recorded by the last press, or null. */
    public Order getCreatedOrder() {
        return createdOrder;
    }

    /** The local id of the order recorded by the last press, or null. */
    public String getCreatedOrderId() {
        return createdOrderId;
    }

    /** A press: the app creates its order, then the buyer cancels. Nothing is ever paid here. */
    private void press() {
        if (createOrder == null) {
            return;
        }
        if (PayPalCheckout.getConfig() == null) {
            if (onError != null) {
                onError.onError(new ErrorInfo("PayPalCheckout.setConfig was not called"));
            }
            return;
        }
        CreateOrderActions actions = new CreateOrderActions("STANDIN-ORDER-" + (++orderCount));
        createOrder.create(actions);
        if (actions.getOrder() == null) {
            if (onError != null) {
                onError.onError(new ErrorInfo("no order was created"));
            }
            return;
        }
        createdOrder = actions.getOrder();
        createdOrderId = actions.getOrderId();
        if (onCancel != null) {
            onCancel.onCancel();
        }
    }
}
