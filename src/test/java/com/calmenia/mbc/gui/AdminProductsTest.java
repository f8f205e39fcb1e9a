/*
 * Drives the admin's product screens end to end under Robolectric against the shared store field:
 * each test seeds store objects, shipping modes or parameter slots, opens a screen from the admin
 * screen, acts on its views and menus, then checks both what is shown and what the store holds.
 * Background work is awaited with waitFor and waitForTasks, and serverDown makes later requests
 * fail so that error toasts and rollbacks can be checked. Holding the store's monitor in a
 * synchronized block keeps a request pending while the screen is recreated or paused. The private
 * helpers find list rows by their name text and build parameter-slot and shipping-mode maps.
 */
package com.calmenia.mbc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.removeDownloadFile.RemoveDownloadFile;
import com.calmenia.mbc.task.removeObject.RemoveObject;
import com.calmenia.mbc.utils.UtilsApp;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Jobs A6 to A10 and A17: the admin's products, their photos and file, and the shipping rates. */
public class AdminProductsTest extends AdminTestBase {

    @Test
    public void productListFiltersChangesStockAndRemovesAProduct() {
        // The store numbers objects in the order they are added, so Mug, Tee and Draft are later
        // looked up as "1", "2" and "3".
        store.addObject(Map.of("NAME", "Mug", "STOCK", "3", "PRICE", "8"));
        store.addObject(Map.of("NAME", "Tee", "STOCK", "0", "STATUS", "PUBLISH NEW", "PRICE", "15"));
        store.addObject(Map.of("NAME", "Draft", "STATUS", "EDIT"));
        AdminAllObjectsActivity list = open(adminScreen(), R.id.tv_manage_objects, AdminAllObjectsActivity.class);
        ListView rows = list.findViewById(R.id.lv_objects);
        assertEquals(Set.of("Mug", "Tee", "Draft"), names(rows));

        BottomNavigationView tabs = list.findViewById(R.id.toolbar_navigation);
        // The new tab keeps only the "PUBLISH NEW" product and the archive tab only the "EDIT"
        // draft; the all tab is selected again so that later row lookups see every product.
        tabs.setSelectedItemId(R.id.menu_new);
        assertEquals(Set.of("Tee"), names(rows));
        tabs.setSelectedItemId(R.id.menu_archive);
        assertEquals(Set.of("Draft"), names(rows));
        tabs.setSelectedItemId(R.id.menu_all);

        // Each plus or minus tap changes the stock by one and sends it; 3 becomes 4 in the store
        // and on the row, and then goes back to 3.
        row(rows, "Mug").findViewById(R.id.img_plus_1).performClick();
        waitForTasks();
        assertEquals("4", store.object("1").get("STOCK"));
        assertEquals(stock(list, 4), text(row(rows, "Mug"), R.id.tv_stock));
        row(rows, "Mug").findViewById(R.id.img_minus_1).performClick();
        waitForTasks();
        assertEquals("3", store.object("1").get("STOCK"));

        row(rows, "Draft").findViewById(R.id.img_contextual_menu).performClick();
        list.onMenuItemClick(new RoboMenuItem(R.id.menu_remove));
        // Both the store record and the list row must be gone before the names are compared,
        // because the removal finishes in the background.
        waitFor(() -> store.object("3") == null && names(rows).size() == 2);
        assertEquals(Set.of("Mug", "Tee"), names(rows));

        // The menu offers only one sort direction at a time, so two passes cover both. An
        // ascending sort puts Mug before Tee, and a descending one puts Tee first.
        for (int i = 0; i < 2; i++) {   // the sort entry on offer sorts as its title says
            Menu menu = menu(list);
            MenuItem sort = menu.findItem(R.id.menu_sort_az_object).isVisible()
                    ? menu.findItem(R.id.menu_sort_az_object) : menu.findItem(R.id.menu_sort_za_object);
            select(list, sort.getItemId());
            String first = sort.getTitle().toString().endsWith(", ascending") ? "Mug" : "Tee";
            assertEquals(first, text(rows.getAdapter().getView(0, null, rows), R.id.tv_name));
        }
    }

