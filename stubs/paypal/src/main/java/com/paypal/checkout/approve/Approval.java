// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): gives the app the actions on the approved order.
package com.paypal.checkout.approve;

import com.paypal.checkout.order.OrderActions;

public final class Approval {
    private final OrderActions orderActions;

    public Approval(OrderActions orderActions) {
        this.orderActions = orderActions;
    }

    public OrderActions getOrderActions() {
        return orderActions;
    }
}
