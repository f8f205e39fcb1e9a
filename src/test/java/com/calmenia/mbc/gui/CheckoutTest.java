/*
 * Drives the checkout flow under Robolectric against the in-memory shop server held in store.
 * shopAndCart seeds shop parameters, a weight-tier table, two products and a logged-in customer's
 * cart. Each test then opens the cart, ticks the terms box, validates and lands on
 * AddressActivity. There the shipping, voucher and total labels are read, the PayPal button is
 * pressed, and approve delivers a capture id. The tests then check the saved order rows, the
 * stock, the outbox mail and the closing dialog. Server answers arrive asynchronously, so steps
 * that depend on them go through waitFor, and holding the store's monitor delays those answers,
 * which the rotation test relies on.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.task.sendEmail.SendEmail;
import com.calmenia.mbc.utils.UtilsApp;
import com.paypal.checkout.paymentbutton.PaymentButtonContainer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

/** Job C14: from the cart's validate button through the address screen to the PayPal payment. */
public class CheckoutTest extends CartTestBase {
    /**
     * Product rows made by shopAndCart, kept so tests can look up their IDs and stock in the store
     * afterwards.
     */
    private Map<String, String> mug, tea;

    /** PayPal set up, pick-up at 3.00, a weight table; Jane's cart: 2 mugs (400 g each, by weight), 1 tea (fixed 2.00). */
    private void shopAndCart(int mugs, int mugWeight) {
        // The pick-up price of 3.0 replaces all other shipping once the pick-up radio button is
        // chosen, which turns the 34.5 total into 27.5 in the first test.
        store.params.putAll(Map.of("paypal_client_id", "client-1", "paypal_return_url", "https://shop.example/ok",
                "pick_up_at_store_possible", "Y", "pick_up_price", "3.0", "store_name", "Corner shop"));
        // Three tiers of the single mode "Post". A weight above the largest tier is split, so 2500
        // g costs the 2000 g tier plus the 500 g tier, 12 + 5 = 17. A TIME of 48 is shown as 2
        // days.
        for (String[] row : new String[][] {{"500", "5.0"}, {"1000", "8.0"}, {"2000", "12.0"}}) {
            store.shippingModes.add(new LinkedHashMap<>(Map.of("NAME", "Post", "MAX_WEIGHT", row[0], "PRICE", row[1], "TIME", "48")));
        }
        mug = product("Mug", "10.0", 6);
        // Only the mug is priced by weight, through the Post mode. With 2 mugs of 400 g, the 800 g
        // fall in the 1000 g tier, which costs 8.00.
        mug.putAll(Map.of("WEIGHT", String.valueOf(mugWeight), "SHIPPING_MODE", "Post"));
        tea = product("Tea", "4.5", 3);
        // The tea's fixed shipping price is added on top of the weight tiers, giving 8 + 2 = 10 in
        // the first test.
        tea.put("PRICE_SHIPPING", "2.0");
        customer();
        // The line total is passed as text, 20.0 for two mugs, so the cart price is 20 + 4.5 =
        // 24.5.
        cartLine(mug, mugs, String.valueOf(10.0 * mugs));
        cartLine(tea, 1, "4.5");
        rememberLogin(CUSTOMER);
    }

    private AddressActivity validate(CartActivity cart) {
        return addressScreen(cart).get();
    }

    /**
     * Returns the controller rather than the activity, so a test can recreate the address screen.
     */
    private ActivityController<AddressActivity> addressScreen(CartActivity cart) {
        tickTerms(cart);
        click(cart, R.id.tv_validate);
        // Validation checks the cart with the server before it starts the next screen, so the
        // started intent only appears after that answer.
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        return controller(cart, AddressActivity.class);
    }