    @Test
    public void stockNeverGoesBelowZeroAndTheNoStockShortcutListsOnlyEmptyOnes() {
        store.addObject(Map.of("NAME", "Mug", "STOCK", "3"));
        store.addObject(Map.of("NAME", "Tee", "STOCK", "0"));
        AdminActivity admin = adminScreen();
        // The no-stock shortcut is shown because Tee starts with a stock of zero.
        assertTrue(shown(admin, R.id.tv_object_no_stock));
        AdminAllObjectsActivity list = open(admin, R.id.tv_object_no_stock, AdminAllObjectsActivity.class);
        ListView rows = list.findViewById(R.id.lv_objects);
        assertEquals(Set.of("Tee"), names(rows));

        // The store now holds 5 while the list still shows 0. The minus tap keeps the shown value
        // at 0, not -1, and the store ends at "0", so the screen sends its own clamped value
        // rather than decrementing the store's.
        store.object("2").put("STOCK", "5");
        row(rows, "Tee").findViewById(R.id.img_minus_1).performClick();
        assertEquals(stock(list, 0), text(row(rows, "Tee"), R.id.tv_stock));
        waitForTasks();
        assertEquals("0", store.object("2").get("STOCK"));

        // Choosing this menu entry lists both products again, Tee included.
        select(list, R.id.menu_with_stock);
        assertEquals(Set.of("Mug", "Tee"), names(rows));
    }

    @Test
    public void stockChangeTheServerNeverGotIsPutBack() {
        store.addObject(Map.of("NAME", "Mug", "STOCK", "3"));
        AdminAllObjectsActivity list = open(adminScreen(), R.id.tv_manage_objects, AdminAllObjectsActivity.class);
        ListView rows = list.findViewById(R.id.lv_objects);
        // The server is taken down before the tap, so the increment from 3 to 4 fails and the row
        // is expected to show 3 again.
        serverDown();
        row(rows, "Mug").findViewById(R.id.img_plus_1).performClick();
        waitForTasks();
        assertEquals(stock(list, 3), text(row(rows, "Mug"), R.id.tv_stock));
    }

    @Test
    public void removalRunningWhileTheListRotatesEndsOnTheNewList() {
        store.addObject(Map.of("NAME", "Mug", "STOCK", "3"));
        store.addObject(Map.of("NAME", "Draft", "STATUS", "EDIT"));
        AdminActivity admin = adminScreen();
        click(admin, R.id.tv_manage_objects);
        ActivityController<AdminAllObjectsActivity> list = controller(admin, AdminAllObjectsActivity.class);
        // The removal is started and seen in progress while the lock is held, so the screen is
        // recreated before the removal can finish. The final check proves that the result reaches
        // the new activity's list.
        synchronized (store) {   // the stand-in answers once the screen has rotated
            row(list.get().findViewById(R.id.lv_objects), "Draft").findViewById(R.id.img_contextual_menu).performClick();
            list.get().onMenuItemClick(new RoboMenuItem(R.id.menu_remove));
            waitFor(() -> RemoveObject.getInstance().isInProgress());
            list.recreate();
        }
        waitFor(() -> shown(list.get(), R.id.lv_objects));
        assertEquals(Set.of("Mug"), names(list.get().findViewById(R.id.lv_objects)));
    }

    @Test
    public void newProductIsFilledSavedAndShownOnTheHomeList() {
        // Two parameter slots are seeded: slot 1 is a list, shown as a switch, and slot 2 is a
        // whole number with unit "p". The shipping mode gives the calculated-price option a
        // default, and list 1 is enabled so that it appears on the customer's home screen.
        store.paramBoutique.set(0, slot("Colour", "LIST", "", "red;blue"));
        store.paramBoutique.set(1, slot("Pages", "INT", "p", ""));
        store.shippingModes.add(mode("Post", "1000", "5", "48"));
        store.lists.get(1).put("STATUS", "Y");
        AdminEditObjectActivity edit = newProduct();
        // Opening the editor has already created the product in the store, so its id can be read
        // before anything is saved.
        String id = store.objects.get(0).get("ID");

        type(edit.getWindow().getDecorView(), R.id.edt_name, "Notebook");
        // The comma decimal "12,50" is expected to be stored as "12.50".
        type(edit.getWindow().getDecorView(), R.id.edt_price, "12,50");
        type(edit.getWindow().getDecorView(), R.id.edt_stock, "5");
        click(edit, R.id.tv_status);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_status_2).performClick();
        click(edit, R.id.tv_category);
        Dialog categories = ShadowDialog.getLatestDialog();
        type(categories.getWindow().getDecorView(), R.id.edt_new_category, "Paper");
        categories.findViewById(R.id.img_new_category).performClick();
        ViewGroup params = edit.findViewById(R.id.linear_layout_params);
        // The editor adds one row for each filled parameter slot, and here there are 2. Turning on
        // the list switch stores "Y" under P_1, and the value typed in row 2 is stored under P_2.
        assertEquals(2, params.getChildCount());
        params.getChildAt(0).findViewById(R.id.switch_list).performClick();
        type(params.getChildAt(1), R.id.edt_param_value, "96");
        click(edit, R.id.switch_gift);
        type(edit.getWindow().getDecorView(), R.id.edt_price_gift, "2");
        click(edit, R.id.rb_calculated_price);
        // Choosing a calculated price fills in the only shipping mode, Post.
        assertEquals("Post", text(edit.getWindow().getDecorView(), R.id.tv_shipping_mode));
        type(edit.getWindow().getDecorView(), R.id.edt_weight, "300");
        select(edit, R.id.menu_save);
        waitFor(edit::isFinishing);

