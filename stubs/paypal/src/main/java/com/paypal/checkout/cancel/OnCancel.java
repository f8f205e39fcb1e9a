// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): called when the buyer cancels (every press of the button ends here).
package com.paypal.checkout.cancel;

public interface OnCancel {
    void onCancel();
}
