/*
 * Checks entries reached from the main screen's drawer and menu for a logged-in customer. These
 * are the favourites grid and how it follows changes made on product pages, the terms of sale from
 * the drawer and from the cart, the voucher line in the drawer, and the catalogue link handed to a
 * PDF viewer. customer seeds and logs in one account, and open clicks a favourites cell and
 * returns the product page it starts.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.utils.UtilsApp;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/** Jobs C11 (favourites), C13 (terms of sale), C22 (vouchers), C23 (catalogue PDF). */
public class DrawerTest extends BrowseTestBase {

    private static final String ANN = "ann@shop.example";

    private Map<String, String> customer() {
        // Logged in through the base class, so home() opens as this customer.
        Map<String, String> ann = store.addUser(ANN, "pw", "CUSTOMER", "ACTIVATED");
        ann.put("FIRST_NAME", "Ann");
        ann.put("FAMILY_NAME", "Lee");
        rememberLogin(ANN);
        return ann;
    }

    @Test
    public void favouritesListAndOpenAndTheScreenClosesWhenNoneRemain() {
        product("Spoon", "4");
        product("Blue mug", "12.50");
        product("Tea pot", "35", "STOCK", "0");
        // Favourites are a semicolon-terminated list of product IDs. The three products are F1 to
        // F3 in creation order, as the later stored lists show.
        customer().put("FAVORITE", "F1;F2;F3;");
        MainActivity main = home();
        select(main, R.id.menu_favorite);
        ActivityController<FavoriteActivity> screen = controller(main, FavoriteActivity.class);
        FavoriteActivity favourites = screen.get();
        waitForTasks();
        assertEquals("My favourites", favourites.getTitle().toString());
        // The grid is sorted by name, so positions 0, 1 and 2 are Blue mug, Spoon and Tea pot.
        assertEquals(List.of("Blue mug", "Spoon", "Tea pot"), shownNames(favourites));

        // The tea pot has no stock, so its page closes at once.
        ObjectActivity soldOut = open(favourites, 2);
        assertTrue(soldOut.isFinishing());

        ObjectActivity page = open(favourites, 1);
        assertEquals("My favourites", page.getTitle().toString());
        // Unfavouriting the spoon removes F1 from the stored list; the grid only changes after a
        // pause and resume.
        select(page, R.id.menu_favorite_on);
        waitForTasks();
        assertEquals("F2;F3;", store.user(ANN).get("FAVORITE"));
        screen.pause().resume();
        waitForTasks();
        assertEquals(List.of("Blue mug", "Tea pot"), shownNames(favourites));

        // Position 0 is the blue mug, then position 1 is the tea pot once the spoon is gone, which
        // leaves the stored list empty.
        select(open(favourites, 0), R.id.menu_favorite_on);
        waitForTasks();
        assertEquals("F3;", store.user(ANN).get("FAVORITE"));
        select(open(favourites, 1), R.id.menu_favorite_on);
        waitForTasks();
        assertEquals("", store.user(ANN).get("FAVORITE"));
        screen.pause().resume();
        // With no favourites left, the next resume closes the screen.
        waitFor(favourites::isFinishing);
    }

    @Test
    public void favouritesWithAPriceThatIsNotANumberAreShownWhenSortedByPrice() {
        // A price containing a space is not a plain number. Sorting by price and reopening the
        // screen still shows both favourites.
        product("Big jug", "1 200");
        product("Spoon", "4");
        customer().put("FAVORITE", "F1;F2;");
        MainActivity main = home();
        select(main, R.id.menu_favorite);
        FavoriteActivity favourites = start(main, FavoriteActivity.class);
        waitForTasks();
        select(favourites, R.id.menu_sort_by_price_asc);
        favourites.finish();
        select(main, R.id.menu_favorite);
        FavoriteActivity again = start(main, FavoriteActivity.class);
        waitForTasks();
        assertEquals(2, shownNames(again).size());
    }

    private static ObjectActivity open(FavoriteActivity favourites, int position) {
        GridView grid = favourites.findViewById(R.id.gv_objects);
        // The adapter builds the cell for the position, and that cell is passed to the click as
        // the clicked view.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return start(favourites, ObjectActivity.class);
    }

    @Test
    public void termsOfSaleOpenFromTheDrawerAndFromTheCart() {
        store.params.put("cgv", "Payment on order. Returns within 14 days.");
        product("Spoon", "4");
        customer();
        store.addOrder(Map.of("EMAIL", ANN, "ID_REF_OBJECT", "1", "PRICE", "4", "DESCRIPTION", "Spoon"));
        MainActivity main = home();
        openDrawer(main);
        click(main, R.id.tv_cgv);
        CGVActivity cgv = start(main, CGVActivity.class);
        assertEquals("Terms of sale", cgv.getTitle().toString());
        assertEquals("Payment on order. Returns within 14 days.", text(cgv, R.id.tv_cgv));

        select(main, R.id.menu_cart);
        CartActivity cart = start(main, CartActivity.class);
        // The cart's own terms link opens the same screen with the same text.
        click(cart, R.id.tv_cgv);
        assertEquals("Payment on order. Returns within 14 days.", text(start(cart, CGVActivity.class), R.id.tv_cgv));
    }

    @Test
    public void theDrawerShowsTheCustomersVouchers() {
        customer();
        // Only the logged-in customer's two vouchers are shown; the other account's voucher is
        // left out. They appear in the order added, not by date, with the amount formatted as a
        // price and the percentage as 12.5%.
        store.addVoucher(ANN, "AMOUNT", "2030-12-31", "10");
        store.addVoucher(ANN, "PERCENTAGE", "2030-06-30", "12.5");
        store.addVoucher("bob@shop.example", "AMOUNT", "2030-12-31", "99");
        MainActivity main = home();
        openDrawer(main);
        assertTrue(shown(main, R.id.tv_your_voucher));
        assertEquals("Your vouchers: " + UtilsApp.formatPrice(10, "EUR") + " until 31 Dec 2030, 12.5% until 30 Jun 2030",
                text(main, R.id.tv_your_voucher));
    }

    @Test
    public void theCatalogueEntryOpensThePdfInAViewer() {
        MainActivity main = home();
        openDrawer(main);
        click(main, R.id.tv_catalogue_pdf);
        // The drawer starts a chooser whose wrapped intent views the catalogue URL from resources
        // with the PDF mime type.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(main.getString(R.string.http_url_catalogue_pdf), view.getData().toString());
        assertEquals("application/pdf", view.getType());
    }
}
