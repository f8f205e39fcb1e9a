// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): the currency codes the app uses.
package com.paypal.checkout.createorder;

public enum CurrencyCode {
    CHF,
    EUR,
    GBP,
    INR,
    USD
}
