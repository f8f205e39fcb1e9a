// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): records the order the app creates; nothing is sent anywhere.
package com.paypal.checkout.createorder;

import com.paypal.checkout.order.Order;

public final class CreateOrderActions {
    public interface OnOrderCreated {
        void onCreated(String orderId);
    }

    private final String orderId;
    private Order order;

    public CreateOrderActions(String orderId) {
        this.orderId = orderId;
    }

    /** Records the order; onOrderCreated (may be null) gets the local order id. */
    public void create(Order order, OnOrderCreated onOrderCreated) {
        this.order = order;
        if (onOrderCreated != null) {
            onOrderCreated.onCreated(orderId);
        }
    }

    /** The recorded order, or null if create was not called. */
    public Order getOrder() {
        return order;
    }

    public String getOrderId() {
        return orderId;
    }
}
