// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): the user action the app uses.
package com.paypal.checkout.createorder;

public enum UserAction {
    PAY_NOW
}
