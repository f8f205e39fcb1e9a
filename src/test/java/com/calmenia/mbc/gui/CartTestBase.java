package com.calmenia.mbc.gui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calmenia.mbc.R;
import com.calmenia.mbc.ShopTest;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** Shop set-up and user steps shared by the cart, favourite and checkout tests. */
abstract class CartTestBase extends ShopTest {
    static final String CUSTOMER = "jane@shop.example";

    /** A published product in the home list "Shop". */
    Map<String, String> product(String name, String price, int stock) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("NAME", name);
        f.put("PRICE", price);
        f.put("STOCK", String.valueOf(stock));
        f.put("CATEGORIES", "shop");
        return store.addObject(f);
    }

    /** The home list that shows the products of category "shop". */
    void homeList() {
        Map<String, String> list = new LinkedHashMap<>();
        for (String tag : new String[] {"TYPE", "STATUS", "TITLE", "LESS_THAN", "CATEGORY"}) list.put(tag, "");
        list.putAll(Map.of("TYPE", "CATEGORY", "STATUS", "Y", "TITLE", "Shop", "CATEGORY", "shop"));
        store.lists.add(list);
    }

    /** An activated customer with a full address. */
    Map<String, String> customer() {
        Map<String, String> u = store.addUser(CUSTOMER, "secret", "CUSTOMER", "ACTIVATED");
        u.putAll(Map.of("FIRST_NAME", "Jane", "FAMILY_NAME", "Doe", "STREET_ADDRESS", "1 High Street",
                "ZIP_CODE_ADDRESS", "12345", "CITY_ADDRESS", "Springfield", "COUNTRY_ADDRESS", "France"));
        return u;
    }

    /** A line in the customer's cart on the stand-in. */
    Map<String, String> cartLine(Map<String, String> object, int nb, String price) {
        Map<String, String> f = new LinkedHashMap<>(Map.of("ID_REF_OBJECT", object.get("ID"), "NB_ITEM", String.valueOf(nb),
                "EMAIL", CUSTOMER, "NAME", "Jane Doe", "DESCRIPTION", object.get("NAME"), "GIFT", "N", "PRICE", price));
        f.put("WEIGHT", object.get("WEIGHT"));
        f.put("SHIPPING_MODE", object.get("SHIPPING_MODE"));
        f.put("SHIPPING_PRICE", object.get("PRICE_SHIPPING").isEmpty() ? "0" : object.get("PRICE_SHIPPING"));
        return store.addOrder(f);
    }

    /** Taps the product card with that name on the home screen. */
    ObjectActivity openProduct(MainActivity main, String name) {
        RecyclerView cards = main.findViewById(R.id.lv_articles);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (name.equals(((TextView) card.findViewById(R.id.tv_name)).getText().toString())) {
                card.performClick();
                return start(main, ObjectActivity.class);
            }
        }
        throw new AssertionError("no card " + name);
    }

    /** Swipes to the product with that name, taps "add to cart" and waits for the cart's update. */
    void addToCart(ObjectActivity page, String name) {
        ViewPager2 pager = page.findViewById(R.id.viewPager2);
        for (int i = 0; i < Session._objectsByCategory.size(); i++) {
            if (Session._objectsByCategory.get(i).sName.equals(name)) pager.setCurrentItem(i, false);
        }
        ShadowLooper.idleMainLooper();
        ObjectFragment fragment = (ObjectFragment) page.getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        assertNotNull(fragment);
        fragment.requireView().findViewById(R.id.tv_add_to_cart).performClick();
        waitForTasks(); // the user waits for the cart to update before the next tap
    }

    void waitForToast(String text) {
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ShadowToast.reset();
    }

    CartActivity openCart(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_cart));
        return start(main, CartActivity.class);
    }

    /** The +/- button of cart row i. */
    void tapRow(CartActivity cart, int row, int button) {
        ListView list = cart.findViewById(R.id.lv_cart);
        shadowOf(list).populateItems();
        list.getChildAt(row).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Logs in through the login screen the main menu opens; it closes once the cart and vouchers are loaded. */
    void logIn(MainActivity main) {
        grantPermissions();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account));
        LoginActivity login = start(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.edt_email)).setText(CUSTOMER);
        ((EditText) login.findViewById(R.id.edt_password)).setText("secret");
        click(login, R.id.tv_connexion);
        waitFor(login::isFinishing);
    }

}
