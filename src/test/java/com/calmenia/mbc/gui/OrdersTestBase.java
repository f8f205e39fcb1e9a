package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.ShopTest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shop data and walks shared by the order, turnover and bill tests. */
abstract class OrdersTestBase extends ShopTest {

    protected Map<String, String> customer(String email, String first, String family) {
        Map<String, String> u = store.addUser(email, "secret1", "CUSTOMER", "ACTIVATED");
        u.put("FIRST_NAME", first);
        u.put("FAMILY_NAME", family);
        u.put("STREET_ADDRESS", "1 High Street");
        u.put("ZIP_CODE_ADDRESS", "1000");
        u.put("CITY_ADDRESS", "Town");
        return u;
    }

    /** A paid order line; extra holds any other tag (dates, SHIPPING_MODE, ...). */
    protected Map<String, String> line(String ref, String email, String name, String objectId, int nb, String price,
                                       String date, String... extra) {
        Map<String, String> f = new HashMap<>(Map.of("PAYPAL_REF", ref, "EMAIL", email, "NAME", name,
                "ID_REF_OBJECT", objectId, "NB_ITEM", String.valueOf(nb), "PRICE", price, "DATE_PAYMENT", date,
                "DESCRIPTION", "Mug " + ref, "FIRST_NAME", name, "FAMILY_NAME", "Doe"));
        for (int i = 0; i < extra.length; i += 2) f.put(extra[i], extra[i + 1]);
        return store.addOrder(f);
    }

    /** The admin, remembered as logged in, enters the store and opens the admin screen. */
    protected AdminActivity adminScreen() {
        return adminScreenController().get();
    }

    protected ActivityController<AdminActivity> adminScreenController() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES);
        rememberLogin(ADMIN);
        MainActivity main = enterStore();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_admin));
        return open(main, AdminActivity.class);
    }

    /** Like start(), but keeps the controller so that the test can pause and resume the screen. */
    protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    protected static ListView list(Activity activity, int id) {
        ListView lv = activity.findViewById(id);
        shadowOf(lv).populateItems();
        return lv;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void clickRow(ListView lv, int position) {
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Sends the mail of an e-mail screen and waits until it lands in the outbox; returns its text. */
    protected String send(EmailActivity email) throws IOException {
        int before = store.outbox().size();
        email.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        waitFor(email::isFinishing);
        List<File> mails = store.outbox();
        assertEquals(before + 1, mails.size());
        return Files.readString(mails.get(mails.size() - 1).toPath(), StandardCharsets.UTF_8);
    }
}
