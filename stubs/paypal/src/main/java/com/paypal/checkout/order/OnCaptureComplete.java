// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): receives the capture result.
package com.paypal.checkout.order;

public interface OnCaptureComplete {
    void onCaptureComplete(CaptureOrderResult result);
}
