/*
 * Robolectric tests that put products and category lists in the test store, tap a home-screen card
 * and check the product pages that ObjectActivity shows as ViewPager2 fragments. openCard, page
 * and visible make up the shared walk: the card tap starts ObjectActivity, which is built and laid
 * out, and then each page is found by its fragment tag. The tests cover price, stock, parameters,
 * pictures, gift wrapping and the cart line, the question e-mail intent, and how a product with
 * stock 0 shows under the show_sold and show_object_if_no_stock settings.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.utils.UtilsApp;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Jobs C7 (product page) and C8 (ask a question), and the sold-out display rules. */
public class ProductTest extends BrowseTestBase {

    private ActivityController<ObjectActivity> openCard(MainActivity main, int card) {
        // performClick is true only if a click listener ran, so a card without one fails here.
        assertTrue(row(main, 0).getChildAt(card).performClick());
        ActivityController<ObjectActivity> screen = controller(main, ObjectActivity.class);
        // page() only finds fragments that ViewPager2 has already created, which it does when laid
        // out.
        layout(screen.get());
        return screen;
    }

    private static View page(ObjectActivity activity, int position) {
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which equals the
        // position unless getItemId is overridden. requireView throws if the page has no view yet.
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    private static boolean visible(View page, int id) {
        // isShown is true only when the view and every ancestor are VISIBLE, so a hidden parent
        // also makes it false.
        return page.findViewById(id).isShown();
    }

    @Test
    public void aCardOpensItsPageToSwipeZoomAndChooseSizeAndGift() {
        // paramBoutique entries 0 and 1 describe the product's P_1 and P_2 values. The asserts
        // below show Size as a list row and the Capacity value 30 with its unit, cl.
        Map<String, String> size = store.paramBoutique.get(0);
        size.put("PARAM_NAME", "Size");
        size.put("PARAM_TYPE", "LIST");
        // The values are separated by semicolons. The page shows the first one, "S " with a
        // trailing space, until another is chosen.
        size.put("PARAM_VALUES", "S;M;L");
        Map<String, String> capacity = store.paramBoutique.get(1);
        capacity.put("PARAM_NAME", "Capacity");
        capacity.put("PARAM_UNIT", "cl");
        // Two images, stock 4 and a gift option costing 3 on the mug. Spoon is in the same
        // category, so the pager has two pages.
        product("Blue mug", "12.50", "CATEGORIES", "Mugs", "DESCRIPTION", "Stoneware", "IMAGES", "m1.jpg;m2.jpg",
                "P_1", "Y", "P_2", "30", "GIFT", "Y", "PRICE_GIFT", "3", "STOCK", "4");
        product("Spoon", "4", "CATEGORIES", "Mugs");
        categoryList("Our mugs", "Mugs");
        ActivityController<ObjectActivity> controller = openCard(home(), 0);
        ObjectActivity activity = controller.get();
        // The title is the category list's label, not the product name.
        assertEquals("Our mugs", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Spoon", tabs.getTabAt(1).getText().toString());

        View mug = page(activity, 0);
        assertEquals(UtilsApp.formatPrice(12.5, "EUR"), text(mug, R.id.tv_final_price));
        assertEquals("Stoneware", text(mug, R.id.tv_description));
        assertEquals("4 in stock", text(mug, R.id.tv_stock));
        ViewGroup params = mug.findViewById(R.id.linear_layout_container);
        assertEquals("Size", text(params.getChildAt(0), R.id.tv_title));
        assertEquals("S ", text(params.getChildAt(0), R.id.tv_list));
        assertEquals("30 cl", text(params.getChildAt(1), R.id.tv_value));
        assertEquals(2, ((ViewGroup) mug.findViewById(R.id.linear_layout_picture_container)).getChildCount());

        ((ViewPager2) activity.findViewById(R.id.viewPager2)).setCurrentItem(1, false);
        // Laid out again so the pager shows page 1; the tab selection follows the pager.
        layout(activity);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(UtilsApp.formatPrice(4, "EUR"), text(page(activity, 1), R.id.tv_final_price));
        ((ViewPager2) activity.findViewById(R.id.viewPager2)).setCurrentItem(0, false);
        // Back to page 0, so mug is again the current page for the checks below.
        layout(activity);

        ViewGroup pictures = mug.findViewById(R.id.linear_layout_picture_container);
        // Tapping the second picture swaps the scroll view for the zoom view.
        assertTrue(pictures.getChildAt(1).findViewById(R.id.img_picture).performClick());
        assertTrue(visible(mug, R.id.photo_view));
        assertFalse(visible(mug, R.id.scrollview_object));
        // Back while zoomed starts EmptyActivity instead of leaving. A pause and resume then
        // brings the scroll view back and hides the zoom.
        activity.onBackPressed();
        assertEquals(EmptyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        assertTrue(visible(mug, R.id.scrollview_object));
        assertFalse(visible(mug, R.id.photo_view));

        // Tapping the list value opens a dialog with one row per value: S, M and L.
        assertTrue(params.getChildAt(0).findViewById(R.id.tv_list).performClick());
        ViewGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.linear_layout_list);
        assertEquals(3, choices.getChildCount());
        assertTrue(choices.getChildAt(2).findViewById(R.id.tv_title).performClick());
        // params is looked up again because picking a value may rebuild the parameter rows.
        params = mug.findViewById(R.id.linear_layout_container);
        assertEquals("L ", text(params.getChildAt(0), R.id.tv_list));
        assertEquals("Gift wrapping (+ " + UtilsApp.formatPrice(3, "EUR") + ")", text(mug, R.id.checkBox_paquet_cadeau));
        assertTrue(mug.findViewById(R.id.checkBox_paquet_cadeau).performClick());

        // The cart line price is 12.50 plus 3 for gift wrapping, which gives 15.5.
        assertTrue(mug.findViewById(R.id.tv_add_to_cart).performClick());
        Order line = Session._local_cart.get(0);
        assertEquals(15.5, Double.parseDouble(line.sPrice), 0.001);
        assertEquals("Y", line.sGift);
        // The chosen size goes into the description as "Size: L " followed by a newline. The
        // description is passed as the failure message.
        assertTrue(line.sDescription, line.sDescription.contains("Size: L \n"));
    }

    @Test
    public void askAQuestionOpensTheMailAppAddressedToTheShop() {
        store.params.put("email_contact", "hello@shop.example");
        product("Blue mug", "12.50", "CATEGORIES", "Mugs", "DESCRIPTION", "Stoneware");
        categoryList("Our mugs", "Mugs");
        ObjectActivity activity = openCard(home(), 0).get();
        assertTrue(page(activity, 0).findViewById(R.id.tv_ask_question).performClick());
        // The mail intent comes wrapped in a chooser, so the SENDTO intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("hello@shop.example", mail.getData().getSchemeSpecificPart());
        assertEquals("My Boutique / question about Blue mug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body names the product with its description in parentheses.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Blue mug (Stoneware)"));
    }

    @Test
    public void soldOutProductsFollowTheShowIfNoStockAndShowSoldSettings() {
        // STOCK 0 makes the mug sold out. Spoon has no STOCK tag.
        product("Blue mug", "12.50", "CATEGORIES", "Mugs", "STOCK", "0");
        product("Spoon", "4", "CATEGORIES", "Mugs");
        categoryList("Our mugs", "Mugs");
        // With neither setting, the sold-out mug is left out of the home row and only Spoon shows.
        assertEquals(List.of("Spoon"), cardNames(row(home(), 0)));

        // With show_sold set to Y, the card comes back with the sold label instead of a price, and
        // its page hides the price block.
        store.params.put("show_sold", "Y");
        // home() is called again so that a new main screen reads the changed setting.
        MainActivity main = home();
        View card = row(main, 0).getChildAt(0);
        assertEquals("Blue mug", text(card, R.id.tv_name));
        assertTrue(card.findViewById(R.id.tv_sold).isShown());
        assertFalse(card.findViewById(R.id.tv_price).isShown());
        View page = page(openCard(main, 0).get(), 0);
        assertTrue(visible(page, R.id.tv_show_sold));
        assertFalse(visible(page, R.id.linear_layout_price));

        // With show_object_if_no_stock alone, the card and page look like any product with a
        // price, except that the page has no stock line.
        store.params.put("show_sold", "N");
        store.params.put("show_object_if_no_stock", "Y");
        main = home();
        card = row(main, 0).getChildAt(0);
        assertEquals("Blue mug", text(card, R.id.tv_name));
        assertTrue(card.findViewById(R.id.tv_price).isShown());
        assertFalse(card.findViewById(R.id.tv_sold).isShown());
        page = page(openCard(main, 0).get(), 0);
        assertFalse(visible(page, R.id.tv_show_sold));
        assertTrue(visible(page, R.id.linear_layout_price));
        assertFalse(visible(page, R.id.tv_stock));
    }
}
