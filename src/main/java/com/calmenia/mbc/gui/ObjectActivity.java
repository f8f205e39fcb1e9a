/*
 * Shows every object of the current category as swipeable pages, one tab each, opening on the
 * object picked in ObjectsByCategoryActivity, and keeps the action-bar menu (cart, favorite
 * on/off, admin edit) matched to the page on screen. All data comes from Session:
 * _objectsByCategory gives the tab titles and ids, _account.sFavorite holds favorites as "F" + id
 * + ";" entries, and _bPhotoFullScreen changes what back and up do. The menu is kept in the static
 * myMenu once onCreateOptionsMenu runs, and every visibility update does nothing before that.
 * Toggling a favorite edits the string locally, starts SetFavorite, and redraws the menu again
 * when onSetFavoriteDone fires.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.ViewPagerAdapter;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.task.setFavorite.SetFavorite;
import com.calmenia.mbc.utils.UtilsApp;

public class ObjectActivity extends AppCompatActivity implements SetFavorite.SetFavoriteObservable {
    private TabLayout tabLayout;
    private ViewPager2 viewPager2;

    public static Menu myMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_object);

        // The key matches the one ObjectsByCategoryActivity puts on its Intent when an object is
        // clicked.
        String title = getIntent().getStringExtra("EXTRA_MGG_EXTRA_OBJECT_LIST_TITLE");
        setTitle(title);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setElevation(2);
        }

        viewPager2 = findViewById(R.id.viewPager2);
        tabLayout = findViewById(R.id.tabs);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(this);
        viewPager2.setAdapter(viewPagerAdapter);
        // Each tab is labeled with the sName at its position in Session._objectsByCategory, so tab
        // order follows that list, which ObjectsByCategoryActivity may have sorted.
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> {
            tab.setText(Session._objectsByCategory.get(position).sName);
        }).attach();
        // Jumps without animation to the page of Session._object, the object that was clicked in
        // the category screen.
        viewPager2.setCurrentItem(Session._objectsByCategory.indexOf(Session._object), false);

        // Refresh the favorite/edit menu items for the newly selected object
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                String sId = Session._objectsByCategory.get(position).id;
                updateMenuVisibility(sId);
            }
        });

        // Every new screen starts out of full-screen photo mode; back and up read this flag to
        // decide whether to leave.
        Session._bPhotoFullScreen = false;

        UtilsApp.updateBackground(findViewById(R.id.constraint_main));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // While a photo is full screen, up does not close the screen: it clears the flag and
        // starts EmptyActivity instead.
        if(Session._bPhotoFullScreen) {
            Session._bPhotoFullScreen = false;
            startActivity(new Intent(this, EmptyActivity.class));
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Same rule as up: leave full-screen photo mode first, and only fall back to normal back
        // handling otherwise.
        if(Session._bPhotoFullScreen) {
            Session._bPhotoFullScreen = false;
            startActivity(new Intent(this, EmptyActivity.class));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        // On return the current tab's title is re-read from the list so that a changed sName
        // shows.
        int currentItem = viewPager2.getCurrentItem();
        TabLayout.Tab tab = tabLayout.getTabAt(currentItem);
        if(tab != null) {
            tab.setText(Session._objectsByCategory.get(currentItem).sName);
        }
        // Closes the screen only when all three hold: _sShowObjectIfNoStock is not "Y", _sShowSold
        // is "N", and the shown object's nStock is 0.
        if(!Session._sShowObjectIfNoStock.equals("Y")) {
            if(Session._sShowSold.equals("N")) {
                if(Session._objectsByCategory.get(currentItem).nStock == 0) {
                    finish();
                }
            }
        }

        updateView();
        super.onResume();
    }

    private void updateView(){
        updateMenuVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.object_activity_actions, menu);

        // Kept in the static field so the page callback and onSetFavoriteDone reach the same menu;
        // until this runs, both update methods skip their work.
        ObjectActivity.myMenu = menu;
        updateMenuVisibility();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The edit item starts hidden and is shown only for a logged-in admin. The favorite check
     * includes the "F" and ";" so ids don't match inside longer ones: for id "12", "F112;" does
     * not contain "F12;". Without an account both favorite items are hidden.
     */
    private void updateMenuVisibility(String sId) {
        if(ObjectActivity.myMenu != null) {
                MenuItem menuItemFavoriteFull = ObjectActivity.myMenu.findItem(R.id.menu_favorite_on);
                MenuItem menuItemFavorite = ObjectActivity.myMenu.findItem(R.id.menu_favorite_off);
                MenuItem menuItemAdminEdit = ObjectActivity.myMenu.findItem(R.id.menu_edit);
                menuItemAdminEdit.setVisible(false);
                // Update favorite menu visibility //////////////////////////////////////////////////////////////////////////////
                if(Session._account != null) {
                    if (Session._account.sFavorite.contains("F" + sId + ";")) {
                        menuItemFavoriteFull.setVisible(true);
                        menuItemFavorite.setVisible(false);
                    } else {
                        menuItemFavoriteFull.setVisible(false);
                        menuItemFavorite.setVisible(true);
                    }
                    // Update admin menu visibility //////////////////////////////////////////////////////////////////////////////
                    if (Session._account.isAdmin()) {
                        menuItemAdminEdit.setVisible(true);
                    }
                } else {
                    menuItemFavoriteFull.setVisible(false);
                    menuItemFavorite.setVisible(false);
                }
        }
    }

    /**
     * Shows the cart when _cart and _local_cart together hold at least one entry and _bLockAdmin
     * is false, then refreshes the favorite and edit items for the current page.
     */
    private void updateMenuVisibility(){
        if(ObjectActivity.myMenu != null) {
                // Update Cart menu visibility //////////////////////////////////////////////////////////////////////////////
                MenuItem menuItemCart = ObjectActivity.myMenu.findItem(R.id.menu_cart);
                if((Session._cart.size() + Session._local_cart.size()) > 0 && !Session._bLockAdmin) {
                    menuItemCart.setVisible(true);
                } else {
                    menuItemCart.setVisible(false);
                }
                int currentItem = viewPager2.getCurrentItem();
                String sId = Session._objectsByCategory.get(currentItem).id;
                updateMenuVisibility(sId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int itemId = item.getItemId();
        if(itemId == R.id.menu_cart){
            startActivity(new Intent(this, CartActivity.class));
        } else if (itemId == R.id.menu_favorite_on || itemId == R.id.menu_favorite_off) {
            int currentItem = viewPager2.getCurrentItem();
            String sId = Session._objectsByCategory.get(currentItem).id;

            // Removes the entry if present, otherwise appends it; for example "F3;F7;" with id 7
            // becomes "F3;", and toggling again gives "F3;F7;".
            if (Session._account.sFavorite.contains("F" + sId + ";")) {
                Session._account.sFavorite = Session._account.sFavorite.replace("F" + sId + ";", "");
            } else {
                Session._account.sFavorite = Session._account.sFavorite + ("F" + sId + ";");
            }

            // The menu is redrawn right away from the local change, and redrawn again when
            // SetFavorite reports through the observer set here.
            SetFavorite.getInstance().startTask();
            SetFavorite.getInstance().setObserver(this);
            updateMenuVisibility();
        } else if (itemId == R.id.menu_edit) {
            int currentItem = viewPager2.getCurrentItem();
            Session._currentObjectBoutique = Session._objectsByCategory.get(currentItem);

            // Keeps a copy of the object made before editing starts, alongside the live instance
            // that AdminEditObjectActivity works on.
            Session._initialObjectBoutique = new ObjectBoutique(Session._currentObjectBoutique);

            startActivity(new Intent(this, AdminEditObjectActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSetFavoriteDone(boolean bSuccess) {
        updateMenuVisibility();
    }
}
