package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calmenia.mbc.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs C15 to C20: log in / register, forgotten password, profile, avatar, log out, delete. */
public class AccountTest extends AccountTestBase {

    private static final String ANN = "ann@shop.example";
    private static final String BOB = "bob@shop.example";

    @Test
    public void c15_logsInShowsNameAvatarCartAndVouchers() throws Exception {
        Map<String, String> ann = store.addUser(ANN, "Secret1!", "CUSTOMER", "ACTIVATED");
        ann.put("FIRST_NAME", "Ann");
        ann.put("FAMILY_NAME", "Lee");
        store.addVoucher(ANN, "AMOUNT", "2099-01-31", "5");
        store.addObject(new HashMap<>(Map.of("NAME", "Mug", "PRICE", "12.5", "STOCK", "4")));
        store.addOrder(new HashMap<>(Map.of("ID_REF_OBJECT", "1", "EMAIL", ANN, "PRICE", "12.5", "DESCRIPTION", "Mug")));
        jpeg(new File(store.dir("avatar"), ANN + ".jpg"), 64, 32);
        ActivityController<MainActivity> main = mainScreen();
        LoginActivity login = openLogin(main.get());

        logIn(login, ANN, "Wrong1!x");
        waitFor(() -> login.getString(R.string.wrong_email_password).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(login, R.id.edt_email));
        logIn(login, ANN, "Secret1!");
        waitFor(login::isFinishing);
        assertEquals(1, Session._cart.size());
        assertEquals(1, Session._vouchers.size());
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
        logIn(login, "", "Bob123!a");
        assertEquals(login.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
        logIn(login, "bob.shop.example", "Bob123!a");
        assertEquals(login.getString(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.users.size());

        logIn(login, BOB, "Bob123!a");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("WAITING", store.user(BOB).get("STATUS"));
        assertTrue(shown(login, R.id.tv_connexion));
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
}
