/*
 * Drives the shop's screens with Robolectric against the in-memory `store` and checks the cart and
 * favourites. A visitor's cart lives in `Session._local_cart` and is saved locally; at login its
 * lines become orders on the server. A logged-in customer's cart goes straight to `store.orders`
 * and is mirrored in `Session._cart`. Each test seeds the store before `enterStore()`, because the
 * app loads what it shows as it starts. Quantities are capped by the product's stock, and a line's
 * price is its total, not the unit price.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.utils.UtilsApp;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs C9 (add to cart), C10 (favourites) and C12 (cart quantities). */
public class CartTest extends CartTestBase {

    @Test
    public void addToCartLoggedOutKeepsTheLocalCartAndMergesItAtLogin() {
        // Without the "Shop" home list there is no card for `openProduct` to tap.
        homeList();
        product("Mug", "10.0", 5);
        product("Tea", "4.5", 1);
        // This only creates the account; with no remembered login the app starts as a visitor.
        customer();
        MainActivity main = enterStore();
        ObjectActivity page = openProduct(main, "Mug");
        addToCart(page, "Mug");
        addToCart(page, "Mug");
        addToCart(page, "Tea");
        // The two Mug taps share one line, so Tea makes only the second line.
        assertEquals(2, Session._local_cart.size());
        assertEquals(2, Session._local_cart.get(0).nNbItem);
        // `sPrice` is the line total: 2 × 10.0 = 20.0.
        assertEquals(20.0, Double.parseDouble(Session._local_cart.get(0).sPrice), 0.001);
        // Tea has a stock of 1, so a second Tea is refused and its line stays at 1.
        addToCart(page, "Tea");
        waitForToast("Not enough stock");
        assertEquals(1, Session._local_cart.get(1).nNbItem);

        // With the in-memory list emptied, a size of 2 after entering again shows the cart is
        // restored from what was saved.
        Session._local_cart.clear();
        main = enterStore();
        assertEquals(2, Session._local_cart.size());
        // A visitor's cart never reaches the server.
        assertTrue(store.orders.isEmpty());

        // Logging in sends both local lines as orders for the customer, fills `_cart` from them
        // and empties the local cart.
        logIn(main);
        assertEquals(2, store.orders.size());
        assertEquals("2", store.orders.get(0).get("NB_ITEM"));
        assertEquals(CUSTOMER, store.orders.get(1).get("EMAIL"));
        assertEquals(2, Session._cart.size());
        assertTrue(Session._local_cart.isEmpty());
    }

