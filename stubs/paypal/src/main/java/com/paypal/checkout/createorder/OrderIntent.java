// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): the order intent the app uses.
package com.paypal.checkout.createorder;

public enum OrderIntent {
    CAPTURE
}
