/*
 * Exercises the order screens for a customer and for the admin: lists filtered by status, one
 * order's actions (send, close, cancel, ready at the store, contact), and an in-store sale
 * recorded from the admin's cart. fourOrders seeds one shared fixture of four payments. Tests open
 * a list through adminList or another entry, open a row with openOrder, then check both the screen
 * and the store maps the app wrote to. The inherited send returns the raw mail text for header and
 * body checks. Some tests take the server down or recreate a screen mid-request to check the
 * screen comes back usable.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;

import com.calmenia.mbc.task.setOrderAnonymous.SetOrderAnonymous;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;

/** Jobs C21, A1 to A5 and A22: orders seen by the customer and handled by the admin. */
public class OrdersTest extends OrdersTestBase {

    private static final String ANN = "ann@mail.example";
    private static final String BOB = "bob@mail.example";
    /**
     * Built once per test in ISO yyyy-MM-dd form, the same form as the date fields the app writes
     * into the store.
     */
    private final String today = LocalDate.now().toString();
    /**
     * Ann's first PAY-1 line, a live store map, so later reads show the date fields the app
     * writes.
     */
    private Map<String, String> toSend;

    /** Ann's order to send, Bob's sent one, Ann's cancelled one and Bob's closed one. */
    private void fourOrders() {
        // The contact address is expected as the Cc of the customer and admin mails.
        store.params.put("email_contact", "shop@shop.example");
        store.addObject(Map.of("NAME", "Mug", "PRICE", "10", "STOCK", "5"));
        customer(ANN, "Ann", "Doe");
        customer(BOB, "Bob", "Roe");
        // PAY-1 has two lines for Ann, 20.00 with 5.00 shipping and 10.00, so its list total is 20
        // + 10 + 5 = 35.0 as the customer test checks.
        toSend = line("PAY-1", ANN, "Ann Doe", "1", 2, "20.00", "2026-12-01", "SHIPPING_PRICE", "5.00");
        line("PAY-1", ANN, "Ann Doe", "1", 1, "10.00", "2026-12-01");
        // An expedition date marks PAY-2 as sent, a cancellation date marks PAY-3 as cancelled,
        // and a DATE_END closes PAY-4. The to-prepare list therefore shows PAY-1 and PAY-2, and
        // the history shows PAY-3 and PAY-4.
        line("PAY-2", BOB, "Bob Roe", "1", 1, "10.00", "2026-12-02", "DATE_EXPEDITION", "2026-12-03");
        line("PAY-3", ANN, "Ann Doe", "1", 1, "10.00", "2026-12-02", "DATE_CANCELATION", "2026-12-04");
        line("PAY-4", BOB, "Bob Roe", "1", 1, "10.00", "2026-12-02", "DATE_EXPEDITION", "2026-12-03",
                "DATE_END", "2026-12-05");
    }

    /**
     * Returns a controller so that tests can pause and resume the list to make it reload after an
     * action.
     */
    private ActivityController<AdminAllOrdersActivity> adminList(int entry) {
        AdminActivity admin = adminScreen();
        click(admin, entry);
        ActivityController<AdminAllOrdersActivity> list = controller(admin, AdminAllOrdersActivity.class);
        waitFor(() -> shown(list.get(), R.id.lv_commands));
        return list;
    }

    private AdminOrderActivity openOrder(AdminAllOrdersActivity list, int row) {
        clickRow(list.findViewById(R.id.lv_commands), row);
        return start(list, AdminOrderActivity.class);
    }

    private void assertRow(ListView lv, int row, String name, String status, int colour) {
        // The status text and its colour are both read from the same view, and the colour is
        // resolved from the resource through the app context.
        TextView tv = lv.getChildAt(row).findViewById(R.id.tv_date_expedition);
        assertEquals(name, text(lv.getChildAt(row), R.id.tv_name));
        assertEquals(status, tv.getText().toString());
        assertEquals(ContextCompat.getColor(app(), colour), tv.getCurrentTextColor());
    }

