package com.calmenia.mbc.gui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.ShopTest;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Helpers of the catalogue tests: products and lists on the stand-in, the home rows, menus, the drawer. */
abstract class BrowseTestBase extends ShopTest {

    /** A product on the stand-in: name, price, then tag/value pairs. */
    protected Map<String, String> product(String name, String price, String... pairs) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("NAME", name);
        f.put("PRICE", price);
        for (int i = 0; i < pairs.length; i += 2) {
            f.put(pairs[i], pairs[i + 1]);
        }
        return store.addObject(f);
    }

    /** A home list of one category, after the three fixed lists. */
    protected void categoryList(String title, String category) {
        Map<String, String> l = new LinkedHashMap<>();
        l.put("TYPE", "CATEGORY");
        l.put("STATUS", "Y");
        l.put("TITLE", title);
        l.put("LESS_THAN", "");
        l.put("CATEGORY", category);
        store.lists.add(l);
    }

    /** Enters the store and waits until the home lists are built. */
    protected MainActivity home() {
        MainActivity main = enterStore();
        waitFor(() -> shown(main, R.id.constraint_layout));
        layout(main);
        return main;
    }

    /** Lays the screen out, as a frame would (lists and pagers create their rows then). */
    protected static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    /** The home rows shown: title of each list. */
    protected static List<String> listTitles(MainActivity main) {
        ViewGroup container = main.findViewById(R.id.linear_layout_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            titles.add(text(container.getChildAt(i), R.id.tv_title));
        }
        return titles;
    }

    /** The product cards of home row i. */
    protected static RecyclerView row(MainActivity main, int i) {
        ViewGroup container = main.findViewById(R.id.linear_layout_container);
        return container.getChildAt(i).findViewById(R.id.lv_articles);
    }

    /** Names on the cards of a home row. */
    protected static List<String> cardNames(RecyclerView row) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            names.add(text(row.getChildAt(i), R.id.tv_name));
        }
        return names;
    }

    /** Names of the products a grid or list screen shows, in order. */
    protected static List<String> shownNames(Activity activity) {
        AdapterView<?> view = activity.findViewById(shown(activity, R.id.gv_objects) ? R.id.gv_objects : R.id.lv_objects);
        assertTrue(view.isShown());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(text(view.getAdapter().getView(i, null, view), R.id.tv_name));
        }
        return names;
    }

    protected static void openDrawer(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
    }

    protected static void closeDrawer(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        layout(main);
    }
}
