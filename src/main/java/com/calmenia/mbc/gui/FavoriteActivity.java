/*
 * Shows the favourite objects in a grid or a list, filled by the shared ListFavorite task and
 * sorted on demand. onCreate attaches to a running task or starts one unless a saved flag says it
 * already finished, and onResume starts it again whenever it is idle. When the task reports
 * through onListFavoriteDone, the shared Session._objectsByCategory list is sorted with the last
 * chosen order and handed to both adapters. updateView then swaps the progress bar for whichever
 * view Session.getCategoryAsGridOrList selects. Menu items change the sort order or the grid/list
 * mode, and tapping an item stores it in Session._object and opens ObjectActivity.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.calmenia.mbc.task.listFavorite.ListFavorite;
import com.calmenia.mbc.utils.UtilsApp;

import java.text.Collator;
import java.util.Collections;
import java.util.Objects;

public class FavoriteActivity extends AppCompatActivity implements ListFavorite.ListFavoriteObservable, AdapterView.OnItemClickListener
{
    /**
     * Kept so updateMenuVisibility can also run from updateView; it stays null until
     * onCreateOptionsMenu runs, which is why that method checks it first.
     */
    private Menu                        myMenu;
    private GridView                    		gv_objects;
    private ListView                    		lv_objects;
    /**
     * Both adapters are given the same list on every sort, so switching between grid and list
     * needs no reload.
     */
    private ObjectsByCategoryAdapter    adapterGrid;
    private ObjectsByCategoryListAdapter    adapterList;
    private ProgressBar                  progress_bar;
    /**
     * Set once the task has reported, even on failure, and saved in onSaveInstanceState so a
     * recreated activity does not start the task again from onCreate.
     */
    private boolean                     bIsFavoriteDone;


    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.activity_favorite);
        setTitle(getString(R.string.favorite_object));

        try
        {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null)
            {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setHomeButtonEnabled(true);
                supportActionBar.setElevation(2);
            }
        }
        catch (NullPointerException e)
        {e.printStackTrace();}

        UtilsApp.updateBackground(findViewById(R.id.constraint_layout_main));

        bIsFavoriteDone = false;
        if(icicle != null)
        {
            bIsFavoriteDone = icicle.getBoolean("bIsFavoriteDone");
        }

        progress_bar = findViewById(R.id.progress_bar);

        adapterGrid = new ObjectsByCategoryAdapter(this);
        adapterList = new ObjectsByCategoryListAdapter(this);

        gv_objects = findViewById(R.id.gv_objects);
        gv_objects.setAdapter(adapterGrid);
        gv_objects.setOnItemClickListener(this);
        lv_objects = findViewById(R.id.lv_objects);
        lv_objects.setAdapter(adapterList);
        lv_objects.setOnItemClickListener(this);

        // A task left running by an earlier instance is not restarted; this instance only
        // registers as observer so the result reaches it.
        if(ListFavorite.getInstance().isInProgress()) ListFavorite.getInstance().setObserver(this);
        else if(!bIsFavoriteDone)
        {
            ListFavorite.getInstance().startTask();
            ListFavorite.getInstance().setObserver(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Whenever the task is idle it is started again here, so the list is fetched anew each
        // time the screen comes back to the front.
        if(!ListFavorite.getInstance().isInProgress())
        {
            ListFavorite.getInstance().startTask();
            ListFavorite.getInstance().setObserver(this);
        }
        updateView();
    }

    private void updateView()
    {
        updateMenuVisibility();

        // Re-registering while the task runs keeps the observer pointing at this instance rather
        // than at one that was destroyed.
        if(ListFavorite.getInstance().isInProgress())
        {
            ListFavorite.getInstance().setObserver(this);
            progress_bar.setVisibility(View.VISIBLE);
            gv_objects.setVisibility(View.GONE);
            lv_objects.setVisibility(View.GONE);
        }
        else
        {
            progress_bar.setVisibility(View.GONE);
            // True means grid mode, false means list mode; the same flag drives the menu in
            // updateMenuVisibility.
            if(Session.getCategoryAsGridOrList())
            {
                gv_objects.setVisibility(View.VISIBLE);
                lv_objects.setVisibility(View.GONE);
            }
            else
            {
                gv_objects.setVisibility(View.GONE);
                lv_objects.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.objects_by_category_actions, menu);
        myMenu = menu;
        updateMenuVisibility();
        return super.onCreateOptionsMenu(menu);
    }


    private void updateMenuVisibility()
    {
        if(myMenu != null)
        {
            MenuItem menuItemGrid = myMenu.findItem(R.id.menu_grid);
            MenuItem menuItemList = myMenu.findItem(R.id.menu_list);
            // The menu offers only the other mode: in grid mode the list item is visible and the
            // grid item hidden, and the reverse in list mode.
            if(Session.getCategoryAsGridOrList())
            {
                menuItemList.setVisible(true);
                menuItemGrid.setVisible(false);
            }
            else
            {
                menuItemList.setVisible(false);
                menuItemGrid.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Sort codes 0 to 4 are passed to sortObjects, which stores them in
        // Session._nObjectsSortOrder so onListFavoriteDone can reapply the same order after each
        // reload.
        int id = item.getItemId();
        if(id == R.id.menu_sort_by_name_asc)
        {
            sortObjects(0);
        }
        else if(id == R.id.menu_sort_by_name_desc)
        {
            sortObjects(1);
        }
        else if(id == R.id.menu_sort_by_price_asc)
        {
            sortObjects(2);
        }
        else if(id == R.id.menu_sort_by_price_desc)
        {
            sortObjects(3);
        }
        else if(id == R.id.menu_sort_by_reference)
        {
            sortObjects(4);
        }
        else if(id == R.id.menu_grid)
        {
            Session.setCategoryAsGridOrList(true);
            updateView();
        }
        else if(id == R.id.menu_list)
        {
            Session.setCategoryAsGridOrList(false);
            updateView();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(this, ObjectActivity.class);
        intent.putExtra("EXTRA_MGG_EXTRA_OBJECT_LIST_TITLE", getString(R.string.favorite_object));
        // The position indexes Session._objectsByCategory directly, which matches what is on
        // screen because sortObjects gives both adapters that same list in the same order.
        Session._object = Session._objectsByCategory.get(position);
        startActivity(intent);
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bIsFavoriteDone", bIsFavoriteDone);
    }

    /**
     * Sorts the shared list in place, sets the action bar subtitle from the sort label and a
     * pluralised count, and refreshes both adapters. An empty list leaves everything unchanged,
     * including the stored order; a code outside 0 to 4 is stored but sorts nothing.
     */
    private void sortObjects(int nSort)
    {
        if(Session._objectsByCategory.size() > 0)
        {
            try
            {
                Session._nObjectsSortOrder = nSort;
                // With 3 items, for example, the quantity 3 picks the plural form and the same 3
                // fills its placeholder.
                String strTotal = getResources().getQuantityString(R.plurals.nb_article, Session._objectsByCategory.size(), Session._objectsByCategory.size());
                if(nSort == 0)
                {
                    Collator myCollator = Collator.getInstance();
                    // PRIMARY strength compares base letters only, so case and accents do not
                    // change the order.
                    myCollator.setStrength(Collator.PRIMARY);
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.sort_name_asc_subtitle, strTotal));
                    Collections.sort(Session._objectsByCategory, (o1, o2) -> myCollator.compare(o1.sName, o2.sName));
                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();
                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                }
                else if(nSort == 1)
                {
                    Collator myCollator = Collator.getInstance();
                    myCollator.setStrength(Collator.PRIMARY);
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.sort_name_desc_subtitle, strTotal));
                    // The parameters are named in swapped order, so the same comparison gives
                    // descending order.
                    Collections.sort(Session._objectsByCategory, (o2, o1) -> myCollator.compare(o1.sName, o2.sName));
                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();
                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                }
                else if(nSort == 2)
                {
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.sort_price_asc_subtitle, strTotal));

                    Collections.sort(Session._objectsByCategory, (o1, o2) -> {
                        double price1 = Double.parseDouble(o1.sPrice.replace(",", ".").replace("", "0"));
                        double price2 = Double.parseDouble(o2.sPrice.replace(",", ".").replace("", "0"));

                        // The difference is scaled by 10000 before the cast to int so values
                        // differing by less than 1 still order correctly, e.g. 1.25 against 1.2
                        // gives 500 rather than 0.
                        return (int)((price1 * 10000) - (price2 * 10000));
                    });
                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();
                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                }
                else if(nSort == 3)
                {
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.sort_price_desc_subtitle, strTotal));

                    Collections.sort(Session._objectsByCategory, (o2, o1) -> {
                        double price1 = Double.parseDouble(o1.sPrice.replace(",", ".").replace("", "0"));
                        double price2 = Double.parseDouble(o2.sPrice.replace(",", ".").replace("", "0"));

                        return (int)((price1 * 10000) - (price2 * 10000));
                    });
                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();
                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                }
                else if(nSort == 4)
                {
                    Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.sort_reference_subtitle, strTotal));

                    // Ids are compared as integers, so "10" sorts after "9" rather than before it
                    // as text comparison would.
                    Collections.sort(Session._objectsByCategory, (o1, o2) -> Integer.parseInt(o1.id) - Integer.parseInt(o2.id));
                    adapterGrid.setItems(Session._objectsByCategory);
                    adapterGrid.notifyDataSetChanged();
                    adapterList.setItems(Session._objectsByCategory);
                    adapterList.notifyDataSetChanged();
                }
            }
            catch (Exception e)
            {
                // A failed sort still gives the adapters the list as it was left.
                e.printStackTrace();
                adapterGrid.setItems(Session._objectsByCategory);
                adapterList.setItems(Session._objectsByCategory);
            }
        }
    }

    @Override
    public void onListFavoriteDone(boolean bResult)
    {
        bIsFavoriteDone = true;
        if(bResult)
        {
            if(Session._objectsByCategory.size() == 0) finish();
            // Reapplying the stored order is also what first puts the fetched list into the
            // adapters.
            sortObjects(Session._nObjectsSortOrder);
        }
        updateView();
    }
}
