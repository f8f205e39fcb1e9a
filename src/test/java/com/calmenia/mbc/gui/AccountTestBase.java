package com.calmenia.mbc.gui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.ShopTest;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Helpers of the account and customer tests: the device's permissions, the login form, mails. */
abstract class AccountTestBase extends ShopTest {

    /** Main menu "account" -> the login screen. */
    protected LoginActivity openLogin(MainActivity main) {
        grantPermissions();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account));
        return start(main, LoginActivity.class);
    }

    /** Drawer user area (logged in) -> the account screen with its edit panel. */
    protected LoginActivity openAccount(MainActivity main) {
        grantPermissions();
        assertTrue(main.findViewById(R.id.left_drawer).findViewById(R.id.linearlayout_user_account).performClick());
        return start(main, LoginActivity.class);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the login form and taps "log in". */
    protected static void logIn(LoginActivity login, String email, String password) {
        type(login, R.id.edt_email, email);
        type(login, R.id.edt_password, password);
        click(login, R.id.tv_connexion);
    }

    /** Writes a JPEG of the given size (an avatar or picture as a device or the shop holds it). */
    protected static void jpeg(File file, int width, int height) throws IOException {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    protected static int[] size(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        return new int[]{image.getWidth(), image.getHeight()};
    }

    /** Runs the clock until Picasso has put a picture of that width (not the placeholder) in the view. */
    protected static void waitForPicture(ImageView view, int width) {
        long end = System.currentTimeMillis() + 15000;
        while (view.getDrawable() == null || view.getDrawable().getIntrinsicWidth() != width) {
            assertTrue("picture not shown", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    protected String lastMail() throws IOException {
        java.util.List<File> mails = store.outbox();
        assertTrue("no mail", !mails.isEmpty());
        return Files.readString(mails.get(mails.size() - 1).toPath());
    }
}
