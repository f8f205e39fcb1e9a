/*
 * Seeds products and home lists in the store, then checks what the home screen, a category list,
 * search and the drawer's thumbnail setting show. `shop()` builds a common catalogue: a promoted
 * mug, a new pot, a spoon in two categories and a draft. Screens are laid out with `home()` or
 * `layout`, then read through the `BrowseTestBase` helpers. Some choices outlive a screen: the
 * sort and list/grid mode of category lists and the thumbnail size, which the tests check by
 * opening the screens again.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.calmenia.mbc.R;
import com.calmenia.mbc.utils.UtilsApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** Jobs C4 (home lists), C5 (one list, sorted, grid/list), C6 (search), C24 (thumbnail size). */
public class CatalogueTest extends BrowseTestBase {

    private void shop() {
        // The only promotion; its card must show the promo price 9.90.
        product("Blue mug", "12.50", "PROMO", "Y", "PRICE_PROMO", "9.90", "CATEGORIES", "Mugs",
                "DESCRIPTION", "Stoneware, 30 cl");
        // The "PUBLISH NEW" status puts the pot in the new-arrivals row.
        product("Tea pot", "35", "STATUS", "PUBLISH NEW", "CATEGORIES", "Pots");
        // Categories are separated by ";", so the spoon is in Mugs too.
        product("Spoon", "4", "CATEGORIES", "Cutlery;Mugs");
        // The "EDIT" status keeps the draft out of every row.
        product("Draft", "5", "STATUS", "EDIT", "CATEGORIES", "Mugs");
        // Switches on the lists the store already holds, before the category list is added after
        // them.
        store.lists.forEach(l -> l.put("STATUS", "Y"));
        categoryList("Our mugs", "Mugs");
    }

    @Test
    public void homeShowsPromotionsNewArrivalsCheapAndCategoryLists() {
        shop();
        MainActivity main = home();
        // Row titles come in this order, the category list last.
        assertEquals(List.of("Promotions", "Nouveautés", "Moins de 20", "Our mugs"), listTitles(main));
        assertEquals(List.of("Blue mug"), cardNames(row(main, 0)));
        assertEquals(List.of("Tea pot"), cardNames(row(main, 1)));
        // "Moins de 20" keeps the 12.50 mug and the 4 spoon and leaves out the 35 pot.
        assertEquals(List.of("Blue mug", "Spoon"), cardNames(row(main, 2)));
        assertEquals(List.of("Blue mug", "Spoon"), cardNames(row(main, 3)));
        // The category row counts its two products.
        assertEquals("(2)", text(((android.view.ViewGroup) main.findViewById(R.id.linear_layout_container)).getChildAt(3), R.id.tv_nb_article));
        String promo = UtilsApp.formatPrice(9.9, "EUR");
        assertEquals(promo, text(row(main, 0).getChildAt(0), R.id.tv_price_promo));
    }

    @Test
    public void soldItemsShownAsSoldAreOnlyPublishedOnes() {
        shop();
        // An archived product with no stock must stay hidden even with show_sold on.
        product("Old cup", "6", "STATUS", "ARCHIVE", "STOCK", "0", "CATEGORIES", "Mugs");
        product("Last bowl", "7", "STOCK", "0", "CATEGORIES", "Mugs");
        store.params.put("show_sold", "Y");
        // A published product with no stock is listed when "show_sold" is "Y", in name order.
        assertEquals(List.of("Blue mug", "Last bowl", "Spoon"), cardNames(row(home(), 3)));
    }

