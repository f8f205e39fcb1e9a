// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): called only when a test approves through PaymentButtonContainer.approve.
package com.paypal.checkout.approve;

public interface OnApprove {
    void onApprove(Approval approval);
}
