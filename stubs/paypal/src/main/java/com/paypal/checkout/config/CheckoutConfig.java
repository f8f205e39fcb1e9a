// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): the values the app passes to PayPalCheckout.setConfig.
package com.paypal.checkout.config;

import android.app.Application;

import com.paypal.checkout.createorder.CurrencyCode;
import com.paypal.checkout.createorder.UserAction;

/**
 * Keeps the five values passed to its constructor, unchecked and unchanged, and returns each one
 * from its getter.
 */
public final class CheckoutConfig {
    private final Application application;
    private final String clientId;
    private final Environment environment;
    private final CurrencyCode currencyCode;
    private final UserAction userAction;

    public CheckoutConfig(Application application, String clientId, Environment environment,
                          CurrencyCode currencyCode, UserAction userAction) {
        this.application = application;
        this.clientId = clientId;
        this.environment = environment;
        this.currencyCode = currencyCode;
        this.userAction = userAction;
    }

    public Application getApplication() { return application; }
    public String getClientId() { return clientId; }
    public Environment getEnvironment() { return environment; }
    public CurrencyCode getCurrencyCode() { return currencyCode; }
    public UserAction getUserAction() { return userAction; }
}
