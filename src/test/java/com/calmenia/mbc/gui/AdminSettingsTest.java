/*
 * Drives the admin's settings screens under Robolectric and checks that each change reaches the
 * shared store and, where it matters, the customer's screens. The tests cover the 20
 * product-parameter slots and how the product editor offers them, the home category lists, the
 * store options with their pictures, and the terms and lock switch. Each test opens a screen from
 * the admin screen, fills views or dialogs, saves from the menu, waits until the work ends, then
 * reads store.params, store.paramBoutique or store.lists. Opening customer() afterwards shows what
 * a shopper sees. The choose and row helpers pick a category in the latest dialog and read a home
 * list as title, status and category.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.calmenia.mbc.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Jobs A11 to A16: product parameters, home lists, store settings and pictures, terms, lock. */
public class AdminSettingsTest extends AdminTestBase {

    @Test
    public void productParametersAreSavedAndOfferedInTheEditor() {
        AdminActivity admin = adminScreen();
        AdminBoutiqueParamActivity params = open(admin, R.id.tv_settings_objects, AdminBoutiqueParamActivity.class);
        ViewGroup slots = params.findViewById(R.id.linear_layout_params);
        // The parameter screen always offers 20 slots, filled or not.
        assertEquals(20, slots.getChildCount());
        View colour = slots.getChildAt(0);
        type(colour, R.id.edt_param_name, "Colour");
        // Each tap moves the type on by one step: three taps reach the list type, and the single
        // tap on the second slot gives the whole-number type that is saved as "INT".
        for (int i = 0; i < 3; i++) colour.findViewById(R.id.tv_param_type).performClick();
        assertEquals(params.getString(R.string.param_type_list), text(colour, R.id.tv_param_type));
        // Spaces around the values are dropped on save, so " red ;  blue; green " is stored as
        // "red;blue;green".
        type(colour, R.id.edt_param_values, " red ;  blue; green ");
        View pages = slots.getChildAt(1);
        type(pages, R.id.edt_param_name, "Pages");
        type(pages, R.id.edt_param_unit, "p");
        pages.findViewById(R.id.tv_param_type).performClick();
        select(params, R.id.menu_save);
        waitFor(() -> params.getString(R.string.save_object_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Map.of("PARAM_NAME", "Colour", "PARAM_TYPE", "LIST", "PARAM_UNIT", "", "PARAM_VALUES", "red;blue;green"),
                store.paramBoutique.get(0));
        assertEquals(Map.of("PARAM_NAME", "Pages", "PARAM_TYPE", "INT", "PARAM_UNIT", "p", "PARAM_VALUES", ""),
                store.paramBoutique.get(1));

        click(admin, R.id.tv_add_object);
        waitFor(() -> shadowOf(admin).peekNextStartedActivity() != null);
        AdminEditObjectActivity edit = start(admin, AdminEditObjectActivity.class);
        ViewGroup rows = edit.findViewById(R.id.linear_layout_params);
        // Only the 2 filled slots become editor rows: the list slot as a switch and the number
        // slot as a text field.
        assertEquals(2, rows.getChildCount());
        assertEquals(edit.getString(R.string.list_detail, "red;blue;green"), text(rows.getChildAt(0), R.id.tv_title_list));
        assertTrue(rows.getChildAt(0).findViewById(R.id.switch_list).isShown());
        assertEquals("Pages", text(rows.getChildAt(1), R.id.tv_title_param));
        assertTrue(rows.getChildAt(1).findViewById(R.id.edt_param_value).isShown());
    }

    @Test
    public void productParametersNotSentWithoutTheNetworkSaySo() {
        AdminBoutiqueParamActivity params = open(adminScreen(), R.id.tv_settings_objects, AdminBoutiqueParamActivity.class);
        type(((ViewGroup) params.findViewById(R.id.linear_layout_params)).getChildAt(0), R.id.edt_param_name, "Colour");
        serverDown();
        select(params, R.id.menu_save);
        waitForTasks();
        // With the server down, the save reports that the parameters were not sent.
        assertEquals(params.getString(R.string.save_param_not_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryListsAreAddedReorderedDisabledAndSaved() {
        store.addObject(Map.of("NAME", "Green tea", "CATEGORIES", "Tea", "PRICE", "5"));
        store.addObject(Map.of("NAME", "Espresso", "CATEGORIES", "Coffee", "PRICE", "3"));
        AdminBoutiqueListsActivity lists = open(adminScreen(), R.id.tv_manage_boutique, AdminBoutiqueListsActivity.class);
        click(lists, R.id.tv_add_list_category);
        choose("Tea");
        click(lists, R.id.tv_add_list_category);
        choose("Coffee");
        click(lists, R.id.tv_add_list_category);
        // The third dialog is dismissed without a choice; the list still ends with 3 rows, the two
        // chosen categories among them.
        ShadowDialog.getLatestDialog().dismiss();
        ViewGroup categories = lists.findViewById(R.id.linear_layout_categories);
        assertEquals(3, categories.getChildCount());
        assertEquals("Coffee", text(categories.getChildAt(1), R.id.edt_title_categories));

        categories.getChildAt(1).findViewById(R.id.img_contextual_menu).performClick();
        // Moving Coffee up puts it first, and then the second row, Tea, is switched off.
        lists.onMenuItemClick(new RoboMenuItem(R.id.menu_move_up));
        assertEquals("Coffee", text(categories.getChildAt(0), R.id.tv_categories));
        categories.getChildAt(1).findViewById(R.id.switch_categories).performClick();
        select(lists, R.id.menu_save);
        waitFor(lists::isFinishing);

        // The two new lists are stored at indexes 3 and 4 in their new order: Coffee is enabled
        // ("Y") and Tea is disabled ("N"). Only Coffee reaches the customer's home screen.
        assertEquals(5, store.lists.size());
        assertEquals(List.of("Coffee", "Y", "Coffee"), row(3));
        assertEquals(List.of("Tea", "N", "Tea"), row(4));
        assertEquals(List.of("Coffee"), homeTitles(customer()));
    }

    @Test
    public void storeSettingsAreSaved() {
        AdminBoutiqueActivity shop = open(adminScreen(), R.id.tv_options_store, AdminBoutiqueActivity.class);
        click(shop, R.id.img_select_background_color);
        Dialog colour = ShadowDialog.getLatestDialog();
        View root = colour.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // The touch falls on the bottom-right corner of the saturation and brightness square,
        // which is zero brightness, so the colour picked is black, "#000000".
        View satVal = colour.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        satVal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, satVal.getWidth(), satVal.getHeight(), 0));
        ((android.app.AlertDialog) colour).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work on the main thread so the dialog's positive callback reaches the
        // form.
        ShadowLooper.idleMainLooper();

        click(shop, R.id.tv_currency);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_currency_3).performClick();
        click(shop, R.id.tv_default_sort_order);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sort_3).performClick();
        View form = shop.getWindow().getDecorView();
        type(form, R.id.edt_email_contact, "contact@shop.example");
        type(form, R.id.edt_slogan, "Fresh every day");
        type(form, R.id.edt_welcome_message, "Hello");
        type(form, R.id.edt_advert_msg, "Summer sale");
        // The month argument 6 is expected to come out as 07 in the advert, so months are counted
        // from zero. The date is stored before the advert text, joined by ";".
        pickDate(shop, R.id.tv_title_date, 2030, 6, 14);
        type(form, R.id.edt_paypal_client_id, "CLIENT-1");
        type(form, R.id.edt_paypal_return_url, "https://shop.example/paid");
        click(shop, R.id.switch_paypal);
        select(shop, R.id.menu_save);
        // The progress bar going away marks the end of the save.
        waitFor(() -> shop.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        assertEquals("https://shop.example/paid", store.params.get("paypal_return_url"));
        assertEquals("#000000", store.params.get("background"));
        assertEquals("GBP", store.params.get("default_currency"));
        assertEquals("3", store.params.get("default_sort_order"));
        assertEquals("contact@shop.example", store.params.get("email_contact"));
        assertEquals("Fresh every day", store.params.get("slogan"));
        assertEquals("Hello", store.params.get("welcome_message"));
        assertEquals("2030-07-14;Summer sale", store.params.get("advert"));
        assertEquals("CLIENT-1", store.params.get("paypal_client_id"));
        // Turning on the switch is expected to store the "live" environment.
        assertEquals("live", store.params.get("paypal_environment"));
    }

    @Test
    public void leavingTheSettingsWithoutSavingOffersToKeepOrRollBack() {
        store.params.put("slogan", "Old");
        AdminActivity admin = adminScreen();
        AdminBoutiqueActivity shop = open(admin, R.id.tv_options_store, AdminBoutiqueActivity.class);
        type(shop.getWindow().getDecorView(), R.id.edt_slogan, "New");
        shop.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shop.isFinishing());

        AdminBoutiqueActivity again = open(admin, R.id.tv_options_store, AdminBoutiqueActivity.class);
        assertEquals("Old", text(again.getWindow().getDecorView(), R.id.edt_slogan));
        type(again.getWindow().getDecorView(), R.id.edt_slogan, "New");
        again.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "New".equals(store.params.get("slogan")) && again.isFinishing());
    }

    @Test
    public void leavingAfterChangingOnlyTheSloganAsksToSave() {
        store.params.put("advert", "2030-07-14;Summer sale");
        AdminBoutiqueActivity shop = open(adminScreen(), R.id.tv_options_store, AdminBoutiqueActivity.class);
        type(shop.getWindow().getDecorView(), R.id.edt_slogan, "New");
        shop.onBackPressed();
        // Changing only the slogan still counts as a change, so back shows the dialog and the
        // screen stays open.
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shop.isFinishing());
    }

    @Test
    public void welcomePictureAndBannerAreUploadedRotatedAndTheBannerRemoved() throws IOException {
        AdminBoutiqueActivity shop = open(adminScreen(), R.id.tv_options_store, AdminBoutiqueActivity.class);
        click(shop, R.id.tv_select_file);
        // The GIF is expected to be refused with the upload error toast, leaving the form usable.
        pick(shop, "welcome.gif", "GIF89a".getBytes());
        assertEquals(shop.getString(R.string.error_while_upload_new_picture), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(shop, R.id.scrollview_boutique));
        click(shop, R.id.tv_select_file);
        pick(shop, "welcome.png", png(60, 30));
        File welcome = new File(store.dir("logo"), "welcome.png");
        waitFor(() -> welcome.isFile() && shown(shop, R.id.scrollview_boutique));
        click(shop, R.id.img_rotate);
        // A rotation swaps the stored picture's sides, 60x30 to 30x60, and later the banner's
        // 100x20 to 20x100.
        waitFor(() -> size(welcome).equals("30x60") && shown(shop, R.id.scrollview_boutique));
        click(shop, R.id.tv_select_camera);
        photograph(shop);
        File camera = new File(store.dir("logo"), "camera.jpg");
        waitFor(() -> camera.isFile() && shown(shop, R.id.scrollview_boutique));
        // The banner view stays hidden until a banner has been uploaded.
        assertFalse(shown(shop, R.id.img_banner_picture));
        click(shop, R.id.tv_banner_picture);
        pick(shop, "banner.png", png(100, 20));
        File banner = new File(store.dir("logo"), "banner.png");
        waitFor(() -> banner.isFile() && shown(shop, R.id.img_banner_picture));
        click(shop, R.id.img_banner_rotate2);
        waitFor(() -> size(banner).equals("20x100") && shown(shop, R.id.scrollview_boutique));
        select(shop, R.id.menu_save);
        waitFor(() -> shop.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("banner.png", store.params.get("banner_picture"));
        // The camera picture replaced welcome.png as the welcome picture, because the last upload
        // wins.
        assertEquals("camera.jpg", store.params.get("welcome_picture"));
        assertTrue(shown(customer(), R.id.img_banner_picture));

        AdminBoutiqueActivity again = open(adminScreen(), R.id.tv_options_store, AdminBoutiqueActivity.class);
        click(again, R.id.img_remove_banner);
        waitFor(() -> !banner.exists() && shown(again, R.id.scrollview_boutique));
        assertFalse(shown(again, R.id.img_banner_picture));
        // Removing the banner deletes its file and stores an empty name, which hides it from
        // customers.
        assertEquals("", store.params.get("banner_picture"));
        assertFalse(shown(customer(), R.id.img_banner_picture));
    }

    @Test
    public void newTermsOfSaleReachTheCustomers() {
        AdminEditCGVActivity cgv = open(adminScreen(), R.id.tv_cgv, AdminEditCGVActivity.class);
        type(cgv.getWindow().getDecorView(), R.id.edt_cgv, "Goods are sent within 3 days.");
        select(cgv, R.id.menu_save);
        waitFor(() -> cgv.getString(R.string.save_object_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Goods are sent within 3 days.", store.params.get("cgv"));
        CGVActivity terms = open(customer(), R.id.tv_cgv, CGVActivity.class);
        assertEquals("Goods are sent within 3 days.", text(terms.getWindow().getDecorView(), R.id.tv_cgv));
    }

    @Test
    public void lockingTheShopShowsCustomersTheLockMessageAndUnlockingRestores() {
        AdminActivity admin = adminScreen();
        click(admin, R.id.tv_lock_boutique);
        // The button's label switches as soon as it is tapped, before the store has "Y"; a second
        // tap restores the label and sets "N".
        assertEquals(admin.getString(R.string.disable_lock_admin), text(admin.getWindow().getDecorView(), R.id.tv_lock_boutique));
        waitFor(() -> "Y".equals(store.params.get("lock_admin")));
        MainActivity locked = customer();
        assertTrue(shown(locked, R.id.tv_lock_admin));
        assertEquals(locked.getString(R.string.lock_admin, locked.getString(R.string.app_name)),
                text(locked.getWindow().getDecorView(), R.id.tv_lock_admin));

        AdminActivity again = adminScreen();
        click(again, R.id.tv_lock_boutique);
        assertEquals(again.getString(R.string.enable_lock_admin), text(again.getWindow().getDecorView(), R.id.tv_lock_boutique));
        waitFor(() -> "N".equals(store.params.get("lock_admin")));
        assertFalse(shown(customer(), R.id.tv_lock_admin));
    }

    /**
     * Clicks the first row of the latest dialog whose title matches, and fails the test if none
     * does.
     */
    private static void choose(String category) {
        ViewGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.linear_layout_list);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (text(choices.getChildAt(i), R.id.tv_title).equals(category)) {
                choices.getChildAt(i).findViewById(R.id.tv_title).performClick();
                return;
            }
        }
        throw new AssertionError("no category " + category);
    }

    @Test
    public void adminEntriesShowOnlyForTheAdmin() {
        assertTrue(shown(adminScreen(), R.id.tv_options_store));
        store.addUser("ann@shop.example", "secret", "CUSTOMER", "ACTIVATED");
        rememberLogin("ann@shop.example");
        enterStore();
        // The screen is built directly, without going through a shop screen, so that it reads the
        // customer's remembered login.
        AdminActivity screen = org.robolectric.Robolectric.buildActivity(AdminActivity.class).setup().get();
        assertFalse(shown(screen, R.id.tv_options_store));
        assertFalse(shown(screen, R.id.tv_lock_boutique));
    }

    private List<String> row(int i) {
        Map<String, String> list = store.lists.get(i);
        return List.of(list.get("TITLE"), list.get("STATUS"), list.get("CATEGORY"));
    }
}
