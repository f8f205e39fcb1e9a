// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): shipping-change callback (never called by the stand-in).
package com.paypal.checkout.shipping;

public interface OnShippingChange {
    void onShippingChanged(ShippingChangeData shippingChangeData, ShippingChangeActions shippingChangeActions);
}
