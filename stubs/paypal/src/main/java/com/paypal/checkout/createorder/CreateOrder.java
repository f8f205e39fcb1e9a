// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): the app builds its order here when the button is pressed.
package com.paypal.checkout.createorder;

public interface CreateOrder {
    void create(CreateOrderActions createOrderActions);
}
