/*
 * Exercises the admin's side of customer accounts against the in-memory server. customers seeds
 * three customers with addresses and paid orders, and accountList goes from the admin screen to
 * the account list and waits for both of its loads. rows and open read and click that list through
 * Robolectric's ListView shadow. The tests open one account, delete a waiting one, mail a customer
 * and create vouchers, then check the store's users, vouchers and outbox. The last voucher test
 * also logs in as the customer to see the vouchers in the drawer and at checkout, and the rotation
 * test holds the store's monitor to keep the server from answering mid-load.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.task.getAllAccounts.GetAllAccounts;
import com.calmenia.mbc.task.getAllVouchers.GetAllVouchers;
import com.calmenia.mbc.utils.UtilsDate;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs A18 to A21: the admin's customer list, one customer's account, a mail and vouchers. */
public class CustomersTest extends AccountTestBase {

    /**
     * Customer logins. The list shows these accounts by full name, and open finds them the same
     * way.
     */
    private static final String ANN = "ann@shop.example";
    private static final String BOB = "bob@shop.example";
    private static final String CARL = "carl@shop.example";

    /** Ann: 1 order of 30; Bob: 2 orders of 10; Carl: waiting for his activation link. */
    private void customers() {
        // Two activated accounts and one still WAITING; only the waiting one offers a remove
        // button. Family names Lee, Adams and Zed, together with the admin's own row, set the
        // default name order.
        person(store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED"), "Ann", "Lee");
        person(store.addUser(BOB, "Secret1!", "CUSTOMER", "ACTIVATED"), "Bob", "Adams");
        person(store.addUser(CARL, "Secret1!", "CUSTOMER", "WAITING"), "Carl", "Zed");
        // Order totals: one order of 30 for the first customer, two of 10 (20 in all) for the
        // second, none for the third. These numbers drive the two other sort orders.
        order(ANN, "P1", "30");
        order(BOB, "P2", "10");
        order(BOB, "P3", "10");
    }

    private static void person(Map<String, String> user, String first, String family) {
        user.put("FIRST_NAME", first);
        user.put("FAMILY_NAME", family);
        user.put("STREET_ADDRESS", "1 Main Street");
        user.put("ZIP_CODE_ADDRESS", "75001");
        user.put("CITY_ADDRESS", "Paris");
        user.put("COUNTRY_ADDRESS", "France");
    }

    private void order(String email, String ref, String price) {
        // Each call adds one order row; the list counts rows per email, so two calls give "Orders:
        // 2".
        store.addOrder(new HashMap<>(Map.of("EMAIL", email, "PAYPAL_REF", ref, "DATE_PAYMENT", "2024-03-01",
                "PRICE", price, "DESCRIPTION", "Mug")));
    }

    /** The admin: main menu "admin" -> AdminActivity -> "customers". */
    private AdminAllAccountsActivity accountList() {
        AdminActivity admin = adminScreen();
        click(admin, R.id.tv_user_list);
        AdminAllAccountsActivity list = start(admin, AdminAllAccountsActivity.class);
        // The list loads the accounts, then all vouchers.
        waitFor(() -> Session._all_vouchers != null && !GetAllVouchers.getInstance().isInProgress()
                && rows(list).size() == store.users.size() && !shown(list, R.id.progressBar));
        return list;
    }

    /** The rows as the admin reads them: "name | email | orders". */
    private static List<String> rows(AdminAllAccountsActivity list) {
        ListView lv = list.findViewById(R.id.lv_accounts);
        // Robolectric does not lay the list out by itself, so populateItems is needed before child
        // rows can be read.
        shadowOf(lv).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            // Only the first line of the name view is kept, so a row reads like "First Last |
            // Orders: 2, total €20.00".
            rows.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString().split("\n")[0] + " | "
                    + ((TextView) row.findViewById(R.id.tv_amount)).getText());
        }
        return rows;
    }

    private static AdminAccountActivity open(AdminAllAccountsActivity list, String name) {
        ListView lv = list.findViewById(R.id.lv_accounts);
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Matching the name followed by " |" keeps a name from matching a longer one that
            // starts with it.
            if (rows.get(i).startsWith(name + " |")) {
                // The child view, the position and the id all come from the same index.
                lv.performItemClick(lv.getChildAt(i), i, i);
                return start(list, AdminAccountActivity.class);
            }
        }
        // The failure lists the rows that were actually seen.
        throw new AssertionError(name + " not in " + rows);
    }

    @Test
    public void a18_accountsSortByNameOrdersAndTotal() {
        customers();
        AdminAllAccountsActivity list = accountList();
        // The default order is by family name, and the admin's own account appears as a row too.
        assertEquals(List.of("Bob Adams | Orders: 2, total €20.00", "Ann Lee | Orders: 1, total €30.00",
                "Admin Shop | Orders: 0, total €0.00", "Carl Zed | Orders: 0, total €0.00"), rows(list));
        BottomNavigationView sorts = list.findViewById(R.id.toolbar_navigation);
        // Sorting by number of orders puts 2 before 1, while sorting by total puts 30 before 20,
        // so the two customers swap places.
        sorts.setSelectedItemId(R.id.menu_sort_nb_command);
        assertEquals("Bob Adams | Orders: 2, total €20.00", rows(list).get(0));
        assertEquals("Ann Lee | Orders: 1, total €30.00", rows(list).get(1));
        sorts.setSelectedItemId(R.id.menu_sort_total_command);
        assertEquals("Ann Lee | Orders: 1, total €30.00", rows(list).get(0));
        assertEquals("Bob Adams | Orders: 2, total €20.00", rows(list).get(1));
    }

    @Test
    public void a18_listRecreatedWhileTheVouchersLoadShowsTheAccounts() throws InterruptedException {
        customers();
        AdminActivity admin = adminScreen();
        click(admin, R.id.tv_user_list);
        ActivityController<AdminAllAccountsActivity> list;
        synchronized (store) {   // the server holds its requests while the test holds the store
            list = controller(admin, AdminAllAccountsActivity.class);
        }
        // The accounts task's result field is read reflectively. Once it is set, the accounts have
        // been read but not yet delivered to the screen.
        AsyncTaskExecutor<?, ?, ?> accounts = ReflectionHelpers.getField(GetAllAccounts.getInstance(), "task");
        while (accounts.resultAsyncTask == null) Thread.sleep(10);   // accounts read, not yet delivered
        synchronized (store) {   // the vouchers request is answered only after the rotation
            waitFor(GetAllVouchers.getInstance()::isInProgress);
            list.recreate();
        }
        waitFor(() -> !GetAllVouchers.getInstance().isInProgress());
        // After the vouchers reach the recreated screen, the list has to be visible and the
        // progress bar gone.
        assertTrue(shown(list.get(), R.id.lv_accounts));
        assertFalse(shown(list.get(), R.id.progressBar));
    }

    @Test
    public void a19_accountShowsItsDataAndAWaitingOneIsDeleted() throws Exception {
        customers();
        // A voucher valid until far ahead and a 56 by 96 avatar, so the account screen has both to
        // show.
        store.addVoucher(ANN, "AMOUNT", "2099-01-31", "5");
        jpeg(new File(store.dir("avatar"), ANN + ".jpg"), 56, 96);
        AdminAllAccountsActivity list = accountList();
        AdminAccountActivity ann = open(list, "Ann Lee");
        assertEquals("Lee", text(ann, R.id.tv_family_name));
        assertEquals("1 Main Street", text(ann, R.id.tv_street_address));
        // The voucher text ends every entry with a separator, which leaves a trailing comma and
        // space here.
        assertEquals("€5.00 until 31 Jan 2099, ", text(ann, R.id.tv_vouchers));
        waitForPicture(ann.findViewById(R.id.civ_avatar), 56);
        // An activated account offers no remove button.
        assertFalse(shown(ann, R.id.tv_remove));

        AdminAccountActivity carl = open(list, "Carl Zed");
        assertFalse("a waiting account gets no voucher", shown(carl, R.id.tv_voucher));
        // Removal asks for confirmation. After the positive button, the user is gone from the
        // store and the cached list drops from four accounts to three.
        click(carl, R.id.tv_remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(carl::isFinishing);
        assertNull(store.user(CARL));
        assertEquals(3, Session._accounts.size());
    }

    @Test
    public void a20_mailToACustomerLandsInTheOutbox() throws Exception {
        customers();
        AdminAccountActivity ann = open(accountList(), "Ann Lee");
        click(ann, R.id.tv_send);
        EmailActivity email = start(ann, EmailActivity.class);
        assertEquals(ANN, text(email, R.id.edt_sendto));
        assertTrue(text(email, R.id.edt_message).startsWith("Hello Ann Lee,"));
        // The typed newline comes out as <BR> at the end of the mail, which goes to the customer
        // with the admin in copy.
        type(email, R.id.edt_message, "Hello Ann,\nyour mug is back in stock.");
        email.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        waitFor(email::isFinishing);
        assertEquals(email.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());
        String mail = lastMail();
        assertTrue(mail.startsWith("To: " + ANN + "\r\nCc: " + ADMIN));
        assertTrue(mail.endsWith("Hello Ann,<BR>your mug is back in stock."));
    }

    @Test
    public void a21_vouchersByAmountAndPercentageAreStoredMailedAndSeenByTheCustomer() throws Exception {
        customers();
        AdminAllAccountsActivity list = accountList();
        AdminCreateVoucherActivity offer = offer(list);
        // Sending with no value is refused with a toast, and the screen stays open.
        offer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        assertEquals(offer.getString(R.string.voucher_not_ok), ShadowToast.getTextOfLatestToast());
        type(offer, R.id.edt_value, "5");
        assertTrue(text(offer, R.id.edt_message).contains("offers you a voucher of €5.00"));
        offer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        waitFor(offer::isFinishing);
        // With the defaults, the voucher is an amount valid one year from today. It is stored with
        // ID 1 and its value written as 5.0.
        assertEquals(Map.of("ID", "1", "EMAIL", ANN, "TYPE", "AMOUNT", "VALUE", "5.0",
                "DATE", LocalDate.now().plusYears(1).toString()), store.vouchers.get(0));
        assertTrue(lastMail().startsWith("To: " + ANN + "\r\nCc: " + ADMIN));

        offer = offer(list);
        click(offer, R.id.rb_percentage);
        type(offer, R.id.edt_value, "10");
        // The picker's month is zero-based: 2031, 5, 15 is stored as 2031-06-15 and mailed as 15
        // Jun 2031.
        pickDate(offer, R.id.tv_validity_date, 2031, 5, 15);
        assertTrue(text(offer, R.id.edt_message).contains("voucher of 10%"));
        offer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        // The second send is awaited on the store itself, as the voucher count reaching 2.
        waitFor(() -> store.vouchers.size() == 2);
        assertEquals("PERCENTAGE", store.vouchers.get(1).get("TYPE"));
        assertEquals("2031-06-15", store.vouchers.get(1).get("DATE"));
        assertTrue(lastMail().contains("until 15 Jun 2031"));

        // A product plus an order row without payment date that refers to it, so the customer can
        // reach checkout below.
        store.addObject(new HashMap<>(Map.of("NAME", "Mug", "PRICE", "30", "STOCK", "4")));
        store.addOrder(new HashMap<>(Map.of("ID_REF_OBJECT", "1", "EMAIL", ANN, "PRICE", "30", "DESCRIPTION", "Mug")));
        rememberLogin(ANN);
        MainActivity main = mainScreen().get();
        // The drawer lists both vouchers in creation order: the amount with its one-year date
        // first, then the percentage shown as 10.0%.
        assertEquals("Your vouchers: €5.00 until " + UtilsDate.timeStampConverter(LocalDate.now().plusYears(1).toString(),
                        "yyyy-MM-dd", "dd MMM yyyy") + ", 10.0% until 15 Jun 2031",
                ((TextView) main.findViewById(R.id.left_drawer).findViewById(R.id.tv_your_voucher)).getText().toString());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cart));
        CartActivity cart = start(main, CartActivity.class);
        ((CheckBox) cart.findViewById(R.id.checkbox_cgv)).setChecked(true);
        click(cart, R.id.tv_validate);
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        AddressActivity checkout = start(cart, AddressActivity.class);
        RadioGroup vouchers = checkout.findViewById(R.id.rb_vouchers);
        assertEquals(3, vouchers.getChildCount());
        // The first 11 characters of child 1 are the amount and "until", which keeps the check
        // independent of today's date.
        assertEquals("€5.00 until", ((RadioButton) vouchers.getChildAt(1)).getText().toString().substring(0, 11));
    }

    @Test
    public void a21_aVoucherTheServerCannotCreateKeepsTheScreenOpen() throws Exception {
        customers();
        AdminCreateVoucherActivity offer = offer(accountList());
        type(offer, R.id.edt_value, "5");
        File outbox = store.dir("outbox");   // the server cannot send the voucher's mail
        // The outbox folder is replaced by an empty file. delete and createNewFile must both
        // succeed for that to hold.
        assertTrue(outbox.delete() && outbox.createNewFile());
        offer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        waitForTasks();
        assertEquals(offer.getString(R.string.voucher_not_created), ShadowToast.getTextOfLatestToast());
        // The failure is reported in a toast, and the creation screen is not finished.
        assertFalse(offer.isFinishing());
    }

    private AdminCreateVoucherActivity offer(AdminAllAccountsActivity list) {
        // Every voucher here goes to the same customer, reached through that customer's account
        // screen.
        AdminAccountActivity ann = open(list, "Ann Lee");
        click(ann, R.id.tv_voucher);
        return start(ann, AdminCreateVoucherActivity.class);
    }
}
