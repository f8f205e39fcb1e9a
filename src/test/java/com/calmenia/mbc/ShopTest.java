package com.calmenia.mbc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.calmenia.mbc.gui.AdminActivity;
import com.calmenia.mbc.gui.MainActivity;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.gui.WelcomeActivity;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.paypal.checkout.approve.Approval;
import com.paypal.checkout.approve.OnApprove;
import com.paypal.checkout.order.OrderActions;
import com.paypal.checkout.paymentbutton.PaymentButtonContainer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.server.ShopServer;
import stubs.server.Store;

/**
 * Base of the screen tests: a fresh shop on the server stand-in before each test, and helpers to
 * wait for the app's background tasks and to walk from the welcome screen into the store.
 */
@RunWith(ShopTestRunner.class)
public abstract class ShopTest {

    public static final String ADMIN = "admin@shop.example";
    private static ShopServer server;
    protected Store store;

    @Before
    public void startShop() throws IOException {
        if (server == null) {
            server = ShopServer.start(ShopServer.DEFAULT_PORT, new File("target/test-shop-data"),
                    new File("stubs/server/settings.properties"));
        }
        store = server.store();
        store.reset();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * The shop server stops answering (the connection is refused), as when the device loses the
     * network; the next test starts a fresh one.
     */
    protected static void serverDown() {
        server.stop();
        server = null;
    }

    /**
     * Lets the app's background tasks finish and deliver their results before the next test: a
     * task whose result is never delivered stays RUNNING and its singleton refuses new starts.
     */
    @After
    public void settleTasks() {
        waitForTasks();
    }

    /** Waits until no background task runs or waits, and their results are delivered. */
    protected static void waitForTasks() {
        ThreadPoolExecutor pool;
        try {
            Field field = AsyncTaskExecutor.class.getDeclaredField("THREAD_POOL_EXECUTOR");
            field.setAccessible(true);
            pool = (ThreadPoolExecutor) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        BooleanSupplier quiet = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        // A worker that has just taken a task counts as active only a moment later: look twice.
        waitFor(() -> quiet.getAsBoolean() && pause() && quiet.getAsBoolean() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause();
        }
    }

    protected static boolean shown(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }

    protected static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Starts the welcome screen with the terms already accepted and waits for its "enter" button. */
    protected WelcomeActivity welcome() {
        Session.setLegalsStatus(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> shown(welcome, R.id.tv_enter_store));
        return welcome;
    }

    /** Remembers the account as logged in (as a previous login did) before the app starts. */
    protected void rememberLogin(String email) {
        Session.setEmail(email);
    }

    /** The device grants the storage and camera permissions the account and admin screens ask for. */
    protected static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Enters the store (as the remembered account, if any) and keeps the main screen's controller. */
    protected ActivityController<MainActivity> mainScreen() {
        WelcomeActivity welcome = welcome();
        click(welcome, R.id.tv_enter_store);
        return controller(welcome, MainActivity.class);
    }

    /** From the welcome screen into the store: the main screen the "enter" button starts, loaded. */
    protected MainActivity enterStore() {
        MainActivity main = mainScreen().get();
        waitForTasks();
        return main;
    }

    /** The admin, remembered as logged in, enters the store and opens the admin screen from the main menu. */
    protected ActivityController<AdminActivity> adminScreenController() {
        grantPermissions();
        rememberLogin(ADMIN);
        MainActivity main = enterStore();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_admin));
        return controller(main, AdminActivity.class);
    }

    protected AdminActivity adminScreen() {
        return adminScreenController().get();
    }

    /** Builds the activity that the given screen just started, with the intent it used. */
    protected static <T extends Activity> T start(Activity from, Class<T> expected) {
        return controller(from, expected).get();
    }

    /** Like start(), but keeps the controller so that the test can pause and resume the screen. */
    protected static <T extends Activity> ActivityController<T> controller(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The picker or camera the screen just launched answers with this data, as the system would. */
    protected static void answer(Activity activity, Intent data) {
        Intent launched = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    /** Answers the picker with a content Uri named name whose content is bytes. */
    protected static void pick(Activity activity, String name, byte[] bytes) {
        Uri uri = Uri.parse("content://picked/" + name);
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        answer(activity, new Intent().setData(uri));
    }

    /** The options menu as the screen builds it. */
    protected static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    protected static void select(Activity activity, int menuId) {
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the date field and sets that date in the picker it opens. */
    protected static void pickDate(Activity activity, int id, int year, int month, int day) {
        click(activity, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The buyer approves, with this capture id, the order that the last press of the PayPal button
     * created: the app's own OnApprove, stored by the button at setup, gets the approval.
     */
    protected static void approve(PaymentButtonContainer paypal, String captureId) {
        assertTrue("no order was created", paypal.getCreatedOrder() != null);
        OnApprove onApprove = ReflectionHelpers.getField(paypal, "onApprove");
        onApprove.onApprove(new Approval(new OrderActions(paypal.getCreatedOrderId(), captureId, paypal.getCreatedOrder())));
        ShadowLooper.idleMainLooper();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
