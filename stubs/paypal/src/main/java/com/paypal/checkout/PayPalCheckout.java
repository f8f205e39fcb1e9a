// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): holds the config the app sets; it talks to no server.
package com.paypal.checkout;

import com.paypal.checkout.config.CheckoutConfig;

public final class PayPalCheckout {
    private static CheckoutConfig config;

    private PayPalCheckout() {
    }

    public static void setConfig(CheckoutConfig checkoutConfig) {
        config = checkoutConfig;
    }

    /** The last config passed to setConfig, or null. */
    public static CheckoutConfig getConfig() {
        return config;
    }
}
