// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): the order the app creates in CreateOrder.create.
package com.paypal.checkout.order;

import com.paypal.checkout.createorder.OrderIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Order whose purchase units are copied into an unmodifiable list, empty when null;
 * OrderActions.capture reads the first unit's amount.
 */
public final class Order {
    private final OrderIntent intent;
    private final AppContext appContext;
    private final List<PurchaseUnit> purchaseUnits;
    private final Object processingInstruction;

    /** processingInstruction: the app always passes null. */
    public Order(OrderIntent intent, AppContext appContext, List<PurchaseUnit> purchaseUnits,
                 Object processingInstruction) {
        this.intent = intent;
        this.appContext = appContext;
        this.purchaseUnits = purchaseUnits == null ? Collections.<PurchaseUnit>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(purchaseUnits));
        this.processingInstruction = processingInstruction;
    }

    public OrderIntent getIntent() { return intent; }
    public AppContext getAppContext() { return appContext; }
    public List<PurchaseUnit> getPurchaseUnits() { return purchaseUnits; }
    public Object getProcessingInstruction() { return processingInstruction; }

    @Override
    public String toString() {
        return "Order(intent=" + intent + ", appContext=" + appContext + ", purchaseUnits="
                + purchaseUnits + ", processingInstruction=" + processingInstruction + ")";
    }
}