    private static String day(String date) {
        // Turns an ISO date into the long day form that the status lines display.
        return UtilsDate.timeStampConverter(date, "yyyy-MM-dd", "EEEE d MMM yyyy");
    }

    @Test
    public void customerSeesHisOrdersByPaymentAndAsksTheShop() throws IOException {
        fourOrders();
        rememberLogin(ANN);
        MainActivity main = enterStore();
        click(main, R.id.tv_your_commands);
        AdminAllOrdersActivity list = start(main, AdminAllOrdersActivity.class);
        waitFor(() -> shown(list, R.id.lv_commands));
        assertEquals("My orders", list.getTitle().toString());
        ListView lv = list(list, R.id.lv_commands);
        // Ann sees only her two payments, PAY-1 and PAY-3, out of the four seeded.
        assertEquals(2, lv.getAdapter().getCount());
        assertTrue(text(lv.getChildAt(0), R.id.tv_amount).endsWith(UtilsApp.formatPrice(35.0, Session._sDefaultCurrency)));

        AdminOrderActivity order = openOrder(list, 0);
        // The opened order shows both lines of PAY-1.
        assertEquals(2, ((ListView) order.findViewById(R.id.lv_command)).getAdapter().getCount());
        assertTrue(shown(order, R.id.tv_contact_from_user));
        // The customer gets only the contact action; sending and cancelling stay hidden.
        assertFalse(shown(order, R.id.tv_send));
        assertFalse(shown(order, R.id.tv_cancel));

        click(order, R.id.tv_contact_from_user);
        EmailActivity email = start(order, EmailActivity.class);
        // The recipient field is hidden because a customer's mail always goes to the shop.
        assertFalse(shown(email, R.id.edt_sendto));
        String mail = send(email);
        assertTrue(mail.contains("Cc: shop@shop.example"));
        assertTrue(mail.contains("Subject: My order at My Boutique"));
        assertTrue(mail.contains("Mug PAY-1") && mail.contains("PAY-1"));
    }

    @Test
    public void adminSeesTheOrdersToPrepareColouredByStatus() {
        fourOrders();
        AdminAllOrdersActivity list = adminList(R.id.tv_manage_tasks).get();
        assertEquals("Orders to prepare", list.getTitle().toString());
        ListView lv = list(list, R.id.lv_commands);
        assertEquals(2, lv.getAdapter().getCount());
        assertRow(lv, 0, "Ann Doe", "To send", R.color.color_blue);
        assertRow(lv, 1, "Bob Roe", "Sent on " + day("2026-12-03"), R.color.color_blue);
    }

    @Test
    public void adminSeesTheHistoryReadOnly() {
        fourOrders();
        AdminAllOrdersActivity list = adminList(R.id.tv_history_commands).get();
        assertEquals("Order history", list.getTitle().toString());
        ListView lv = list(list, R.id.lv_commands);
        assertEquals(2, lv.getAdapter().getCount());
        assertRow(lv, 0, "Ann Doe", "Cancelled on " + day("2026-12-04"), R.color.color_dark_red);
        // The closed row shows the expedition date (the 3rd), not the DATE_END of the 5th.
        assertRow(lv, 1, "Bob Roe", "Closed on " + day("2026-12-03"), R.color.color_dark_gray);

        AdminOrderActivity order = openOrder(list, 1);
        // Bob's closed order is read-only: contact is the only action offered.
        assertTrue(shown(order, R.id.tv_contact));
        assertFalse(shown(order, R.id.tv_close));
        assertFalse(shown(order, R.id.tv_cancel));
    }