    @Test
    public void localCartStaysWhenTheServerRefusesItAtLogin() throws InterruptedException {
        homeList();
        product("Mug", "10.0", 5);
        // The account is kept so it can be deleted partway through the login.
        Map<String, String> jane = customer();
        MainActivity main = enterStore();
        addToCart(openProduct(main, "Mug"), "Mug");
        grantPermissions();
        // The login is done by hand because `logIn` waits for the login screen to close, which
        // this refused upload need not do.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account));
        LoginActivity login = start(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.edt_email)).setText(CUSTOMER);
        ((EditText) login.findViewById(R.id.edt_password)).setText("secret");
        login.findViewById(R.id.tv_connexion).performClick();
        // The shop removes the account once the login is checked, before the app sends the cart.
        for (int i = 0; i < 750 && (Session._account == null || !Session._account.isActivated()); i++) Thread.sleep(20);
        // Deleting the account after the login check makes the cart upload fail.
        store.users.remove(jane);
        waitForTasks();
        assertTrue(store.orders.isEmpty());
        // On failure the line stays both in memory and in the saved "_local_cart" preference.
        assertEquals(1, Session._local_cart.size());
        assertTrue(app().getSharedPreferences(app().getPackageName(), 0).getString("_local_cart", "").contains("Mug"));
    }

    @Test
    public void aPriceWrittenWithACommaGoesToTheCartAtThatPrice() {
        homeList();
        // The price uses a decimal comma; one Mug must cost 12.5.
        product("Mug", "12,50", 5);
        addToCart(openProduct(enterStore(), "Mug"), "Mug");
        assertEquals(12.5, Double.parseDouble(Session._local_cart.get(0).sPrice), 0.001);
    }

    @Test
    public void addToCartLoggedInPutsTheLinesOnTheServerUpToTheStock() {
        homeList();
        Map<String, String> mug = product("Mug", "10.0", 5);
        product("Tea", "4.5", 1);
        customer();
        // With a remembered login each add goes to the server at once.
        rememberLogin(CUSTOMER);
        ObjectActivity page = openProduct(enterStore(), "Mug");
        addToCart(page, "Mug");
        assertEquals(1, Session._cart.size());
        addToCart(page, "Mug");
        // A second Mug raises the existing line instead of adding one.
        assertEquals(1, Session._cart.size());
        addToCart(page, "Tea");
        assertEquals(2, Session._cart.size());
        addToCart(page, "Tea");
        // Tea's stock of 1 is used up, so this add is refused.
        waitForToast("Not enough stock");

        assertEquals(2, store.orders.size());
        Map<String, String> mugLine = store.orders.get(0);
        assertEquals(mug.get("ID"), mugLine.get("ID_REF_OBJECT"));
        assertEquals("2", mugLine.get("NB_ITEM"));
        // On the server, too, `PRICE` is the line total: 2 × 10.0.
        assertEquals(20.0, Double.parseDouble(mugLine.get("PRICE")), 0.001);
        assertEquals("1", store.orders.get(1).get("NB_ITEM"));
        assertEquals(2, Session._cart.get(0).nNbItem);
    }

    @Test
    public void favouriteIsMarkedAndUnmarked() {
        homeList();
        Map<String, String> mug = product("Mug", "10.0", 5);
        customer();
        rememberLogin(CUSTOMER);
        MainActivity main = enterStore();
        ObjectActivity page = openProduct(main, "Mug");
        // `menu_favorite_off` is the item shown while the product is not a favourite; choosing it
        // marks the product.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite_off));
        waitForTasks(); // the page redraws its menu when the server answers, as the user sees
        // Favourites are stored as "F" + id + ";" per product.
        assertEquals("F" + mug.get("ID") + ";", store.user(CUSTOMER).get("FAVORITE"));
        assertTrue(ObjectActivity.myMenu.findItem(R.id.menu_favorite_on).isVisible());
        assertFalse(ObjectActivity.myMenu.findItem(R.id.menu_favorite_off).isVisible());

        // A controller is kept so the favourites screen can be paused and resumed later.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite));
        ActivityController<FavoriteActivity> screen = controller(main, FavoriteActivity.class);
        FavoriteActivity favourites = screen.get();
        // The grid fills asynchronously, so the test waits for its single product.
        waitFor(() -> ((android.widget.GridView) favourites.findViewById(R.id.gv_objects)).getCount() == 1);
        android.widget.GridView grid = favourites.findViewById(R.id.gv_objects);
        grid.performItemClick(null, 0, 0);
        ObjectActivity again = start(favourites, ObjectActivity.class);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite_on));
        waitForTasks();
        // Unmarking the only favourite leaves the field empty.
        assertEquals("", store.user(CUSTOMER).get("FAVORITE"));
        assertTrue(ObjectActivity.myMenu.findItem(R.id.menu_favorite_off).isVisible());
        // When resumed, the favourites screen finds nothing to show and closes.
        screen.pause().resume();
        waitFor(favourites::isFinishing);
    }

    @Test
    public void cartChangesQuantitiesOnTheServerAndClosesWhenEmpty() {
        // No home list is needed here, since the cart opens from the menu.
        Map<String, String> mug = product("Mug", "10.0", 5);
        Map<String, String> tea = product("Tea", "4.5", 3);
        customer();
        cartLine(mug, 2, "20.0");
        cartLine(tea, 1, "4.5");
        rememberLogin(CUSTOMER);
        CartActivity cart = openCart(enterStore());
        assertEquals(2, ((ListView) cart.findViewById(R.id.lv_cart)).getCount());
        // The count adds up quantities: 2 mugs + 1 tea = 3.
        assertEquals("3 items", text(cart, R.id.tv_nb_article));
        // 20.0 + 4.5 = 24.5.
        assertEquals(cart.getString(R.string.total_price, UtilsApp.formatPrice(24.5, "EUR")), text(cart, R.id.tv_total));

        tapRow(cart, 0, R.id.img_add_1);
        // The list reappears once the server answers, so both are awaited.
        waitFor(() -> "3".equals(store.orders.get(0).get("NB_ITEM")) && shown(cart, R.id.lv_cart));
        // The Mug line is now 3 × 10.0.
        assertEquals(30.0, Double.parseDouble(store.orders.get(0).get("PRICE")), 0.001);
        assertEquals("4 items", text(cart, R.id.tv_nb_article));

        // Minus on a line of 1 Tea deletes that line.
        tapRow(cart, 1, R.id.img_remove_1);
        waitFor(() -> store.orders.size() == 1 && shown(cart, R.id.lv_cart));
        assertEquals(1, ((ListView) cart.findViewById(R.id.lv_cart)).getCount());
        assertEquals(cart.getString(R.string.total_price, UtilsApp.formatPrice(30.0, "EUR")), text(cart, R.id.tv_total));

        // Each minus lowers the Mug line: 3 → 2 costs 20.0, then 2 → 1.
        tapRow(cart, 0, R.id.img_remove_1);
        waitFor(() -> "2".equals(store.orders.get(0).get("NB_ITEM")) && shown(cart, R.id.lv_cart));
        assertEquals(20.0, Double.parseDouble(store.orders.get(0).get("PRICE")), 0.001);
        tapRow(cart, 0, R.id.img_remove_1);
        waitFor(() -> "1".equals(store.orders.get(0).get("NB_ITEM")) && shown(cart, R.id.lv_cart));
        // Removing the last item empties the cart and closes the screen.
        tapRow(cart, 0, R.id.img_remove_1);
        waitFor(() -> store.orders.isEmpty() && cart.isFinishing());
        assertTrue(Session._cart.isEmpty());
    }

    @Test
    public void localCartPlusStopsAtTheStockAndTheLastMinusEmptiesIt() {
        homeList();
        // A Cup stock of 2 bounds the local cart too.
        product("Cup", "3.0", 2);
        MainActivity main = enterStore();
        addToCart(openProduct(main, "Cup"), "Cup");
        CartActivity cart = openCart(main);
        tapRow(cart, 0, R.id.img_add_1);
        assertEquals("2 items", text(cart, R.id.tv_nb_article));
        // 2 × 3.0 = 6.0.
        assertEquals(cart.getString(R.string.total_price, UtilsApp.formatPrice(6.0, "EUR")), text(cart, R.id.tv_total));
        tapRow(cart, 0, R.id.img_add_1);
        // Local changes need no server, so the toast is read straight after the tap.
        assertEquals("Not enough stock", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Session._local_cart.get(0).nNbItem);

        tapRow(cart, 0, R.id.img_remove_1);
        // One item uses the singular "item".
        assertEquals("1 item", text(cart, R.id.tv_nb_article));
        tapRow(cart, 0, R.id.img_remove_1);
        assertTrue(cart.isFinishing());
        assertTrue(Session._local_cart.isEmpty());
        // The "?" default tells an absent key apart from the empty string the emptied cart saves.
        assertEquals("", app().getSharedPreferences(app().getPackageName(), 0).getString("_local_cart", "?"));
    }
}
