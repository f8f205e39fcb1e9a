// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): one purchase unit, built as new PurchaseUnit.Builder().amount(..).build().
package com.paypal.checkout.order;

public final class PurchaseUnit {
    private final Amount amount;

    private PurchaseUnit(Amount amount) {
        this.amount = amount;
    }

    public Amount getAmount() { return amount; }

    @Override
    public String toString() {
        return "PurchaseUnit(amount=" + amount + ")";
    }

    public static final class Builder {
        private Amount amount;

        public Builder amount(Amount amount) {
            this.amount = amount;
            return this;
        }

        public PurchaseUnit build() {
            return new PurchaseUnit(amount);
        }
    }
}
