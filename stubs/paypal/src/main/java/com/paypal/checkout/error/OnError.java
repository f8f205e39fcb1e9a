// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): called when checkout cannot start.
package com.paypal.checkout.error;

public interface OnError {
    void onError(ErrorInfo errorInfo);
}
