// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): why checkout failed.
package com.paypal.checkout.error;

public final class ErrorInfo {
    private final String reason;

    public ErrorInfo(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "ErrorInfo(reason=" + reason + ")";
    }
}
