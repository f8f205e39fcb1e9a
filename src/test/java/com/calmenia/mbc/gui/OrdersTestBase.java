/*
 * Helpers that the order, turnover and bill tests inherit. customer and line add a user or an
 * order line to the test store, list and clickRow drive a Robolectric ListView, and send presses
 * an e-mail screen's send item and returns the text of the newest outbox file.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.ShopTest;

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

    /**
     * Adds an activated CUSTOMER account with password secret1, then sets the name and a fixed
     * postal address on the map that addUser returns.
     */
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
        // Map.of is immutable and takes at most ten pairs, which is exactly how many defaults
        // there are, so a further default needs Map.ofEntries. The HashMap copy lets extra
        // overwrite them.
        Map<String, String> f = new HashMap<>(Map.of("PAYPAL_REF", ref, "EMAIL", email, "NAME", name,
                "ID_REF_OBJECT", objectId, "NB_ITEM", String.valueOf(nb), "PRICE", price, "DATE_PAYMENT", date,
                "DESCRIPTION", "Mug " + ref, "FIRST_NAME", name, "FAMILY_NAME", "Doe"));
        // extra is read as key, value pairs: ("SHIPPING_MODE", "Post") sets SHIPPING_MODE to Post.
        // An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extra.length; i += 2) f.put(extra[i], extra[i + 1]);
        return store.addOrder(f);
    }

    protected static ListView list(Activity activity, int id) {
        ListView lv = activity.findViewById(id);
        // Robolectric does not create list rows by itself; populateItems builds them so that
        // getChildAt returns views.
        shadowOf(lv).populateItems();
        return lv;
    }

    protected static void clickRow(ListView lv, int position) {
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(position), position, position);
        // Idling the main looper runs any work the click posted before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Sends the mail of an e-mail screen and waits until it lands in the outbox; returns its text. */
    protected String send(EmailActivity email) throws IOException {
        // Counting first lets the check below prove that exactly one new mail was written.
        int before = store.outbox().size();
        email.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        waitFor(email::isFinishing);
        List<File> mails = store.outbox();
        assertEquals(before + 1, mails.size());
        // Reads the last file of the list that outbox() returns, as UTF-8 text.
        return Files.readString(mails.get(mails.size() - 1).toPath(), StandardCharsets.UTF_8);
    }
}