        assertEquals(edit.getString(R.string.save_object_done), ShadowToast.getTextOfLatestToast());
        Map<String, String> saved = store.object(id);
        assertEquals("Notebook", saved.get("NAME"));
        assertEquals("12.50", saved.get("PRICE"));
        assertEquals("5", saved.get("STOCK"));
        assertEquals("PUBLISH NEW", saved.get("STATUS"));
        assertEquals("Paper", saved.get("CATEGORIES"));
        assertEquals("Y", saved.get("P_1"));
        assertEquals("96", saved.get("P_2"));
        assertEquals("Y", saved.get("GIFT"));
        assertEquals("2", saved.get("PRICE_GIFT"));
        assertEquals("Post", saved.get("SHIPPING_MODE"));
        assertEquals("300", saved.get("WEIGHT"));
        // The saved product makes enabled list 1 show up on the customer's home screen.
        assertTrue(homeTitles(customer()).contains(store.lists.get(1).get("TITLE")));
    }

    @Test
    public void leavingAnUntouchedNewProductRemovesItFromTheStandIn() {
        // Opening a new product creates one record at once; pressing back on an untouched form
        // removes it and closes the screen.
        AdminEditObjectActivity edit = newProduct();
        assertEquals(1, store.objects.size());
        edit.onBackPressed();
        waitFor(() -> store.objects.isEmpty() && edit.isFinishing());
    }

    @Test
    public void removalOrSaveWhileTheServerIsDownIsReported() {
        AdminEditObjectActivity edit = newProduct();
        serverDown();
        // With the server down, the removal that back triggers fails; the screen stays open with
        // the form shown and a not-done toast.
        edit.onBackPressed();   // an untouched new product is removed
        waitForTasks();
        assertEquals(edit.getString(R.string.remove_object_not_done), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(edit, R.id.scroll_object));

        type(edit.getWindow().getDecorView(), R.id.edt_name, "Notebook");
        select(edit, R.id.menu_save);
        // The save also fails, but the screen still finishes and reports the failure in a toast.
        waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.save_object_not_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraAnswerWithoutAPhotoGivesTheFormBack() {
        store.addObject(Map.of("NAME", "Mug", "PRICE", "8"));
        AdminEditObjectActivity edit = editFirstProduct();
        click(edit, R.id.tv_add_from_camera);
        // An empty Intent stands for a camera result with no photo, which gives an error toast and
        // shows the form again.
        answer(edit, new Intent());
        assertEquals(edit.getString(R.string.error_add_picture_from_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(edit, R.id.scroll_object));
    }

    @Test
    public void photosArePickedPhotographedRotatedAndRemoved() throws IOException {
        store.addObject(Map.of("NAME", "Mug", "PRICE", "8"));
        AdminEditObjectActivity edit = editFirstProduct();
        click(edit, R.id.tv_add_picture);
        // Pictures are stored as object_<id>-<n>.jpg in the photos folder, numbered in the order
        // they are added. The test expects the picked 80x40 PNG to be stored at 800x400.
        pick(edit, "photo.png", png(80, 40));
        File first = new File(store.dir("photos"), "object_1-1.jpg");
        waitFor(() -> first.isFile() && shown(edit, R.id.scroll_object));
        click(edit, R.id.tv_add_from_camera);
        photograph(edit);
        File second = new File(store.dir("photos"), "object_1-2.jpg");
        waitFor(() -> second.isFile() && shown(edit, R.id.scroll_object));
        ViewGroup photos = edit.findViewById(R.id.linear_layout_images);
        assertEquals(2, photos.getChildCount());

        assertEquals("800x400", size(first));
        // Rotating a quarter turn swaps width and height, so 800x400 becomes 400x800.
        photos.getChildAt(0).findViewById(R.id.img_picture_rotate2).performClick();
        waitFor(() -> size(first).equals("400x800"));
        photos.getChildAt(1).findViewById(R.id.img_picture_remove).performClick();
        waitFor(() -> !second.exists() && photos.getChildCount() == 1);

        select(edit, R.id.menu_save);
        waitFor(edit::isFinishing);
        // Only the remaining picture is saved, with each name ending in ";".
        assertEquals("object_1-1.jpg;", store.object("1").get("IMAGES"));
    }

    @Test
    public void downloadableFileIsAttachedAndRemoved() {
        store.addObject(Map.of("NAME", "E-book", "PRICE", "5"));
        AdminEditObjectActivity edit = editFirstProduct();
        click(edit, R.id.tv_download_file);
        pick(edit, "manual.zip", "PK zip".getBytes());
        // The picked file keeps its own name in the download folder. A downloadable product hides
        // the shipping and gift panels, and removing the file shows the shipping panel again.
        File file = new File(store.dir("download"), "manual.zip");
        waitFor(() -> file.isFile() && shown(edit, R.id.tv_downloaded_filename));
        assertEquals("manual.zip", text(edit.getWindow().getDecorView(), R.id.tv_downloaded_filename));
        assertFalse(shown(edit, R.id.linearlayout_shipping));
        assertFalse(shown(edit, R.id.linearlayout_gift));

        click(edit, R.id.tv_remove_file);
        waitFor(() -> !file.exists() && shown(edit, R.id.linearlayout_shipping));
        assertFalse(shown(edit, R.id.tv_downloaded_filename));
    }

    @Test
    public void fileRemovalCutOffByTheNetworkGivesTheFormBackWithTheFile() {
        store.addObject(Map.of("NAME", "E-book", "PRICE", "5", "DOWNLOAD_LINK", "manual.zip", "SHIPPING_MODE", "DOWNLOAD"));
        ActivityController<AdminEditObjectActivity> edit = editFirstProductController();
        // The removal request is held pending while the screen pauses and resumes, and the form
        // stays hidden. The server goes down before the lock is released, so the removal fails;
        // the form comes back and still names the file.
        synchronized (store) {   // the stand-in holds its answer
            click(edit.get(), R.id.tv_remove_file);
            waitFor(() -> RemoveDownloadFile.getInstance().isInProgress());
            edit.pause().resume();   // the admin comes back to the app meanwhile
            assertFalse(shown(edit.get(), R.id.scroll_object));
            serverDown();
        }
        waitForTasks();
        assertTrue(shown(edit.get(), R.id.scroll_object));
        assertEquals("manual.zip", text(edit.get().getWindow().getDecorView(), R.id.tv_downloaded_filename));
    }

    @Test
    public void pictureAndFileThatFailToUploadAreNotKeptOnTheProduct() throws IOException {
        store.addObject(Map.of("NAME", "Mug", "PRICE", "8"));
        ActivityController<AdminEditObjectActivity> screen = editFirstProductController();
        AdminEditObjectActivity edit = screen.get();
        // With the server down, both the picture and the file uploads fail, each with its own
        // toast.
        serverDown();
        click(edit, R.id.tv_add_picture);
        pick(edit, "photo.png", png(80, 40));
        waitForTasks();
        assertEquals(edit.getString(R.string.error_while_upload_new_picture), ShadowToast.getTextOfLatestToast());
        click(edit, R.id.tv_download_file);
        pick(edit, "manual.zip", "PK zip".getBytes());
        waitForTasks();
        assertEquals(edit.getString(R.string.error_while_upload_new_file), ShadowToast.getTextOfLatestToast());

        // Pausing and resuming redraws the form from the product's record, which holds neither the
        // failed picture nor the failed file.
        screen.pause().resume();   // the form is drawn again from the product
        assertTrue(shown(edit, R.id.scroll_object));
        assertEquals(0, ((ViewGroup) edit.findViewById(R.id.linear_layout_images)).getChildCount());
        assertFalse(shown(edit, R.id.tv_downloaded_filename));
    }

    @Test
    public void shippingRateTableShowsEachModeWithItsSteps() {
        // Two rates share the name Post, so the table is expected to show 2 modes, grouped by name
        // in the order they first appear.
        store.shippingModes.add(mode("Post", "500", "4.5", "48"));
        store.shippingModes.add(mode("Post", "2000", "9", "72"));
        store.shippingModes.add(mode("Courier", "1000", "12", "24"));
        ShippingPriceActivity rates = open(adminScreen(), R.id.tv_options_shipping_price, ShippingPriceActivity.class);
        ViewGroup modes = rates.findViewById(R.id.linearlayout_list_shipping_prices);
        assertEquals(2, modes.getChildCount());
        assertEquals("Post", text(modes.getChildAt(0), R.id.tv_title));
        assertEquals("Courier", text(modes.getChildAt(1), R.id.tv_title));
        RecyclerView steps = modes.getChildAt(0).findViewById(R.id.lv_shipping_price);
        // The RecyclerView creates no child views until it has been measured and laid out, so it
        // is given a fixed 1000x300 box first.
        steps.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        steps.layout(0, 0, 1000, 300);
        assertEquals(2, steps.getChildCount());
        // Weights are in grams: 500 is shown as "500 gr", while 2000 is shown as kilograms with
        // one decimal, "2.0 Kg". The 72 hours are shown as 3 days.
        assertEquals("500 gr", text(steps.getChildAt(0), R.id.tv_weight));
        assertEquals("2.0 Kg", text(steps.getChildAt(1), R.id.tv_weight));
        assertEquals(UtilsApp.formatPrice(9, "EUR"), text(steps.getChildAt(1), R.id.tv_price));
        assertEquals(rates.getResources().getQuantityString(R.plurals.nb_days, 3, 3), text(steps.getChildAt(1), R.id.tv_time));
    }

    /** The admin adds a product from the admin screen; its edit screen opens. */
    private AdminEditObjectActivity newProduct() {
        AdminActivity admin = adminScreen();
        click(admin, R.id.tv_add_object);
        // The click starts the editor asynchronously, so the test waits until an activity has been
        // queued before starting it.
        waitFor(() -> shadowOf(admin).peekNextStartedActivity() != null);
        return start(admin, AdminEditObjectActivity.class);
    }

    private AdminEditObjectActivity editFirstProduct() {
        return editFirstProductController().get();
    }

    private ActivityController<AdminEditObjectActivity> editFirstProductController() {
        AdminAllObjectsActivity list = open(adminScreen(), R.id.tv_manage_objects, AdminAllObjectsActivity.class);
        ListView rows = list.findViewById(R.id.lv_objects);
        // Clicking row 0 opens the editor for the first product in the list's current order.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        return controller(list, AdminEditObjectActivity.class);
    }

    /**
     * Each row is built through the adapter rather than read from the drawn children, so rows
     * outside the screen also count. Repeated names are counted once.
     */
    private static Set<String> names(ListView rows) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(text(rows.getAdapter().getView(i, null, rows), R.id.tv_name));
        }
        return names;
    }

    /**
     * Throws an AssertionError if no row shows that name, so a missing product fails the test at
     * the lookup.
     */
    private static View row(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (text(row, R.id.tv_name).equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Builds the stock text the row should show for n, using the same plural resource.
     */
    private static String stock(android.content.Context context, int n) {
        return context.getResources().getQuantityString(R.plurals.quantity_nb_stock, n, n);
    }

    /**
     * Returns a mutable copy because Map.of cannot be changed, and the seeded entries must stay
     * changeable.
     */
    private static Map<String, String> slot(String name, String type, String unit, String values) {
        return new HashMap<>(Map.of("PARAM_NAME", name, "PARAM_TYPE", type, "PARAM_UNIT", unit, "PARAM_VALUES", values));
    }

    private static Map<String, String> mode(String name, String maxWeight, String price, String hours) {
        return new HashMap<>(Map.of("NAME", name, "MAX_WEIGHT", maxWeight, "PRICE", price, "TIME", hours));
    }
}
