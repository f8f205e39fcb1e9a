package com.calmenia.mbc.gui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.ShopTest;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Helpers of the admin screen tests: the way in as the admin, menus, pickers and pictures. */
abstract class AdminTestBase extends ShopTest {

    /** The admin, remembered and with every permission granted, opens the admin screen from the shop's menu. */
    protected AdminActivity admin() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        rememberLogin(ADMIN);
        MainActivity main = enterStore();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_admin));
        return start(main, AdminActivity.class);
    }

    /** A visitor (no stored login) starts the app and enters the shop. */
    protected MainActivity customer() {
        Session.setEmail("");
        return enterStore();
    }

    /** Runs the main looper a little longer, so that a task's reply is handled before the test ends. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
        click(from, id);
        return start(from, screen);
    }

    protected static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Answers the picker or camera the activity just launched, as the system would. */
    protected static void answer(Activity activity, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    /** Answers the picker with a content Uri named name whose content is bytes. */
    protected static void pick(Activity activity, String name, byte[] bytes) {
        Uri uri = Uri.parse("content://picked/" + name);
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        answer(activity, new Intent().setData(uri));
    }

    /** Answers the camera with its small "data" thumbnail. */
    protected static void photograph(Activity activity) {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        answer(activity, new Intent().putExtra("data", bmp));
    }

    protected static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Size "WxH" of a picture file of the stand-in, "" while it is missing or being written. */
    protected static String size(File file) {
        try {
            BufferedImage image = ImageIO.read(file);
            return image == null ? "" : image.getWidth() + "x" + image.getHeight();
        } catch (IOException e) {
            return "";
        }
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /** Titles of the lists on the home screen. */
    protected static List<String> homeTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        ViewGroup container = main.findViewById(R.id.linear_layout_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            titles.add(text(container.getChildAt(i), R.id.tv_title));
        }
        return titles;
    }
}
