/*
 * Robolectric tests of the admin turnover graph and the subscription bills screen, both reached
 * from AdminActivity. The turnover test adds paid order lines dated today, three days back, two
 * months back and two years back, plus one cancelled line. It then switches the graph between day,
 * month and year and reads each row's value, with expected sums that depend on whether a date
 * falls into the current month or year. The bills test edits store.subscriptions, pays through the
 * PayPal button and checks that only the approved capture marks the unpaid bills.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.ListView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.utils.UtilsApp;
import com.paypal.checkout.paymentbutton.PaymentButtonContainer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** Jobs A29 (turnover by day, month and year) and A30 (platform subscription bills). */
public class TurnoverAndBillsTest extends OrdersTestBase {

    /**
     * Uses Session's default currency so that expected strings match the screen.
     */
    private static String price(double value) {
        return UtilsApp.formatPrice(value, Session._sDefaultCurrency);
    }

    /**
     * Row 0 is the newest period: in the day view it is today, and row 3 is three days back.
     */
    private static String value(GraphActivity graph, int row) {
        return text(((LinearLayout) graph.findViewById(R.id.linearlayout_container)).getChildAt(row), R.id.tv_value);
    }

    /**
     * Switches the period, waits for the graph again and checks the row count (12 months or 5
     * years).
     */
    private static void period(GraphActivity graph, int button, int rows) {
        click(graph, button);
        waitFor(() -> shown(graph, R.id.linear_layout_graph));
        assertEquals(rows, ((LinearLayout) graph.findViewById(R.id.linearlayout_container)).getChildCount());
    }

    @Test
    public void turnoverSumsPaidOrdersByDayMonthAndYear() {
        store.addObject(Map.of("NAME", "Mug", "PRICE", "10"));
        LocalDate now = LocalDate.now(), d3 = now.minusDays(3), m2 = now.minusMonths(2), y2 = now.minusYears(2);
        // P1 counts 10 + 2 shipping - 1 discount = 11, and P2 adds 5, so today totals 16. P3 is
        // cancelled and adds nothing.
        line("P1", ADMIN, "Ann", "1", 1, "10.00", now.toString(), "SHIPPING_PRICE", "2.00", "DISCOUNT_PRICE", "1.00");
        line("P2", ADMIN, "Ann", "1", 1, "5.00", now.toString());
        line("P3", ADMIN, "Ann", "1", 1, "100.00", now.toString(), "DATE_CANCELATION", now.toString());
        line("P4", ADMIN, "Ann", "1", 1, "20.00", d3.toString());
        line("P5", ADMIN, "Ann", "1", 1, "30.00", m2.toString());
        line("P6", ADMIN, "Ann", "1", 1, "7.00", y2.toString());
        AdminActivity admin = adminScreen();
        click(admin, R.id.tv_ca);
        GraphActivity graph = start(admin, GraphActivity.class);
        waitFor(() -> shown(graph, R.id.linear_layout_graph));
        assertEquals(31, ((LinearLayout) graph.findViewById(R.id.linearlayout_container)).getChildCount());
        assertEquals(price(16), value(graph, 0));
        // Yesterday has no order, so its row shows 0.
        assertEquals(price(0), value(graph, 1));
        assertEquals(price(20), value(graph, 3));

        period(graph, R.id.tv_month, 12);
        // Three days back may fall in the previous month; the 20 then counts there, and this
        // month's total is only 16.
        assertEquals(price(16 + (d3.getMonth() == now.getMonth() ? 20 : 0)), value(graph, 0));
        // Two months back, P5's 30.
        assertEquals(price(30), value(graph, 2));

        period(graph, R.id.tv_year, 5);
        assertEquals(String.valueOf(now.getYear()), text(((LinearLayout) graph.findViewById(R.id.linearlayout_container)).getChildAt(0), R.id.tv_date));
        // The 20 and the 30 join the current year only when their dates fall in it. Row 2, two
        // years back, holds P6's 7.
        assertEquals(price(16 + (d3.getYear() == now.getYear() ? 20 : 0) + (m2.getYear() == now.getYear() ? 30 : 0)), value(graph, 0));
        assertEquals(price(0), value(graph, 1));
        assertEquals(price(7), value(graph, 2));
    }