    @Test
    public void advertShowsUntilItsDateAndTheLockReplacesTheCatalogue() {
        shop();
        // The advert is "date;text" and shows until that date.
        store.params.put("advert", LocalDate.now().plusDays(1) + ";Sale ends tomorrow");
        MainActivity main = home();
        assertTrue(shown(main, R.id.tv_advert));
        assertEquals("Sale ends tomorrow", text(main, R.id.tv_advert));

        // It still shows on its last day.
        store.params.put("advert", LocalDate.now() + ";Last day");
        assertTrue(shown(home(), R.id.tv_advert));

        // A date in the past hides it and leaves the catalogue visible.
        store.params.put("advert", LocalDate.now().minusDays(1) + ";Sale is over");
        main = home();
        assertFalse(shown(main, R.id.tv_advert));
        assertTrue(shown(main, R.id.scrollview_boutique));
        assertFalse(shown(main, R.id.tv_lock_admin));

        // A favourite and an order give the logged-in user content behind each menu item.
        store.addUser("ann@shop.example", "pw", "CUSTOMER", "ACTIVATED").put("FAVORITE", "F1;");
        store.addOrder(Map.of("EMAIL", "ann@shop.example", "ID_REF_OBJECT", "1", "PRICE", "12.5"));
        rememberLogin("ann@shop.example");
        Menu menu = menu(home());
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        assertTrue(menu.findItem(R.id.menu_favorite).isVisible());
        assertTrue(menu.findItem(R.id.menu_cart).isVisible());

        // "lock_admin" replaces the catalogue with a message naming the shop and hides search,
        // favourites and cart.
        store.params.put("lock_admin", "Y");
        main = home();
        assertTrue(shown(main, R.id.tv_lock_admin));
        assertEquals(main.getString(R.string.lock_admin, "My Boutique"), text(main, R.id.tv_lock_admin));
        assertFalse(shown(main, R.id.scrollview_boutique));
        menu = menu(main);
        assertFalse(menu.findItem(R.id.menu_search).isVisible());
        assertFalse(menu.findItem(R.id.menu_favorite).isVisible());
        assertFalse(menu.findItem(R.id.menu_cart).isVisible());
    }

    @Test
    public void aListTitleOpensItsCategorySortedByNamePriceReferenceAndShownAsAList() {
        shop();
        // A price of 1200 and the reference "10" make the big jug last by price and by reference.
        product("Big jug", "1200", "CATEGORIES", "Mugs", "ID", "10");
        MainActivity main = home();
        ObjectsByCategoryActivity list = openList(main, 3);
        assertEquals("Our mugs", list.getTitle().toString());
        assertTrue(shown(list, R.id.gv_objects));
        // The default order is by name, ascending.
        assertEquals(List.of("Big jug", "Blue mug", "Spoon"), shownNames(list));

        select(list, R.id.menu_sort_by_price_asc);
        assertEquals(List.of("Spoon", "Blue mug", "Big jug"), shownNames(list));
        // The subtitle names the sort and counts the products.
        assertEquals("By price, lowest first · 3 items", list.getSupportActionBar().getSubtitle().toString());
        select(list, R.id.menu_sort_by_price_desc);
        assertEquals(List.of("Big jug", "Blue mug", "Spoon"), shownNames(list));
        select(list, R.id.menu_sort_by_reference);
        // By reference, the jug with ID 10 comes last.
        assertEquals(List.of("Blue mug", "Spoon", "Big jug"), shownNames(list));
        select(list, R.id.menu_sort_by_name_desc);
        assertEquals(List.of("Spoon", "Blue mug", "Big jug"), shownNames(list));

        // List mode swaps which view is shown and which menu toggle is offered.
        select(list, R.id.menu_list);
        assertTrue(shown(list, R.id.lv_objects));
        assertFalse(shown(list, R.id.gv_objects));
        assertTrue(menu(list).findItem(R.id.menu_grid).isVisible());
        assertFalse(menu(list).findItem(R.id.menu_list).isVisible());

        // A reopened list keeps the last sort; after the app restarts it keeps list mode.
        list.finish();
        ObjectsByCategoryActivity again = openList(main, 3);
        assertEquals(List.of("Spoon", "Blue mug", "Big jug"), shownNames(again));
        ObjectsByCategoryActivity restarted = openList(home(), 3);
        assertTrue(shown(restarted, R.id.lv_objects));
    }

