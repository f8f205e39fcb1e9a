// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): the environments the app selects.
package com.paypal.checkout.config;

public enum Environment {
    LIVE,
    SANDBOX
}