    /** The buyer presses the PayPal button and approves the payment with this capture id. */
    private static void pay(AddressActivity address, String captureId) {
        PaymentButtonContainer paypal = address.findViewById(R.id.payment_button_container);
        paypal.getButton().performClick();
        // The click creates the PayPal order first. approve then completes it with the given
        // capture id, which the saved order rows are matched against.
        approve(paypal, captureId);
    }

    private static void tickTerms(CartActivity cart) {
        cart.findViewById(R.id.checkbox_cgv).performClick();
        // A click toggles the box, so the assert catches a box that was already ticked and has
        // just been cleared.
        assertTrue(((android.widget.CheckBox) cart.findViewById(R.id.checkbox_cgv)).isChecked());
    }

    private static String price(double value) {
        // Expected labels are built with the app's own formatter, so they match its currency
        // format exactly.
        return UtilsApp.formatPrice(value, "EUR");
    }

    @Test
    public void checkoutPaysTheCartWithPayPal() throws Exception {
        shopAndCart(2, 400);
        CartActivity cart = openCart(enterStore());
        click(cart, R.id.tv_validate);
        // Without the terms ticked, validation stops at a toast and starts no screen.
        assertEquals("Please accept the terms of sale", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());

        AddressActivity address = validate(cart);
        assertEquals("Price: " + price(24.5), text(address, R.id.tv_price));
        assertEquals("Shipping: " + price(10.0), text(address, R.id.tv_shipping_price));
        assertEquals("Total: " + price(34.5), text(address, R.id.tv_total));
        assertTrue(shown(address, R.id.edt_street_address));
        // Choosing pick-up swaps shipping to the flat 3.00 (total 24.5 + 3 = 27.5) and replaces
        // the address fields with the store name.
        click(address, R.id.rb_pick_up_at_store);
        assertEquals("Shipping: " + price(3.0), text(address, R.id.tv_shipping_price));
        assertEquals("Total: " + price(27.5), text(address, R.id.tv_total));
        assertTrue(shown(address, R.id.tv_name_store));
        assertFalse(shown(address, R.id.edt_street_address));

        PaymentButtonContainer paypal = address.findViewById(R.id.payment_button_container);
        paypal.getButton().performClick();
        // Pressing the button only creates the PayPal order with the pick-up total. Until
        // approval, the cart keeps its two lines, no order row has a payment date and no mail is
        // written; allMatch is also true while there are no rows.
        assertEquals("27.5", paypal.getCreatedOrder().getPurchaseUnits().get(0).getAmount().getValue());
        assertTrue(shown(address, R.id.toolbar_cart));
        assertEquals(2, Session._cart.size());
        assertTrue(store.orders.stream().allMatch(o -> o.get("DATE_PAYMENT").isEmpty()));
        assertTrue(store.outbox().isEmpty());

        // Approval saves one order row per cart line, each stamped with the capture id, today's
        // date and AT_STORE. It lowers stock by the quantities (mug 6 - 2 = 4, tea 3 - 1 = 2),
        // empties the cart and mails the customer with the admin in copy.
        approve(paypal, "CAPTURE-42");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(2, store.orders.size());
        for (Map<String, String> line : store.orders) {
            assertEquals("CAPTURE-42", line.get("PAYPAL_REF"));
            assertEquals(LocalDate.now().toString(), line.get("DATE_PAYMENT"));
            assertEquals("AT_STORE", line.get("SHIPPING_MODE"));
        }
        assertEquals("4", store.object(mug.get("ID")).get("STOCK"));
        assertEquals("2", store.object(tea.get("ID")).get("STOCK"));
        // The session's cached product list has to match the server stock after payment.
        for (ObjectBoutique object : Session._objectsBoutique) {
            assertEquals(store.object(object.id).get("STOCK"), String.valueOf(object.nStock));
        }
        assertTrue(Session._cart.isEmpty());
        String mail = Files.readString(store.outbox().get(0).toPath());
        assertTrue(mail.startsWith("To: " + CUSTOMER + "\r\nCc: " + ADMIN));
        assertTrue(mail.contains("Subject: My Boutique: payment confirmation"));
        assertTrue(mail.contains("CAPTURE-42"));
        assertTrue(mail.contains(price(27.5)));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(address.getString(R.string.payment_done_at_store, price(27.5)), ((android.widget.TextView) done.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog closes the address screen; idling the main looper lets the finish
        // run before the check.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(address.isFinishing());
    }

    @Test
    public void aPaidOrderIsSavedEvenWhenTheConfirmationMailFails() throws Exception {
        shopAndCart(2, 400);
        AddressActivity address = validate(openCart(enterStore()));
        // Replacing the outbox folder with a plain file makes writing the confirmation mail fail.
        // The order rows and the emptied cart still have to follow the payment.
        File outbox = store.dir("outbox");
        Files.delete(outbox.toPath());
        Files.writeString(outbox.toPath(), "the mail server is down");
        pay(address, "CAPTURE-43");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(2, store.orders.size());
        assertTrue(store.orders.stream().allMatch(o -> o.get("PAYPAL_REF").equals("CAPTURE-43")));
        assertTrue(Session._cart.isEmpty());
    }

    @Test
    public void aFailedOrderSaveIsToldAndTheScreenComesBack() {
        shopAndCart(2, 400);
        AddressActivity address = validate(openCart(enterStore()));
        // Emptying the store's order rows makes the save after payment fail. The screen then
        // reports the capture id in a toast, hides the progress bar and shows the form again.
        store.orders.clear();
        pay(address, "CAPTURE-44");
        waitFor(() -> address.getString(R.string.set_order_failed, "CAPTURE-44").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(address, R.id.progressBar));
        assertTrue(shown(address, R.id.scrollview_address));
    }

    @Test
    public void aRotationWhileThePaymentIsSavedEndsOnTheNewScreen() {
        shopAndCart(2, 400);
        ActivityController<AddressActivity> screen = addressScreen(openCart(enterStore()));
        // The shop server answers only once the screen has been rotated.
        synchronized (store) {
            // Inside the lock, the mail step of the save is seen in progress and the screen is
            // recreated before the server can answer. The result then has to reach the recreated
            // activity, whose dialog closes it.
            pay(screen.get(), "CAPTURE-45");
            waitFor(() -> SendEmail.getInstance().isInProgress());
            screen.recreate();
        }
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());
        // Exactly two rows carry this capture id, so the rotation did not save the cart lines a
        // second time.
        assertEquals(2, store.orders.stream().filter(o -> o.get("PAYPAL_REF").equals("CAPTURE-45")).count());
    }

    @Test
    public void checkoutIsRefusedWhenLoggedOutOrOutOfStock() {
        // The product goes into the cart while logged out. PayPal parameters are set only
        // afterwards, and the store is entered again so the cart screen sees them.
        homeList();
        product("Cup", "3.0", 2);
        MainActivity main = enterStore();
        addToCart(openProduct(main, "Cup"), "Cup");
        store.params.putAll(Map.of("paypal_client_id", "client-1", "paypal_return_url", "https://shop.example/ok"));
        main = enterStore();
        CartActivity cart = openCart(main);
        tickTerms(cart);
        click(cart, R.id.tv_validate);
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
        // A logged-out customer is sent to the login screen instead of to checkout.
        assertEquals(LoginActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());

        store.reset();
        shopAndCart(2, 400);
        CartActivity loggedIn = openCart(enterStore());
        // The server's stock drops to 1 after the cart of 2 mugs is built, so validation finds the
        // shortage and stays on the cart.
        store.object(mug.get("ID")).put("STOCK", "1");
        tickTerms(loggedIn);
        click(loggedIn, R.id.tv_validate);
        waitForToast("Some items are no longer in stock");
        assertNull(shadowOf(loggedIn).getNextStartedActivity());
    }

    @Test
    public void shippingFollowsTheWeightTiersFixedPricesAndTheFreeShippingThreshold() {
        shopAndCart(5, 500);
        AddressActivity address = validate(openCart(enterStore()));
        // 2500 g: the 2000 g tier (12.00) plus the 500 g tier (5.00); the tea's fixed 2.00 on top
        assertEquals("Shipping: " + price(19.0), text(address, R.id.tv_shipping_price));
        // The detail line keeps the weight-priced part (17.00) apart from the fixed part (the
        // tea's 2.00).
        assertEquals("Post: " + price(17.0) + " (2 days)\nOther items: " + price(2.0), text(address, R.id.tv_detail_shipping_mode));
        assertEquals("Pick up at the store: " + price(3.0), text(address, R.id.rb_pick_up_at_store));

        // With the threshold at 50 and 5 mugs, the cart price is 50 + 4.5 = 54.5. Delivery and
        // pick-up both become free, and the total equals the price.
        store.params.put("min_price_for_free_shipping", "50");
        address = validate(openCart(enterStore()));
        assertEquals("Shipping: " + price(0.0), text(address, R.id.tv_shipping_price));
        assertEquals("Shipping: free", text(address, R.id.rb_shipping_to_address));
        assertEquals("Pick up at the store: free", text(address, R.id.rb_pick_up_at_store));
        assertEquals("Total: " + price(54.5), text(address, R.id.tv_total));
    }

    @Test
    public void vouchersTakeAnAmountOrAPercentOfThePrice() {
        shopAndCart(2, 400);
        String nextYear = LocalDate.now().plusYears(1).toString();
        // Three vouchers valid for a year: 5 off, 10 percent off, and 30 off, which is more than
        // the 24.5 price.
        store.addVoucher(CUSTOMER, "AMOUNT", nextYear, "5");
        store.addVoucher(CUSTOMER, "PERCENTAGE", nextYear, "10");
        store.addVoucher(CUSTOMER, "AMOUNT", nextYear, "30");
        AddressActivity address = validate(openCart(enterStore()));
        RadioGroup vouchers = address.findViewById(R.id.rb_vouchers);
        // The group holds three buttons, and no voucher line is shown until one is chosen; the
        // test uses children 1 and 2.
        assertEquals(3, vouchers.getChildCount());
        assertFalse(shown(address, R.id.tv_voucher));

        vouchers.getChildAt(1).performClick();
        // The 5.00 amount comes off the 34.5 total, leaving 29.5.
        assertEquals("Voucher: -" + price(5.0), text(address, R.id.tv_voucher));
        assertEquals("Total: " + price(29.5), text(address, R.id.tv_total));
        vouchers = address.findViewById(R.id.rb_vouchers);
        vouchers.getChildAt(2).performClick();
        // The percentage applies to the 24.5 price, not to the total: 2.45 off 34.5 gives 32.05.
        // Choosing it replaces the amount voucher instead of adding to it.
        assertEquals("Voucher: -" + price(2.45), text(address, R.id.tv_voucher));
        assertEquals("Total: " + price(32.05), text(address, R.id.tv_total));
        assertTrue(((RadioButton) ((RadioGroup) address.findViewById(R.id.rb_vouchers)).getChildAt(2)).isChecked());
    }

    @Test
    public void aVoucherWithADecimalCommaIsOffered() {
        shopAndCart(2, 400);
        // The value is stored with a comma as decimal separator. 10.5 percent of 24.5 is 2.5725,
        // shown as 2.57.
        store.addVoucher(CUSTOMER, "PERCENTAGE", LocalDate.now().plusYears(1).toString(), "10,5");
        AddressActivity address = validate(openCart(enterStore()));
        ((RadioGroup) address.findViewById(R.id.rb_vouchers)).getChildAt(1).performClick();
        assertEquals("Voucher: -" + price(2.57), text(address, R.id.tv_voucher));
    }
}
