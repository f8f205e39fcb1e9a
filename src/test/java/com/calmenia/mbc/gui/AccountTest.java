package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.removeAccount.RemoveAccount;
import com.calmenia.mbc.task.updateUser.UpdateUser;

import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs C15 to C20: log in / register, forgotten password, profile, avatar, log out, delete. */
public class AccountTest extends AccountTestBase {

    private static final String ANN = "ann@shop.example";
    private static final String BOB = "bob@shop.example";

    /**
     * A wrong password is tried first, then the right one; the login must then load the cart,
     * vouchers, name and avatar seeded here.
     */
    @Test
    public void c15_logsInShowsNameAvatarCartAndVouchers() throws Exception {
        Map<String, String> ann = store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        ann.put("FIRST_NAME", "Ann");
        ann.put("FAMILY_NAME", "Lee");
        // A voucher of amount 5 valid until 2099-01-31, which the drawer later shows as "€5.00
        // until 31 Jan 2099".
        store.addVoucher(ANN, "AMOUNT", "2099-01-31", "5");
        store.addObject(new HashMap<>(Map.of("NAME", "Mug", "PRICE", "12.5", "STOCK", "4")));
        store.addOrder(new HashMap<>(Map.of("ID_REF_OBJECT", "1", "EMAIL", ANN, "PRICE", "12.5", "DESCRIPTION", "Mug")));
        jpeg(new File(store.dir("avatar"), ANN + ".jpg"), 64, 32);
        // The controller is kept so the main screen can be paused and resumed after the login.
        ActivityController<MainActivity> main = mainScreen();
        LoginActivity login = openLogin(main.get());

        // A wrong password gives a toast and leaves the login form with its email field shown.
        logIn(login, ANN, "Wrong1!x");
        waitFor(() -> login.getString(R.string.wrong_email_password).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(login, R.id.edt_email));
        logIn(login, ANN, "Secret1!");
        // The login screen finishes only after a good login; waitFor runs the main looper until
        // then.
        waitFor(login::isFinishing);
        // The one seeded order comes back as the single cart item, and the seeded voucher as the
        // single voucher.
        assertEquals(1, Session._cart.size());
        assertEquals(1, Session._vouchers.size());
        // The drawer is read after a pause and resume, so it holds what the main screen shows when
        // it comes back to the front.
        main.pause().resume();
        View drawer = main.get().findViewById(R.id.left_drawer);
        assertEquals("Ann Lee", ((TextView) drawer.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Your vouchers: €5.00 until 31 Jan 2099",
                ((TextView) drawer.findViewById(R.id.tv_your_voucher)).getText().toString());
        waitForPicture(drawer.findViewById(R.id.civ_avatar), 64);
    }

    @Test
    public void c15_unknownEmailRegistersWaitsForTheLinkThenLogsIn() throws Exception {
        LoginActivity login = openLogin(mainScreen().get());
        // The empty email, the email without '@' and the empty password are each refused with no
        // wait. The single user left in the store afterwards shows that none of them registered an
        // account.
        logIn(login, "", "Bob123!a");
        assertEquals(login.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
        logIn(login, "bob.shop.example", "Bob123!a");
        assertEquals(login.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
        logIn(login, BOB, "");
        assertEquals(login.getString(R.string.password_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.users.size());

        logIn(login, BOB, "Bob123!a");
        // A dialog appears once the server has registered Bob as WAITING, and the login form stays
        // shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("WAITING", store.user(BOB).get("STATUS"));
        assertTrue(shown(login, R.id.tv_connexion));
        // The activation link is the first href in the last mail. Reading its page activates the
        // account, which lets the second login succeed.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(lastMail());
        assertTrue(link.find());
        try (InputStream page = new URL(link.group(1)).openStream()) {
            page.readAllBytes();
        }
        logIn(login, BOB, "Bob123!a");
        waitFor(login::isFinishing);
        assertTrue(Session._account.isActivated());
        assertEquals(BOB, Session.getEmail());
    }

    /**
     * A cart load that fails after a good login must hide the progress bar and give the edit form
     * back.
     */
    @Test
    public void c15_failedCartLoadAfterTheLoginGivesTheScreenBack() {
        store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        store.addObject(new HashMap<>(Map.of("NAME", "T-shirt", "PRICE", "15", "STOCK", "4")));
        // The cart reply then holds the word ERROR, which the app reads as a failed cart load.
        store.addOrder(new HashMap<>(Map.of("ID_REF_OBJECT", "1", "EMAIL", ANN, "PRICE", "15", "DESCRIPTION", "T-shirt\nPrint: 404 ERROR")));
        LoginActivity login = openLogin(mainScreen().get());
        logIn(login, ANN, "Secret1!");
        waitFor(() -> login.getString(R.string.error_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(login, R.id.linearlayout_progressbar));
        assertTrue(shown(login, R.id.linearlayout_edit_account));
    }

    @Test
    public void c15_failedLoginGivesTheFormBack() {
        store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        LoginActivity login = openLogin(mainScreen().get());
        // The server stops after the login screen opened, so the login request meets a refused
        // connection.
        serverDown();
        logIn(login, ANN, "Secret1!");
        waitFor(() -> login.getString(R.string.error_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(login, R.id.tv_connexion));
        assertFalse(shown(login, R.id.linearlayout_progressbar));
    }

    /**
     * An unknown email gets a toast and no mail; a known one gets its password mailed to it.
     */
    @Test
    public void c16_forgottenPasswordIsMailedAndAnUnknownEmailIsTold() throws Exception {
        store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        LoginActivity login = openLogin(mainScreen().get());
        type(login, R.id.edt_email, "nobody@shop.example");
        click(login, R.id.tv_forgot_password);
        waitFor(() -> login.getString(R.string.account_doesnt_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(store.outbox().isEmpty());

        type(login, R.id.edt_email, ANN);
        click(login, R.id.tv_forgot_password);
        waitFor(() -> login.getString(R.string.password_sent_by_email).equals(ShadowToast.getTextOfLatestToast()));
        String mail = lastMail();
        assertTrue(mail.startsWith("To: " + ANN));
        assertTrue(mail.contains("Your password is: Secret1!"));
    }

    @Test
    public void c17_savedProfileIsOnTheServerAndInTheNextSession() {
        store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        rememberLogin(ANN);
        // With the account remembered, the screen opens on the edit form and hides the email and
        // password fields.
        LoginActivity edit = openAccount(mainScreen().get());
        assertTrue(shown(edit, R.id.linearlayout_edit_account));
        assertFalse(shown(edit, R.id.linearlayout_email_pwd));
        type(edit, R.id.edt_new_password, "Better2!");
        type(edit, R.id.edt_new_first_name, "Ann");
        type(edit, R.id.edt_new_family_name, "Lee");
        type(edit, R.id.edt_new_street_address, "1 Main Street");
        type(edit, R.id.edt_new_zip_code_address, "75001");
        type(edit, R.id.edt_new_city_address, "Paris");
        type(edit, R.id.edt_new_country_address, "France");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // The wait also covers UpdateUser going idle, so its result is delivered before the next
        // screens start.
        waitFor(() -> "Paris".equals(store.user(ANN).get("CITY_ADDRESS")) && !UpdateUser.getInstance().isInProgress());
        assertEquals("Better2!", store.user(ANN).get("PASSWORD"));
        assertEquals("1 Main Street", store.user(ANN).get("STREET_ADDRESS"));

        // A fresh main screen and account screen fill the form again with the saved values.
        LoginActivity again = openAccount(mainScreen().get());
        assertEquals("Lee", text(again, R.id.edt_new_family_name));
        assertEquals("75001", text(again, R.id.edt_new_zip_code_address));
    }

    @Test
    public void c17_saveKeepsTheFormWhenTheInputIsWrongOrTheServerIsDown() {
        store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        rememberLogin(ANN);
        LoginActivity edit = openAccount(mainScreen().get());
        // An empty password is refused at once; the screen stays, and the typed city is kept for
        // the next try.
        type(edit, R.id.edt_new_password, "");
        type(edit, R.id.edt_new_city_address, "Lyon");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertEquals(edit.getString(R.string.password_not_valid), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        type(edit, R.id.edt_new_password, "Secret1!");
        // With the server down the save fails with a toast, and the form stays with the typed city
        // still in it.
        serverDown();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        waitFor(() -> edit.getString(R.string.update_user_not_done).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertTrue(shown(edit, R.id.linearlayout_edit_account));
        assertEquals("Lyon", text(edit, R.id.edt_new_city_address));
    }

    @Test
    public void c17_backAsksToSaveChanges() {
        store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        rememberLogin(ANN);
        LoginActivity edit = openAccount(mainScreen().get());
        type(edit, R.id.edt_new_city_address, "Lyon");
        // Back with an unsaved change opens a dialog; its positive button saves the change, then
        // the screen finishes.
        edit.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Lyon".equals(store.user(ANN).get("CITY_ADDRESS")));
        waitFor(edit::isFinishing);
    }

    @Test
    public void c18_pickedAndCameraAvatarsAreUploadedShownAndRotated() throws Exception {
        store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        rememberLogin(ANN);
        LoginActivity edit = openAccount(mainScreen().get());
        File stored = new File(store.dir("avatar"), ANN + ".jpg");

        File picked = new File(app().getCacheDir(), "beach.jpg");
        jpeg(picked, 64, 32);
        click(edit, R.id.tv_select_file);
        pick(edit, "beach.jpg", Files.readAllBytes(picked.toPath()));
        waitFor(stored::isFile);
        // Sizes are width then height. The picked 64 by 32 picture is stored as 160 by 80 (×2.5).
        // The 90 by 120 camera bitmap later becomes 120 by 160 (×4/3). In both cases the longer
        // side ends at 160 with the proportions kept.
        assertArrayEquals(new int[]{160, 80}, size(stored));
        waitForPicture(edit.findViewById(R.id.civ_avatar), 160);

        // The rotation swaps the stored sides to 80 by 160, and the form comes back once the reply
        // has arrived.
        click(edit, R.id.img_picture_rotate2);
        waitFor(() -> shown(edit, R.id.linearlayout_edit_account));
        assertArrayEquals(new int[]{80, 160}, size(stored));

        click(edit, R.id.tv_select_camera);
        answer(edit, new Intent().putExtra("data", Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888)));
        waitFor(() -> shown(edit, R.id.linearlayout_edit_account));
        assertArrayEquals(new int[]{120, 160}, size(stored));
    }

    @Test
    public void c19_logOutClearsTheSessionAndTheCart() {
        store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        store.addObject(new HashMap<>(Map.of("NAME", "Mug", "PRICE", "12.5", "STOCK", "4")));
        store.addOrder(new HashMap<>(Map.of("ID_REF_OBJECT", "1", "EMAIL", ANN, "PRICE", "12.5", "DESCRIPTION", "Mug")));
        rememberLogin(ANN);
        MainActivity main = mainScreen().get();
        // The cart was loaded for the remembered account when the main screen started.
        assertEquals(1, Session._cart.size());
        View drawer = main.findViewById(R.id.left_drawer);
        assertTrue(drawer.findViewById(R.id.tv_deconnexion).performClick());
        // Log out is checked with no wait. The email is emptied, the account and cart are cleared,
        // and the drawer swaps its log-in and log-out entries.
        assertEquals("", Session.getEmail());
        assertNull(Session._account);
        assertTrue(Session._cart.isEmpty());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.tv_connexion).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.tv_deconnexion).getVisibility());
    }

    @Test
    public void c20_deletedAccountIsGoneAndCanNoLongerLogIn() {
        store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        rememberLogin(ANN);
        MainActivity main = mainScreen().get();
        assertTrue(main.findViewById(R.id.left_drawer).findViewById(R.id.tv_remove_account).performClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The server's answer reaches the app (else the login screen would take it as its own).
        waitFor(() -> store.user(ANN) == null && !RemoveAccount.getInstance().isInProgress());
        // The toast is read only once the task is idle, so it is the answer to the delete.
        assertEquals(main.getString(R.string.remove_account_done), ShadowToast.getTextOfLatestToast());
        assertNull(Session._account);

        // Logging in again with the old credentials registers a new WAITING account instead, so
        // the login screen stays open.
        LoginActivity login = openLogin(main);
        logIn(login, ANN, "Secret1!");
        waitFor(() -> store.user(ANN) != null && shown(login, R.id.tv_connexion));
        assertEquals("WAITING", store.user(ANN).get("STATUS"));
        assertFalse(login.isFinishing());
        assertFalse(Session._account.isActivated());
    }

    @Test
    public void c20_accountIsKeptWhenTheServerCannotDeleteIt() {
        store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        rememberLogin(ANN);
        MainActivity main = mainScreen().get();
        // The server stops after the main screen loaded the account, so only the delete request
        // fails; the remembered email and the activated account stay.
        serverDown();
        assertTrue(main.findViewById(R.id.left_drawer).findViewById(R.id.tv_remove_account).performClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getString(R.string.remove_account_not_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ANN, Session.getEmail());
        assertTrue(Session._account.isActivated());
    }
}