    @Test
    public void turnoverWithoutOrdersClosesWithItsMessage() {
        AdminActivity admin = adminScreen();
        click(admin, R.id.tv_ca);
        GraphActivity graph = start(admin, GraphActivity.class);
        // With no orders, the graph screen toasts its message and closes.
        waitFor(graph::isFinishing);
        assertEquals("No orders yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turnoverWithoutTheNetworkClosesWithAnError() {
        AdminActivity admin = adminScreen();
        click(admin, R.id.tv_ca);
        // The server goes down after the admin screen has loaded but before the graph starts, so
        // only the graph's own fetch fails.
        serverDown();
        GraphActivity graph = start(admin, GraphActivity.class);
        waitFor(graph::isFinishing);
        assertEquals(graph.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void billsShowPaidFreeAndDueAndOnlyAnApprovedPaymentPaysThem() {
        // bills is the same list object as store.subscriptions, so edits made here and the app's
        // later writes both show through it.
        List<Map<String, String>> bills = store.subscriptions;
        // Bill 0 becomes paid (a PayPal id and a date) and bill 1 free (amount 0.00). The bills
        // from index 2 on stay unpaid.
        bills.get(0).put("PAYPAL_ID", "OLD-1");
        bills.get(0).put("DATE_PAYMENT", "2026-11-02");
        bills.get(1).put("AMOUNT", "0.00");
        double due = 0;
        // due sums AMOUNT over the bills from index 2 on; two bills of 9.90, for example, give
        // 19.8.
        for (Map<String, String> bill : bills.subList(2, bills.size())) due += Double.parseDouble(bill.get("AMOUNT"));
        ActivityController<AdminActivity> admin = adminScreenController();
        // Bills still due show the to-do link on the admin screen.
        assertTrue(shown(admin.get(), R.id.tv_payment_mcboutiques_todo));

        click(admin.get(), R.id.tv_payment_mcboutiques_todo);
        AdminBillsActivity screen = start(admin.get(), AdminBillsActivity.class);
        waitFor(() -> shown(screen, R.id.linearlayout_payment));
        assertEquals("Monthly subscription: " + UtilsApp.formatPrice("9.90", Session._sDefaultCurrency),
                text(screen.getWindow().getDecorView(), R.id.tv_subscription_type));
        assertEquals("Amount due: " + price(due), text(screen.getWindow().getDecorView(), R.id.tv_please_pay));
        ListView lv = list(screen, R.id.lv);
        assertEquals(bills.size(), lv.getAdapter().getCount());
        // A paid row ends with its PayPal id in parentheses, and a free row reads Free.
        assertTrue(text(lv.getChildAt(0), R.id.tv_amount_paid).endsWith("(OLD-1)"));
        assertEquals("Free", text(lv.getChildAt(1), R.id.tv_amount_paid));
        // An unpaid row shows its amount and hides the paid line.
        assertTrue(lv.getChildAt(2).findViewById(R.id.tv_amount).isShown());
        assertFalse(lv.getChildAt(2).findViewById(R.id.tv_amount_paid).isShown());

        PaymentButtonContainer paypal = screen.findViewById(R.id.payment_button_container);
        // The press makes the app create an order but pays nothing, so bill 2's PAYPAL_ID is still
        // empty.
        assertTrue(paypal.getButton().performClick());
        waitFor(() -> shown(screen, R.id.linearlayout_payment));
        assertEquals("", bills.get(2).get("PAYPAL_ID"));
        // The order amount is due as String.valueOf writes it, for example 19.8 rather than 19.80.
        assertEquals(String.valueOf(due), paypal.getCreatedOrder().getPurchaseUnits().get(0).getAmount().getValue());

        // Approving with capture id CAPTURE-7 brings up the summary. Bill 2 gets today's date and
        // the last bill gets the id, while bill 0 keeps OLD-1 and free bill 1 stays unmarked.
        approve(paypal, "CAPTURE-7");
        waitFor(() -> shown(screen, R.id.linearlayout_summary));
        assertEquals("CAPTURE-7", bills.get(bills.size() - 1).get("PAYPAL_ID"));
        assertEquals(LocalDate.now().toString(), bills.get(2).get("DATE_PAYMENT"));
        assertEquals("OLD-1", bills.get(0).get("PAYPAL_ID"));
        assertEquals("", bills.get(1).get("PAYPAL_ID"));
        assertTrue(text(list(screen, R.id.lv).getChildAt(2), R.id.tv_amount_paid).endsWith("(CAPTURE-7)"));

        // After a resume, no bill is due, so the to-do link is hidden.
        admin.pause().resume();
        assertFalse(shown(admin.get(), R.id.tv_payment_mcboutiques_todo));
    }
}
