/*
 * Robolectric tests of WelcomeActivity and the screens it opens. The terms box must be ticked
 * before tv_ok loads the shop. A lock_super_admin setting or an unreachable server keeps the user
 * out, and blank numbers in parameters, products or shipping rates do not stop start-up. The legal
 * notice and About screens open with the values the store supplies. Each test sets store values
 * before the welcome screen is created.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.ShopTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs C1 to C3: the start, the legal notice and the shop's contact page. */
public class StartTest extends ShopTest {

    @Test
    public void firstRunAcceptsTheTermsLoadsTheShopAndEntersIt() {
        store.params.put("slogan", "Fresh every day");
        store.params.put("welcome_message", "Welcome to our shop");
        // A fresh WelcomeActivity. The shown check box means the terms have not been accepted yet.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(shown(welcome, R.id.cb_agree_legals));

        // OK without the box ticked only shows the warning toast, and the enter button stays
        // hidden.
        click(welcome, R.id.tv_ok);
        assertEquals(welcome.getString(R.string.warning_legals), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(welcome, R.id.tv_enter_store));

        ((CheckBox) welcome.findViewById(R.id.cb_agree_legals)).setChecked(true);
        click(welcome, R.id.tv_ok);
        // Loading is waited for, not assumed: the enter button appears only once the shop has
        // loaded.
        waitFor(() -> shown(welcome, R.id.tv_enter_store));
        assertEquals("Fresh every day", ((TextView) welcome.findViewById(R.id.tv_slogan)).getText().toString());
        assertEquals("Welcome to our shop", ((TextView) welcome.findViewById(R.id.tv_welcome_message)).getText().toString());
        assertTrue(Session.getLegalsStatus());

        click(welcome, R.id.tv_enter_store);
        start(welcome, MainActivity.class);
        // The welcome screen closes itself after starting MainActivity.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void platformLockShowsTheLockMessageInsteadOfEntering() {
        // With the platform lock on, entering shows lock_admin filled in with the app name and
        // starts no activity.
        store.params.put("lock_super_admin", "Y");
        WelcomeActivity welcome = welcome();
        click(welcome, R.id.tv_enter_store);
        assertTrue(shown(welcome, R.id.tv_error));
        assertEquals(welcome.getString(R.string.lock_admin, welcome.getString(R.string.app_name)),
                ((TextView) welcome.findViewById(R.id.tv_error)).getText().toString());
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void unreachableServerSaysTheShopCouldNotBeLoaded() {
        // With the server down and the terms already accepted, loading fails at once:
        // init_app_failed is toasted and the screen finishes.
        serverDown();
        Session.setLegalsStatus(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(welcome::isFinishing);
        assertEquals(welcome.getString(R.string.init_app_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankPickUpPriceAndSortOrderStillLetTheShopStart() {
        // Empty strings rather than missing keys, for values that are numbers.
        store.params.put("pick_up_price", "");
        store.params.put("default_sort_order", "");
        store.params.put("slogan", "Fresh every day");
        assertEquals("Fresh every day", text(welcome(), R.id.tv_slogan));
    }

    @Test
    public void productAndShippingRateWithBlankNumbersAreSkippedAndTheShopStarts() {
        // Mug has a blank STOCK (and no PRICE), and the first Post rate has a blank MAX_WEIGHT.
        // Those entries are dropped and the rest load, leaving one product and one rate, the 1000
        // one.
        store.addObject(Map.of("NAME", "Mug", "STOCK", ""));
        store.addObject(Map.of("NAME", "Tee", "PRICE", "15"));
        store.shippingModes.add(Map.of("NAME", "Post", "MAX_WEIGHT", "", "PRICE", "5", "TIME", "48"));
        store.shippingModes.add(Map.of("NAME", "Post", "MAX_WEIGHT", "1000", "PRICE", "9", "TIME", "48"));
        welcome();
        assertEquals(1, Session._objectsBoutique.size());
        assertEquals("Tee", Session._objectsBoutique.get(0).sName);
        assertEquals(1, Session._shippingTables.size());
        assertEquals(1000, Session._shippingTables.get(0).nWeightMax);
    }

    @Test
    public void legalNoticeOpensFromTheWelcomeScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(welcome, R.id.tv_legals);
        LegalsActivity legals = start(welcome, LegalsActivity.class);
        // The notice text includes the app name.
        assertTrue(text(legals, R.id.textView1).contains(legals.getString(R.string.app_name)));
    }

    @Test
    public void aboutOpensBeforeAndAfterTheParametersLoad() {
        // Before the shop has loaded, About hides the website line.
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(first, R.id.img_about);
        AboutActivity before = start(first, AboutActivity.class);
        assertFalse(shown(before, R.id.tv_website));

        // No twitter value is set, so the twitter line stays hidden below.
        store.params.put("email_contact", "shop@shop.example");
        store.params.put("website", "http://shop.example");
        store.params.put("store_address", "1 Main Street");
        store.params.put("url_facebook", "http://facebook.example/shop");
        WelcomeActivity welcome = welcome();
        click(welcome, R.id.img_about);
        AboutActivity about = start(welcome, AboutActivity.class);
        assertEquals("shop@shop.example", ((TextView) about.findViewById(R.id.tv_email)).getText().toString());
        assertEquals("http://shop.example", ((TextView) about.findViewById(R.id.tv_website)).getText().toString());
        assertTrue(shown(about, R.id.tv_facebook));
        assertFalse(shown(about, R.id.tv_twitter));
        // Tapping the website starts an activity whose data is the URL.
        click(about, R.id.tv_website);
        assertEquals("http://shop.example", shadowOf(about).getNextStartedActivity().getData().toString());
    }
}