    @Test
    public void aPriceThatIsNotANumberLeavesTheListShownWhenSortedByPrice() {
        shop();
        // "1 200" is not a number; sorting by price must still leave every product listed.
        product("Big jug", "1 200", "CATEGORIES", "Mugs");
        MainActivity main = home();
        ObjectsByCategoryActivity list = openList(main, 3);
        select(list, R.id.menu_sort_by_price_asc);
        list.finish();
        // The saved price sort is applied again as the list is reopened.
        ObjectsByCategoryActivity again = openList(main, 3);
        assertEquals(3, shownNames(again).size());
    }

    private ObjectsByCategoryActivity openList(MainActivity main, int i) {
        android.view.ViewGroup container = main.findViewById(R.id.linear_layout_container);
        // `performClick` returns true only when the title bar has a click listener.
        assertTrue(container.getChildAt(i).findViewById(R.id.linearlayout_title_filter).performClick());
        return start(main, ObjectsByCategoryActivity.class);
    }

    /**
     * Matches names, categories, descriptions and the P_1 field, ignoring case and accents.
     */
    @Test
    public void searchIgnoresCaseAndAccentsAndANoMatchShowsNothing() {
        shop();
        product("Robe d'été", "30", "CATEGORIES", "Clothes");
        product("Scarf", "15", "CATEGORIES", "Clothes", "P_1", "Laine mérinos");
        MainActivity main = home();
        SearchActivity found = search(main, "BLUE");
        assertEquals("Search: BLUE", found.getTitle().toString());
        assertEquals(List.of("Blue mug"), shownNames(found));
        assertEquals(List.of("Spoon"), shownNames(search(main, "cutlery")));
        assertEquals(List.of("Blue mug"), shownNames(search(main, "stoneware")));
        assertEquals(List.of("Robe d'été"), shownNames(search(main, "ETE")));
        assertEquals(List.of("Scarf"), shownNames(search(main, "Merinos")));
        // "teapot" does not match the name "Tea pot", so the result is empty.
        assertEquals(List.of(), shownNames(search(main, "teapot")));
    }

    /**
     * Opens the search dialog from the menu, types the word and confirms.
     */
    private SearchActivity search(MainActivity main, String word) {
        select(main, R.id.menu_search);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_search)).setText(word);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SearchActivity search = start(main, SearchActivity.class);
        waitForTasks(); // the progress bar shows only once the search has begun
        return search;
    }

    @Test
    public void thumbnailSizeCyclesAndTheHomeListsAreRebuiltWithIt() {
        shop();
        MainActivity main = home();
        // The default size, medium, is 80 dp high.
        assertEquals(UtilsApp.convertDpToPx(main, 80), thumbnailHeight(main));
        openDrawer(main);
        assertEquals("Thumbnail size: medium", text(main, R.id.tv_thumbnail_size));
        // Each tap moves on: medium, large, small, then medium again.
        click(main, R.id.tv_thumbnail_size);
        assertEquals("Thumbnail size: large", text(main, R.id.tv_thumbnail_size));
        // Closing the drawer lays the home lists out again with the new size.
        closeDrawer(main);
        assertEquals(UtilsApp.convertDpToPx(main, 96), thumbnailHeight(main));

        openDrawer(main);
        click(main, R.id.tv_thumbnail_size);
        assertEquals("Thumbnail size: small", text(main, R.id.tv_thumbnail_size));
        closeDrawer(main);
        assertEquals(UtilsApp.convertDpToPx(main, 64), thumbnailHeight(main));
        openDrawer(main);
        click(main, R.id.tv_thumbnail_size);
        assertEquals("Thumbnail size: medium", text(main, R.id.tv_thumbnail_size));
    }

    /**
     * Height set on the picture of the first card in the first home row.
     */
    private static int thumbnailHeight(MainActivity main) {
        ImageView img = row(main, 0).getChildAt(0).findViewById(R.id.img_picture);
        return img.getLayoutParams().height;
    }
}