    @Test
    public void adminMarksAnOrderSentMailsTheCustomerAndClosesIt() throws IOException {
        fourOrders();
        ActivityController<AdminAllOrdersActivity> list = adminList(R.id.tv_manage_tasks);
        clickRow(list.get().findViewById(R.id.lv_commands), 0);
        // The order screen is held by a controller so the test can pause and resume it below.
        ActivityController<AdminOrderActivity> screen = controller(list.get(), AdminOrderActivity.class);
        AdminOrderActivity order = screen.get();
        assertTrue(shown(order, R.id.tv_send));
        assertFalse(shown(order, R.id.tv_close));

        click(order, R.id.tv_send);
        EmailActivity email = start(order, EmailActivity.class);
        // Tapping send opens the mail and updates the order at the same time: close replaces send,
        // the status reads "Sent on" today, and the store gets DATE_EXPEDITION.
        waitFor(() -> shown(order, R.id.tv_close));
        assertFalse(shown(order, R.id.tv_send));
        assertEquals("Sent on " + day(today), text(order.getWindow().getDecorView(), R.id.tv_pick_up_at_store));
        assertEquals(today, toSend.get("DATE_EXPEDITION"));
        assertEquals(ANN, ((EditText) email.findViewById(R.id.edt_sendto)).getText().toString());
        String mail = send(email);
        assertTrue(mail.startsWith("To: " + ANN));
        assertTrue(mail.contains("Subject: My Boutique: your order has been sent"));
        assertTrue(mail.contains("Hello Ann Doe,<BR>"));
        // A pause and resume reloads the screen, and the sent status has to survive it.
        screen.pause().resume();
        assertEquals("Sent on " + day(today), text(order.getWindow().getDecorView(), R.id.tv_pick_up_at_store));

        click(order, R.id.tv_close);
        waitFor(order::isFinishing);
        assertEquals(today, toSend.get("DATE_END"));
        // Reloading the list drops the now closed PAY-1, which leaves only Bob's order.
        list.pause().resume();
        ListView lv = list(list.get(), R.id.lv_commands);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Bob Roe", text(lv.getChildAt(0), R.id.tv_name));
    }

    @Test
    public void cancellingGivesTheStockBackOnTheServerAndInTheApp() throws IOException {
        fourOrders();
        ActivityController<AdminAllOrdersActivity> list = adminList(R.id.tv_manage_tasks);
        AdminOrderActivity order = openOrder(list.get(), 0);
        click(order, R.id.tv_cancel);
        EmailActivity email = start(order, EmailActivity.class);
        waitFor(order::isFinishing);
        assertEquals(today, toSend.get("DATE_CANCELATION"));
        // Both PAY-1 lines, 2 items and 1 item, go back to the stock of 5, which gives 8 both on
        // the server and in Session's products.
        assertEquals("8", store.object("1").get("STOCK"));
        for (ObjectBoutique o : Session._objectsBoutique) if (o.id.equals("1")) assertEquals(8, o.nStock);
        assertTrue(send(email).contains("Subject: My Boutique: your order is cancelled"));
        list.pause().resume();
        assertEquals(1, list(list.get(), R.id.lv_commands).getAdapter().getCount());
    }

    @Test
    public void anOrderActionLostWithTheNetworkGivesTheScreenBack() {
        fourOrders();
        AdminOrderActivity order = openOrder(adminList(R.id.tv_manage_tasks).get(), 1);
        // With the server unreachable, the close action must show the retry toast, restore its
        // button and hide the progress bar.
        serverDown();
        click(order, R.id.tv_close);
        waitForTasks();
        assertEquals(order.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(order, R.id.tv_close));
        assertFalse(shown(order, R.id.progressBar));
    }

    @Test
    public void adminWritesToTheCustomerAboutAnOrder() throws IOException {
        fourOrders();
        AdminOrderActivity order = openOrder(adminList(R.id.tv_manage_tasks).get(), 1);
        click(order, R.id.tv_contact);
        EmailActivity email = start(order, EmailActivity.class);
        assertEquals("Message to the customer", text(email.getWindow().getDecorView(), R.id.tv_title_email));
        assertEquals(BOB, ((EditText) email.findViewById(R.id.edt_sendto)).getText().toString());
        ((EditText) email.findViewById(R.id.edt_title)).setText("About your mug");
        String mail = send(email);
        // The raw mail separates the To and Cc headers with CRLF.
        assertTrue(mail.startsWith("To: " + BOB + "\r\nCc: shop@shop.example"));
        assertTrue(mail.contains("Subject: About your mug"));
        assertTrue(mail.contains("Hello Bob Roe,<BR><BR>About your order:<BR>"));
    }

