// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): result of a capture; toString() follows the SDK's data-class text, from which the app cuts the capture id.
package com.paypal.checkout.order;

public abstract class CaptureOrderResult {
    private CaptureOrderResult() {
    }

    public static final class Success extends CaptureOrderResult {
        private final String orderId;
        private final String captureId;
        private final Amount amount;

        public Success(String orderId, String captureId, Amount amount) {
            this.orderId = orderId;
            this.captureId = captureId;
            this.amount = amount;
        }

        public String getOrderId() { return orderId; }
        public String getCaptureId() { return captureId; }
        public Amount getAmount() { return amount; }

        /** e.g. ...payments=Payments(captures=[Capture(id=CAPTURE_ID, status=COMPLETED, amount=...)])... */
        @Override
        public String toString() {
            return "Success(orderResponse=OrderResponse(id=" + orderId
                    + ", intent=CAPTURE, status=COMPLETED, purchaseUnits=[PurchaseUnit(amount=" + amount
                    + ", payments=Payments(captures=[Capture(id=" + captureId
                    + ", status=COMPLETED, amount=" + amount + ")]))]))";
        }
    }
}
