/*
 * Shows the results of a keyword search in either a grid or a list, and lets the user re-sort them
 * or open one result. The search word arrives as an intent extra and is handed to the shared
 * SearchObject task, which reports back through onSearchObjectDone. The results live in
 * Session._objectsByCategory, and both adapters are bound to that one list, so a sort or a tap
 * acts on exactly what the views show. While the task runs, a progress bar replaces both views;
 * afterwards the grid/list flag kept in Session decides which view is visible, and the menu offers
 * a switch to the other one. A saved flag stops a recreated activity from launching the same
 * search again.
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
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.ObjectsByCategoryAdapter;
import com.calmenia.mbc.adapters.ObjectsByCategoryListAdapter;
import com.calmenia.mbc.task.searchObject.SearchObject;
import com.calmenia.mbc.utils.UtilsApp;

import java.text.Collator;
import java.util.Collections;
import java.util.Objects;

public class SearchActivity extends AppCompatActivity implements SearchObject.SearchObjectObservable, AdapterView.OnItemClickListener{

    private GridView gv_objects;
    private ObjectsByCategoryAdapter adapterGrid;

    private ListView lv_objects;
    private ObjectsByCategoryListAdapter adapterList;

    private ProgressBar progress_bar;
    /**
     * Kept from onCreateOptionsMenu and null until then, which is why updateMenuVisibility checks
     * it before touching any item.
     */
    private Menu myMenu;

    private String sSearchWord;
    /**
     * Becomes true once the task reports completion, and is carried across recreation through the
     * saved state; onCreate reads it to decide whether a new search must be started.
     */
    private boolean bIsSearchDone;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);


        // Null when the intent carries no such extra; the value is still used for the title and as
        // the task's search word.
        sSearchWord = getIntent().getStringExtra("EXTRA_MGG_SEARCH_WORD");

        // Specific for this activity
        setTitle(getString(R.string.function_search_title, sSearchWord));

        try {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true); // configuration des icones de la actionbar
                actionBar.setHomeButtonEnabled(true);   // rendre l'icone home cliquable
                actionBar.setElevation(2.0f);
            }
        } catch (
                NullPointerException e) {
            e.printStackTrace();
        }

        UtilsApp.updateBackground(this.findViewById(R.id.constraint_layout_main));

        bIsSearchDone = false;
        // A restored instance takes the saved flag, so a finished search is not run a second time.
        if (savedInstanceState != null) {
            bIsSearchDone = savedInstanceState.getBoolean("bIsSearchDone");
        }


        progress_bar = findViewById(R.id.progress_bar);

        gv_objects= findViewById(R.id.gv_objects);
        adapterGrid= new ObjectsByCategoryAdapter(this);
        adapterList = new ObjectsByCategoryListAdapter(this);

        gv_objects.setAdapter(adapterGrid);
        gv_objects.setOnItemClickListener(this);

        lv_objects = findViewById(R.id.lv_objects);
        lv_objects.setAdapter(adapterList);
        lv_objects.setOnItemClickListener(this);

        // Three cases. A search already in progress only gets this activity as its observer. If no
        // search has completed, one is started for sSearchWord. If the search is already done,
        // nothing starts, and onResume shows the results already held in Session.
        if (SearchObject.getInstance().isInProgress()) {
            SearchObject.getInstance().setObserver(this);
        }
        else if (!bIsSearchDone) {
            SearchObject.getInstance().startTask(sSearchWord);
            SearchObject.getInstance().setObserver(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinding on every resume keeps both views in step with the shared Session list, which
        // the task and sortObjects replace or reorder.
        adapterGrid.setItems(Session._objectsByCategory);
        adapterGrid.notifyDataSetChanged();

        adapterList.setItems(Session._objectsByCategory);
        adapterList.notifyDataSetChanged();

        updateView();
    }


    private void updateView() {
        updateMenuVisibility();

        // The observer is re-registered on each refresh while the task runs, so completion is
        // reported to this instance.
        if (SearchObject.getInstance().isInProgress()) {
            SearchObject.getInstance().setObserver(this);

            progress_bar.setVisibility(View.VISIBLE);
            gv_objects.setVisibility(View.GONE);
            lv_objects.setVisibility(View.GONE);

        } else {
            progress_bar.setVisibility(View.GONE);

            // True selects the grid and false the list; exactly one of the two views is visible
            // once the search is no longer running.
            if (Session.getCategoryAsGridOrList()) {
                gv_objects.setVisibility(View.VISIBLE);
                lv_objects.setVisibility(View.GONE);
            } else {
                gv_objects.setVisibility(View.GONE);
                lv_objects.setVisibility(View.VISIBLE);
            }
        }
    }
    /* ======================= *
     * Les actions du menu
     * ====================== */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.objects_by_category_actions, menu);

        // Memorise le menu
        myMenu=menu;

        // Calls to updateMenuVisibility made before this point, such as the one from onResume,
        // found myMenu null and did nothing; applying the visibility here catches up.
        updateMenuVisibility();

        return super.onCreateOptionsMenu(menu);
    }

    private void updateMenuVisibility() {
        if (myMenu != null) {
            MenuItem mItemMenuGrid = myMenu.findItem(R.id.menu_grid);
            MenuItem mItemMenuList = myMenu.findItem(R.id.menu_list);

            // Only the option for the mode not currently shown is offered; in grid mode, for
            // example, only the list item is visible.
            if (Session.getCategoryAsGridOrList()) {
                mItemMenuList.setVisible(true);
                mItemMenuGrid.setVisible(false);
            } else {
                mItemMenuList.setVisible(false);
                mItemMenuGrid.setVisible(true);
            }
        }
    }

    /*
     * Gestion du click in the grid to show the object details
      */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent;
        intent = new Intent(this, ObjectActivity.class);
        intent.putExtra("EXTRA_MGG_EXTRA_OBJECT_LIST_TITLE", getString(R.string.function_search_title, sSearchWord));
        // The position indexes the Session list directly, because both adapters were given that
        // same list; the chosen object reaches ObjectActivity through Session rather than through
        // the intent.
        Session._object = Session._objectsByCategory.get(position);
        startActivity(intent);
    }

    /* ======================= *
     * Les actions du menu
     * ====================== */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Codes 0 to 4 stand for name ascending, name descending, price ascending, price
        // descending and reference; sortObjects and onSearchObjectDone read the same codes.
        if (id == R.id.menu_sort_by_name_asc) {
            sortObjects(0);

        } else if (id == R.id.menu_sort_by_name_desc) {
            sortObjects(1);

        } else if (id == R.id.menu_sort_by_price_asc) {
            sortObjects(2);

        } else if (id == R.id.menu_sort_by_price_desc) {
            sortObjects(3);

        } else if (id == R.id.menu_sort_by_reference) {
            sortObjects(4);

        }
        // Grid view mode
        else if (id==R.id.menu_grid) {
            Session.setCategoryAsGridOrList(true);
            updateView();
        }
        // List view mode
        else if (id==R.id.menu_list) {
            Session.setCategoryAsGridOrList(false);
            updateView();
        }

        // The base result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private void sortObjects(int nSortOrder) {
        // An empty list returns at once, leaving the subtitle and the stored sort order unchanged.
        if (Session._objectsByCategory.size() >0) {
            try {
                // Stored before sorting, so that onSearchObjectDone re-sorts a new result the same
                // way.
                Session._nObjectsSortOrder = nSortOrder;

                // Count text that agrees with the number of results; it is inserted into every
                // subtitle below.
                String sNbArticles = getResources().getQuantityString(R.plurals.nb_article, Session._objectsByCategory.size(), Session._objectsByCategory.size());

                // Sort by name ascendant
                if (nSortOrder== 0) {
                    Collator c = Collator.getInstance();
                    // PRIMARY strength ignores case and accents, so "Été" and "ete" sort as equal.
                    c.setStrength(Collator.PRIMARY);

                    // Met a jour le sous-titre
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.sort_name_asc_subtitle, sNbArticles));

                    Collections.sort(Session._objectsByCategory, (boutique, boutique1) -> c.compare(boutique.sName, boutique1.sName));

                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();

                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();

                }
                // Sort by name descendant
                else if (nSortOrder== 1) {
                    Collator c = Collator.getInstance();
                    c.setStrength(Collator.PRIMARY);

                    // Met a jour le sous-titre
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.sort_name_desc_subtitle, sNbArticles));

                    // Swapping the arguments of the ascending comparison gives the descending
                    // order.
                    Collections.sort(Session._objectsByCategory, (boutique, boutique1) -> c.compare(boutique1.sName, boutique.sName));

                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();

                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                }
                // Sort by price ascendant
                else if (nSortOrder== 2) {
                    // Met a jour le sous-titre
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.sort_price_asc_subtitle, sNbArticles));

                    // Each price string is parsed to a double and scaled by 10000, and the
                    // difference is cast to int for the comparator. The subtitle is already set at
                    // this point, so a parse exception jumps to the catch with the new subtitle
                    // shown but the adapters not refreshed.
                    Collections.sort(Session._objectsByCategory, (boutique, boutique1) -> (int) ((Double.parseDouble(boutique.sPrice.replace(",", ".").replace("", "0"))*10000-
                            Double.parseDouble(boutique1.sPrice.replace(",", ".").replace("", "0"))*10000)));

                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();

                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                }
                // Sort by price descendant
                else if (nSortOrder== 3) {
                    // Met a jour le sous-titre
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.sort_price_desc_subtitle, sNbArticles));

                    // Same computation as the ascending price sort, with the operands swapped.
                    Collections.sort(Session._objectsByCategory, (boutique, boutique1) -> (int) ((Double.parseDouble(boutique1.sPrice.replace(",", ".").replace("", "0"))*10000-
                            Double.parseDouble(boutique.sPrice.replace(",", ".").replace("", "0"))*10000)));

                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();

                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                }
                // Sort by reference
                else if (nSortOrder== 4) {
                    // Met a jour le sous-titre
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.sort_reference_subtitle, sNbArticles));

                    // Orders by id parsed as an int, ascending; a non-numeric id throws and lands
                    // in the catch below.
                    Collections.sort(Session._objectsByCategory, (boutique, boutique1) -> Integer.parseInt(boutique.id)-Integer.parseInt(boutique1.id));

                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();

                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // Any failure while sorting is only logged; the activity keeps running with the
                // list as it stands.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState (Bundle outState){
        super.onSaveInstanceState(outState);

        // Saving the flag lets onCreate in a recreated instance skip restarting a search that has
        // already finished.
        outState.putBoolean("bIsSearchDone", bIsSearchDone);
    }


    @Override
    public void onSearchObjectDone(boolean isOk) {
        // Set first, so any later state save records that the search has finished.
        bIsSearchDone = true;
        // The task replaced the list: rebind, so an empty result does not keep the previous one.
        adapterGrid.setItems(Session._objectsByCategory);
        adapterList.setItems(Session._objectsByCategory);

        // After a failed search the list is shown as the task left it, with no sorting applied.
        if (isOk) {
            sortObjects(Session._nObjectsSortOrder);
        }

        // With the task finished, this hides the progress bar and shows the grid or the list,
        // depending on the current mode.
        updateView();
    }
}