    @Test
    public void adminRecordsAnInStoreSaleFromHisCart() {
        store.addObject(Map.of("NAME", "Mug", "PRICE", "10", "STOCK", "5"));
        store.addObject(Map.of("NAME", "Cup", "PRICE", "4", "STOCK", "3"));
        // Two unpaid orders under the admin's email become the cart when the store is entered: Mug
        // 2 × 10 and Cup 4, a total of 24.
        Map<String, String> mugs = store.addOrder(Map.of("EMAIL", ADMIN, "ID_REF_OBJECT", "1", "NB_ITEM", "2",
                "PRICE", "20.00", "DESCRIPTION", "Mug"));
        Map<String, String> cup = store.addOrder(Map.of("EMAIL", ADMIN, "ID_REF_OBJECT", "2", "NB_ITEM", "1",
                "PRICE", "4.00", "DESCRIPTION", "Cup"));
        rememberLogin(ADMIN);
        MainActivity main = enterStore();
        assertEquals(2, Session._cart.size());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cart));
        CartActivity cart = start(main, CartActivity.class);
        assertFalse(shown(cart, R.id.toolbar_cart));   // the shop has no PayPal settings
        assertTrue(shown(cart, R.id.tv_validate_as_anonymous));
        click(cart, R.id.tv_validate_as_anonymous);
        AdminAnonymousOrderActivity sale = start(cart, AdminAnonymousOrderActivity.class);
        assertTrue(text(sale.getWindow().getDecorView(), R.id.tv_total).contains(UtilsApp.formatPrice(24.0, Session._sDefaultCurrency)));
        ((EditText) sale.findViewById(R.id.edt_new_price)).setText("22.00");
        click(sale, R.id.tv_validate);
        waitFor(sale::isFinishing);

        // The sale anonymises the lines, dates the payment today, closes them at once, and gives
        // both lines one shared payment reference. The line prices are split so they sum to 22.
        assertEquals("Anonymous", mugs.get("NAME"));
        assertEquals("", mugs.get("EMAIL"));
        assertEquals(today, mugs.get("DATE_PAYMENT"));
        assertEquals(today, cup.get("DATE_END"));
        assertEquals(mugs.get("PAYPAL_REF"), cup.get("PAYPAL_REF"));
        assertEquals(22.0, Double.parseDouble(mugs.get("PRICE")) + Double.parseDouble(cup.get("PRICE")), 0.001);
        // Stock drops by the counts sold: Mug 5 − 2 = 3 and Cup 3 − 1 = 2, on the server and in
        // Session.
        assertEquals("3", store.object("1").get("STOCK"));
        assertEquals("2", store.object("2").get("STOCK"));
        for (ObjectBoutique o : Session._objectsBoutique) assertEquals(o.id.equals("1") ? 3 : 2, o.nStock);
        assertTrue(Session._cart.isEmpty());
    }

    @Test
    public void inStoreSaleRefusesAPriceItCannotRead() {
        AdminAnonymousOrderActivity sale = inStoreSale().get();
        ((EditText) sale.findViewById(R.id.edt_new_price)).setText("");
        click(sale, R.id.tv_validate);
        waitForTasks();
        assertEquals(sale.getString(R.string.price_not_valid), ShadowToast.getTextOfLatestToast());
        assertFalse(sale.isFinishing());
        assertEquals("", store.orders.get(0).get("DATE_PAYMENT"));
    }

    @Test
    public void inStoreSaleThatFailsGivesTheFormBack() {
        AdminAnonymousOrderActivity sale = inStoreSale().get();
        serverDown();
        click(sale, R.id.tv_validate);
        waitForTasks();
        // The scroll view showing again means the form was handed back after the failed request.
        assertTrue(shown(sale, R.id.scrollview));
        assertFalse(sale.isFinishing());
    }

    @Test
    public void inStoreSaleSentJustBeforeARotationClosesTheNewScreen() {
        ActivityController<AdminAnonymousOrderActivity> sale = inStoreSale();
        synchronized (store) {   // the stand-in answers once the screen has rotated
            click(sale.get(), R.id.tv_validate);
            // The test waits until the sale request is in flight before recreating, so the reply
            // has to reach the new screen.
            waitFor(() -> SetOrderAnonymous.getInstance().isInProgress());
            sale.recreate();
        }
        // sale.get() returns the recreated instance, and that instance must finish.
        waitFor(() -> sale.get().isFinishing());
    }

    /** A mug in the admin's cart, and the in-store sale screen opened from the cart. */
    private ActivityController<AdminAnonymousOrderActivity> inStoreSale() {
        // One mug of stock 5 in the admin's cart; a controller is returned so that callers can
        // recreate the sale screen.
        store.addObject(Map.of("NAME", "Mug", "PRICE", "10", "STOCK", "5"));
        store.addOrder(Map.of("EMAIL", ADMIN, "ID_REF_OBJECT", "1", "PRICE", "10.00", "DESCRIPTION", "Mug"));
        rememberLogin(ADMIN);
        MainActivity main = enterStore();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cart));
        CartActivity cart = start(main, CartActivity.class);
        click(cart, R.id.tv_validate_as_anonymous);
        return controller(cart, AdminAnonymousOrderActivity.class);
    }

    @Test
    public void hisOrdersListsOneCustomerAndAnActionComesBackToIt() {
        fourOrders();
        // At-store shipping gives the order the ready-at-the-store action, and the store name is
        // expected in that mail.
        toSend.put("SHIPPING_MODE", "AT_STORE");
        store.params.put("store_name", "The Shop");
        AdminActivity admin = adminScreen();
        click(admin, R.id.tv_user_list);
        AdminAllAccountsActivity accounts = start(admin, AdminAllAccountsActivity.class);
        // The test waits until both the accounts and the vouchers have loaded before tapping a
        // row.
        waitFor(() -> shown(accounts, R.id.lv_accounts) && Session._all_vouchers != null);
        ListView lvAccounts = list(accounts, R.id.lv_accounts);
        int row = 0;
        while (!Session._accounts.get(row).sEmail.equals(ANN)) row++;
        clickRow(lvAccounts, row);
        AdminAccountActivity account = start(accounts, AdminAccountActivity.class);
        click(account, R.id.tv_his_orders);
        ActivityController<AdminAllOrdersActivity> list = controller(account, AdminAllOrdersActivity.class);
        waitFor(() -> shown(list.get(), R.id.lv_commands));
        assertEquals("Orders of Ann Doe", list.get().getTitle().toString());
        assertEquals(2, list(list.get(), R.id.lv_commands).getAdapter().getCount());

        AdminOrderActivity order = openOrder(list.get(), 0);
        click(order, R.id.tv_confirm_available_at_store);
        EmailActivity email = start(order, EmailActivity.class);
        assertTrue(((EditText) email.findViewById(R.id.edt_message)).getText().toString().contains("The Shop"));
        // Confirming pick-up adds the close-pick-up action and keeps the order open, unlike
        // closing it.
        waitFor(() -> shown(order, R.id.tv_close_pick_up));
        assertFalse(order.isFinishing());
        assertEquals(today, toSend.get("DATE_EXPEDITION"));
        list.pause().resume();
        ListView lv = list(list.get(), R.id.lv_commands);
        assertEquals(2, lv.getAdapter().getCount());
        // The order stays in the list, which still shows 2, now in blue with the
        // ready-at-the-store status dated today.
        assertRow(lv, 0, "Ann Doe", "Ready at the store since " + day(today), R.color.color_blue);
    }
}
