// Stand-in for the PayPal Checkout SDK (payment service, not rebuilt): order context, built as new AppContext.Builder().userAction(..).build().
package com.paypal.checkout.order;

import com.paypal.checkout.createorder.UserAction;

/**
 * Holds only a user action, set via the nested Builder, null when unset.
 */
public final class AppContext {
    private final UserAction userAction;

    private AppContext(UserAction userAction) {
        this.userAction = userAction;
    }

    public UserAction getUserAction() { return userAction; }

    @Override
    public String toString() {
        return "AppContext(userAction=" + userAction + ")";
    }

    public static final class Builder {
        private UserAction userAction;

        public Builder userAction(UserAction userAction) {
            this.userAction = userAction;
            return this;
        }

        public AppContext build() {
            return new AppContext(userAction);
        }
    }
}
