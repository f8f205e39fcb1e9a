/*
 * Lists the objects of one category from Session._objectsByCategory, either as a grid or as a
 * list, and shows only one of them according to Session.getCategoryAsGridOrList(). Sorting
 * reorders that shared list in place, hands it to both adapters and sets an action-bar subtitle
 * with the item count. The chosen sort code is saved in Session._nObjectsSortOrder and reapplied
 * in onCreate. A click stores the object in Session._object and opens ObjectActivity, whose pages
 * follow the same list, so they appear in the order chosen here.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.ObjectsByCategoryAdapter;
import com.calmenia.mbc.adapters.ObjectsByCategoryListAdapter;
import com.calmenia.mbc.utils.UtilsApp;

import java.text.Collator;
import java.util.Collections;
import java.util.Objects;

public class ObjectsByCategoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private GridView gv_objects;
    private ListView lv_objects;
    private ObjectsByCategoryAdapter adapterGrid;
    private ObjectsByCategoryListAdapter adapterList;
    private String sTitle;
    private Menu myMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_objects_by_category);

        // Kept in a field because it is passed on to ObjectActivity with each click.
        sTitle = getIntent().getStringExtra("EXTRA_MGG_TITLE");
        setTitle(sTitle);

        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setElevation(2);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        UtilsApp.updateBackground(findViewById(R.id.constraint_layout_main));

        adapterGrid = new ObjectsByCategoryAdapter(this);
        adapterList = new ObjectsByCategoryListAdapter(this);

        gv_objects = findViewById(R.id.gv_objects);
        gv_objects.setAdapter(adapterGrid);
        gv_objects.setOnItemClickListener(this);
        lv_objects = findViewById(R.id.lv_objects);
        lv_objects.setAdapter(adapterList);
        lv_objects.setOnItemClickListener(this);

        // Reapplies the last saved sort, so the order carries over each time the screen opens.
        sortObjects(Session._nObjectsSortOrder);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onResume() {
        updateView();
        super.onResume();
    }

    /**
     * True means grid; both views stay bound, and only their visibility changes.
     */
    private void updateView(){
        updateMenuVisibility();
        if(Session.getCategoryAsGridOrList()) {
            gv_objects.setVisibility(View.VISIBLE);
            lv_objects.setVisibility(View.GONE);
        } else {
            gv_objects.setVisibility(View.GONE);
            lv_objects.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.objects_by_category_actions, menu);
        myMenu = menu;
        updateMenuVisibility();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The menu offers only the mode not currently shown: list while in grid, grid while in list.
     */
    private void updateMenuVisibility(){
        if(myMenu != null) {
            MenuItem menuItemGrid = myMenu.findItem(R.id.menu_grid);
            MenuItem menuItemList = myMenu.findItem(R.id.menu_list);
            if(Session.getCategoryAsGridOrList()) {
                menuItemList.setVisible(true);
                menuItemGrid.setVisible(false);
            } else {
                menuItemList.setVisible(false);
                menuItemGrid.setVisible(true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

        Intent intent = new Intent(this, ObjectActivity.class);
        intent.putExtra("EXTRA_MGG_EXTRA_OBJECT_LIST_TITLE", sTitle);
        Session._object = Session._objectsByCategory.get(i);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        // Sort items map to codes 0 to 4 understood by sortObjects; the grid and list items save
        // the mode and then refresh both the views and the menu.
        int itemId = menuItem.getItemId();
        if(itemId == R.id.menu_sort_by_name_asc){
            sortObjects(0);
        } else if(itemId == R.id.menu_sort_by_name_desc){
            sortObjects(1);
        } else if(itemId == R.id.menu_sort_by_price_asc){
            sortObjects(2);
        } else if(itemId == R.id.menu_sort_by_price_desc){
            sortObjects(3);
        } else if(itemId == R.id.menu_sort_by_reference){
            sortObjects(4);
        } else if(itemId == R.id.menu_grid) {
            Session.setCategoryAsGridOrList(true);
            updateView();
        } else if(itemId == R.id.menu_list) {
            Session.setCategoryAsGridOrList(false);
            updateView();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Codes: 0 name ascending, 1 name descending, 2 price ascending, 3 price descending, 4 id
     * ascending. An empty list is skipped entirely, so the code is not saved then; any other
     * number is saved but sorts nothing.
     */
    private void sortObjects(int nOption) {
        if(Session._objectsByCategory.size() > 0) {
            try {

                Session._nObjectsSortOrder = nOption;
                // Count text for the subtitle, choosing the plural form that fits the list size,
                // for example 5 items.
                String sPlural = getResources().getQuantityString(R.plurals.nb_article, Session._objectsByCategory.size(), Session._objectsByCategory.size());
                if(nOption == 0) {
                    // Sort Ascending by name
                    Collator myCollator = Collator.getInstance();
                    // Primary strength compares base letters only, so case and accents are ignored
                    // and "Été" ranks equal to "ete".
                    myCollator.setStrength(Collator.PRIMARY);
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle( getString(R.string.sort_name_asc_subtitle, sPlural) );
                    Collections.sort(Session._objectsByCategory, (objectA, objectB) -> myCollator.compare(objectA.sName, objectB.sName));
                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();

                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                } else if(nOption == 1) {
                    // Sort Descending by name
                    Collator myCollator = Collator.getInstance();
                    myCollator.setStrength(Collator.PRIMARY);
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle( getString(R.string.sort_name_desc_subtitle, sPlural) );
                    // Arguments are swapped against option 0 to reverse the order.
                    Collections.sort(Session._objectsByCategory, (objectA, objectB) -> myCollator.compare(objectB.sName, objectA.sName));
                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();

                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                } else if(nOption == 2) {
                    // Sort Ascending by price
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle( getString(R.string.sort_price_asc_subtitle, sPlural) );

                        // The parsed prices are scaled by 10000 before the difference is cast to
                        // int, so small gaps are not truncated to zero: a gap of 0.25 gives 2500
                        // rather than 0.
                        Collections.sort(Session._objectsByCategory, (objectA, objectB) -> (int) ((Double.parseDouble(objectA.sPrice.replace(",", ".").replace("", "0")) * 10000.0) - (Double.parseDouble(objectB.sPrice.replace(",", ".").replace("", "0")) * 10000.0)));
                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();

                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                } else if(nOption == 3) {
                    // Sort Descending by price
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle( getString(R.string.sort_price_desc_subtitle, sPlural) );
                        // Same comparison as option 2 with the operands swapped, giving highest
                        // price first.
                        Collections.sort(Session._objectsByCategory, (objectA, objectB) -> (int) ((Double.parseDouble(objectB.sPrice.replace(",", ".").replace("", "0")) * 10000.0) - (Double.parseDouble(objectA.sPrice.replace(",", ".").replace("", "0")) * 10000.0)));
                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();

                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                } else if(nOption == 4) {
                    // Sort Ascending by reference
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle( getString(R.string.sort_reference_subtitle, sPlural) );

                    // Ids are compared as integers, so "10" comes after "9", unlike a plain string
                    // comparison.
                    Collections.sort(Session._objectsByCategory, (objectA, objectB) -> (Integer.parseInt(objectA.id) - Integer.parseInt(objectB.id)));
                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();

                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // Any failure, such as a NumberFormatException from parsing or a missing action
                // bar, is printed, and the adapters are given the list as it was left.
                e.printStackTrace();
                adapterGrid.setItems(Session._objectsByCategory);
                adapterList.setItems(Session._objectsByCategory);
            }
        }
    }

}
