// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): shipping-change data type (no content).
package com.paypal.checkout.shipping;

public final class ShippingChangeData {
}
