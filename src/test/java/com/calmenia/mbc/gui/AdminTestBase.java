package com.calmenia.mbc.gui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.ShopTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Helpers of the admin screen tests: the way in as the admin, menus, pickers and pictures. */
abstract class AdminTestBase extends ShopTest {

    /** A visitor (no stored login) starts the app and enters the shop. */
    protected MainActivity customer() {
        Session.setEmail("");
        return enterStore();
    }

    protected static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
        click(from, id);
        return start(from, screen);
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
