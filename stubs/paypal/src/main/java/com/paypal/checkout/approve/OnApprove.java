// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): the button stores it and never calls it (it answers unpaid).
package com.paypal.checkout.approve;

public interface OnApprove {
    void onApprove(Approval approval);
}
