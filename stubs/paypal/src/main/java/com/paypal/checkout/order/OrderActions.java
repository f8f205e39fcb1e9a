// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): actions on an approved order; capture answers with a local Success result.
package com.paypal.checkout.order;

public final class OrderActions {
    private final String orderId;
    private final String captureId;
    private final Order order;

    public OrderActions(String orderId, String captureId, Order order) {
        this.orderId = orderId;
        this.captureId = captureId;
        this.order = order;
    }

    public void capture(OnCaptureComplete onCaptureComplete) {
        Amount amount = null;
        if (order != null && !order.getPurchaseUnits().isEmpty()) {
            amount = order.getPurchaseUnits().get(0).getAmount();
        }
        onCaptureComplete.onCaptureComplete(new CaptureOrderResult.Success(orderId, captureId, amount));
    }
}
