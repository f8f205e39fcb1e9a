/*
 * Admin screen listing boutique objects held in the shared Session lists. The list is filtered by
 * status through the bottom navigation and by a stock option in the options menu, then sorted by
 * numeric id. Adding, removing and stock changes each start a singleton task (NewObject,
 * RemoveObject or UpdateStock) with this activity as observer, and onResume re-observes any task
 * still running. updateListOfObjects rebuilds Session._objectsBoutiqueFiltered from
 * Session._objectsBoutique, and row clicks index into that filtered list. The plus and minus
 * buttons change the local stock at once and remember the old value, so a failed update can put it
 * back.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.AdminAllObjectsAdapter;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.task.newObject.NewObject;
import com.calmenia.mbc.task.removeObject.RemoveObject;
import com.calmenia.mbc.task.updateStock.UpdateStock;

import java.util.ArrayList;
import java.util.Collections;

public class AdminAllObjectsActivity extends AppCompatActivity
  implements AdapterView.OnItemClickListener, View.OnClickListener
  , PopupMenu.OnMenuItemClickListener, NewObject.NewObjectObservable
  , RemoveObject.RemoveObjectObservable, UpdateStock.UpdateStockObservable {

  private ProgressBar progressBar;

  private AdminAllObjectsAdapter adapter;

  private ListView lv_objects;
  /**
   * Null until onCreateOptionsMenu runs, and updateMenuVisibility does nothing before then.
   */
  private Menu myMenu;
  private BottomNavigationView toolbar_navigation;

  // To know which popup is open
  private View lastPopupView = null;

  // Object and stock before the last plus or minus press, put back if the update fails
  private String sStockObjID;
  /**
   * Only one pending change is remembered. A second press before the first update reports
   * overwrites both fields.
   */
  private int nOldStock;

  /**
   * onCreate
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_admin_all_objects);

    // Toolbar + back button
    setTitle(R.string.manage_objects_in_boutique);
    try
    {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setElevation(2);
        // The filtered size is passed both as the plural quantity and as the format argument, so 3
        // objects pick the plural form and insert 3.
        actionBar.setSubtitle(getResources().getQuantityString(R.plurals.nb_article,
          Session._objectsBoutiqueFiltered.size(), Session._objectsBoutiqueFiltered.size()));
      }
    } catch (NullPointerException ex) {
      ex.printStackTrace();
    }

    // Adapter binding
    adapter = new AdminAllObjectsAdapter(this);
    lv_objects                    = findViewById(R.id.lv_objects);

    progressBar = findViewById(R.id.progressBar);

    // Bottom navigation
    toolbar_navigation = findViewById(R.id.toolbar_navigation);
    toolbar_navigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);

    // Init ListView
    lv_objects.setAdapter(adapter);
    lv_objects.setOnItemClickListener(this);

    // Set adapter
    adapter.setItems(Session._objectsBoutiqueFiltered);
    // Until onResume calls updateView, this shows the filtered list left in Session by an earlier
    // visit.
    adapter.notifyDataSetChanged();
  }

  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  /**
   * RESUME ACTIVITY.
   */
  public void onResume() {
    // A task still running is re-observed, so its result reaches this screen after a rotation.
    if (NewObject.getInstance().isInProgress()) NewObject.getInstance().setObserver(this);
    if (RemoveObject.getInstance().isInProgress()) RemoveObject.getInstance().setObserver(this);
    if (UpdateStock.getInstance().isInProgress()) UpdateStock.getInstance().setObserver(this);

    // => Click on item
    lv_objects.setOnItemClickListener(this);

    adapter.setItems(Session._objectsBoutiqueFiltered);
    adapter.notifyDataSetChanged();

    // Rebuilds the filtered list from the current Session state, so any change made to
    // Session._objectsBoutique while away is shown.
    updateView();

    super.onResume();
  }

  /**
   * Display progress bar or list.
   */
  private void updateView() {
    // UpdateStock is not checked here, so a stock press keeps the list visible while its request
    // runs.
    if (NewObject.getInstance().isInProgress()
      || RemoveObject.getInstance().isInProgress()) {
      lv_objects.setVisibility(View.GONE);
      toolbar_navigation.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
    } else {
      lv_objects.setVisibility(View.VISIBLE);
      toolbar_navigation.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
    }
    updateMenuVisibility();
    updateListOfObjects();

    // TITLE (NUMBER OF ARTICLES)
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setSubtitle(getResources().getQuantityString(R.plurals.nb_article,
        Session._objectsBoutiqueFiltered.size(), Session._objectsBoutiqueFiltered.size()));
    }
  }

  // LIST CLICK
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
    // position indexes the filtered list, which is the list the adapter holds after
    // updateListOfObjects. A separate ObjectBoutique built from the selection is stored as
    // _initialObjectBoutique next to the live one.
    Session._currentObjectBoutique = Session._objectsBoutiqueFiltered.get(position);
    Session._initialObjectBoutique = new ObjectBoutique(Session._currentObjectBoutique);
    startActivity(new Intent(this, AdminEditObjectActivity.class));
  }

  // IMAGE CONTEXTUAL MENU (POPUP MENU) + STOCK UPDATE
  @Override
  public void onClick(View v) {
    // For the stock buttons, the view tag is a String array holding the object id and then the
    // current stock as text. The popup anchor's tag holds the id at index 0.
    if (v.getId() == R.id.img_contextual_menu) {
      // Show contextual menu
      lastPopupView = v;
      PopupMenu popup = new PopupMenu(this, v);
      popup.setOnMenuItemClickListener(this);
      popup.getMenuInflater().inflate(R.menu.admin_all_objects_contextual_actions, popup.getMenu());
      popup.show();
    } else if (v.getId() == R.id.img_minus_1) {
      String[] sStockTag = (String[])v.getTag();
      String sObjID = sStockTag[0];
      // Stock never goes below zero. A tag stock of "0" gives -1, which is reset to 0, and the
      // request is still sent.
      int nNewStock = Integer.parseInt(sStockTag[1]) - 1;
      if (nNewStock < 0) {
        nNewStock = 0;
      }
      // Update stock
      UpdateStock.getInstance().startTask(sObjID, nNewStock);
      UpdateStock.getInstance().setObserver(this);
      sStockObjID = sObjID;
      // The stock from before the press, which onUpdateStockDone writes back if the request fails.
      nOldStock = Integer.parseInt(sStockTag[1]);

      // Update current stock in case of re-open without re-download
      for (ObjectBoutique o : Session._objectsBoutique) {
        // Only the unfiltered list is searched. The filtered list holds the same object
        // references, so its rows see the new value as well.
        if (o.id.equals(sObjID)) {
          o.nStock = nNewStock;
          break;
        }
      }
    } else if (v.getId() == R.id.img_plus_1) {
      String[] sStockTag = (String[])v.getTag();
      String sObjID = sStockTag[0];
      // No upper bound is applied; a stock of "7" sends 8.
      int nNewStock = Integer.parseInt(sStockTag[1]) + 1;
      // Update stock
      UpdateStock.getInstance().startTask(sObjID, nNewStock);
      UpdateStock.getInstance().setObserver(this);
      sStockObjID = sObjID;
      nOldStock = Integer.parseInt(sStockTag[1]);

      // Update current stock in case of re-open without re-download
      for (ObjectBoutique o : Session._objectsBoutique) {
        if (o.id.equals(sObjID)) {
          o.nStock = nNewStock;
          break;
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.admin_all_objects_actions, menu);
    myMenu = menu;

    // Called here because updateView can run before the menu exists, while myMenu is still null.
    updateMenuVisibility();

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Update menu visibility depending on selected filter.
   */
  private void updateMenuVisibility() {
    if (myMenu != null) {
      MenuItem sort_az = myMenu.findItem(R.id.menu_sort_az_object);
      MenuItem sort_za = myMenu.findItem(R.id.menu_sort_za_object);
      MenuItem with_stock = myMenu.findItem(R.id.menu_with_stock);
      MenuItem no_stock = myMenu.findItem(R.id.menu_no_stock);

      // SORT
      if (Session._bSortAllObject) {
        sort_az.setVisible(true);
        sort_za.setVisible(false);
      } else {
        sort_az.setVisible(false);
        sort_za.setVisible(true);
      }
      // "Y" means only zero-stock articles are shown. The title changes to match, and the item
      // that returns to all articles becomes visible.
      if (Session._currentStockFilter.equals("Y")) {
        setTitle(R.string.no_stock);
        no_stock.setVisible(false);
        with_stock.setVisible(true);
      } else {
        setTitle(R.string.manage_objects_in_boutique);
        no_stock.setVisible(true);
        with_stock.setVisible(false);
      }
    }
  }

  // POP-UP (REMOVE)
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    if (item.getItemId() == R.id.menu_remove) {
      // lastPopupView is the anchor saved in onClick. Its id also builds the photo prefix, so id
      // 12 gives the prefix_photo string followed by "12-".
      String[] tag = (String[])lastPopupView.getTag(); // Object ID
      String sPrefix = getString(R.string.prefix_photo) + tag[0] + "-";
      RemoveObject.getInstance().startTask(tag[0], sPrefix);
      RemoveObject.getInstance().setObserver(this);
    }
    return false;
  }

  // ON OPTIONS CLICK
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_add_object) {
      // Add a new object
      NewObject.getInstance().startTask();
      NewObject.getInstance().setObserver(this);
    } else if (item.getItemId() == R.id.menu_sort_az_object) {
      // Sort by descending ID
      Session._bSortAllObject = false;
      updateView();
    } else if (item.getItemId() == R.id.menu_sort_za_object) {
      // Sort by ascending ID
      Session._bSortAllObject = true;
      updateView();
    } else if (item.getItemId() == R.id.menu_with_stock) {
      // Display all articles
      Session._currentStockFilter = "N";
      updateView();
    } else if (item.getItemId() == R.id.menu_no_stock) {
      // Display article without stock
      Session._currentStockFilter = "Y";
      updateView();
    }
    return super.onOptionsItemSelected(item);
  }

  // UPDATE LIST OF OBJECTS BSAED ON CURRENT FILTER
  private void updateListOfObjects() {
    // Create list of article to display based on filters
    switch (Session._currentBoutiqueFilter) {
      // Each case checks its tab, rebuilds the filtered list as a new ArrayList and sorts it. An
      // unknown filter value leaves the previous list and only refreshes the adapter.
      case "ALL":
        toolbar_navigation.getMenu().findItem(R.id.menu_all).setChecked(true);
        Session._objectsBoutiqueFiltered = new ArrayList<>();
        for (ObjectBoutique ob : Session._objectsBoutique) {
          // Stock filter: "N" keeps every object, "Y" keeps only objects with nStock == 0, and any
          // other value drops them all. With "Y", an object with nStock 3 is skipped and one with
          // nStock 0 is kept.
          if (!Session._currentStockFilter.equals("N")
            && !(Session._currentStockFilter.equals("Y") && (ob.nStock == 0))) {
            continue;
          }
          Session._objectsBoutiqueFiltered.add(ob);
        }
        sortObjects();
        break;
      case "PUBLISH NEW": {
        toolbar_navigation.getMenu().findItem(R.id.menu_new).setChecked(true);
        Session._objectsBoutiqueFiltered = new ArrayList<>();
        for (ObjectBoutique ob : Session._objectsBoutique) {
          if (!ob.sStatus.equals("PUBLISH NEW")) {
            continue;
          }
          if (!Session._currentStockFilter.equals("N")
            && !(Session._currentStockFilter.equals("Y") && (ob.nStock == 0))) {
            continue;
          }
          Session._objectsBoutiqueFiltered.add(ob);
        }
        sortObjects();
        break;
      }
      case "PUBLISH": {
        toolbar_navigation.getMenu().findItem(R.id.menu_publish).setChecked(true);
        Session._objectsBoutiqueFiltered = new ArrayList<>();
        for (ObjectBoutique ob : Session._objectsBoutique) {
          if (!ob.sStatus.equals("PUBLISH")) {
            continue;
          }
          if (!Session._currentStockFilter.equals("N")
            && !(Session._currentStockFilter.equals("Y") && (ob.nStock == 0))) {
            continue;
          }
          Session._objectsBoutiqueFiltered.add(ob);
        }
        sortObjects();
        break;
      }
      case "ON COMMAND": {
        toolbar_navigation.getMenu().findItem(R.id.menu_on_command).setChecked(true);
        Session._objectsBoutiqueFiltered = new ArrayList<>();
        for (ObjectBoutique ob : Session._objectsBoutique) {
          if (!ob.sStatus.equals("ON COMMAND")) {
            continue;
          }
          if (!Session._currentStockFilter.equals("N")
            && !(Session._currentStockFilter.equals("Y") && (ob.nStock == 0))) {
            continue;
          }
          Session._objectsBoutiqueFiltered.add(ob);
        }
        sortObjects();
        break;
      }
      case "ARCHIVE": {
        toolbar_navigation.getMenu().findItem(R.id.menu_archive).setChecked(true);
        Session._objectsBoutiqueFiltered = new ArrayList<>();
        for (ObjectBoutique ob : Session._objectsBoutique) {
          // The archive tab also holds objects in "EDIT" status.
          if (!ob.sStatus.equals("ARCHIVE")
            && !ob.sStatus.equals("EDIT")) {
            continue;
          }
          if (!Session._currentStockFilter.equals("N")
            && !(Session._currentStockFilter.equals("Y") && (ob.nStock == 0))) {
            continue;
          }
          Session._objectsBoutiqueFiltered.add(ob);
        }
        sortObjects();
        break;
      }
    }
    adapter.setItems(Session._objectsBoutiqueFiltered);
    adapter.notifyDataSetChanged();
  }

  // SORT OBJECT
  private void sortObjects() {
    // Ids are parsed as integers, so "9" sorts before "10". A non-numeric id throws, and the
    // exception is caught and printed.
    if (Session._objectsBoutiqueFiltered.size() > 0) {
      try {
        if (Session._bSortAllObject) {
          Collections.sort(
            Session._objectsBoutiqueFiltered,
            (o1, o2) -> Integer.parseInt(o1.id) - Integer.parseInt(o2.id)
          );
        } else {
          Collections.sort(
            Session._objectsBoutiqueFiltered,
            (o1, o2) -> Integer.parseInt(o2.id) - Integer.parseInt(o1.id)
          );
        }
      } catch(Exception e) { e.printStackTrace(); }
    }
  }

  /**
   * BOTTOM NAVIGATION
   */
  private final NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
    = item -> {
      // Toolbar navigator
      if (item.getItemId() == R.id.menu_all) {
        // updateListOfObjects runs here and again inside updateView below, so each tab change
        // rebuilds the list twice.
        Session._currentBoutiqueFilter = "ALL";
        updateListOfObjects();
      } else if (item.getItemId() == R.id.menu_new) {
        Session._currentBoutiqueFilter = "PUBLISH NEW";
        updateListOfObjects();
      } else if (item.getItemId() == R.id.menu_publish) {
        Session._currentBoutiqueFilter = "PUBLISH";
        updateListOfObjects();
      } else if (item.getItemId() == R.id.menu_on_command) {
        Session._currentBoutiqueFilter = "ON COMMAND";
        updateListOfObjects();
      } else if (item.getItemId() == R.id.menu_archive) {
        Session._currentBoutiqueFilter = "ARCHIVE";
        updateListOfObjects();
      }
      updateView();

      return true;
    };

  @Override
  public void onNewObjectDone(boolean bSuccess) {
    if (bSuccess) {
      // Copies whatever Session._currentObjectBoutique holds when the task reports. On failure
      // nothing opens and no message is shown.
      Session._initialObjectBoutique = new ObjectBoutique(Session._currentObjectBoutique);
      // OPEN EDIT OBJECT ACTIVITY
      startActivity(new Intent(this, AdminEditObjectActivity.class));
    }
  }

  @Override
  public void onRemoveObjectDone(boolean bSuccess) {
    if (bSuccess) {
      // The adapter first gets the filtered list as it stands, and updateView then rebuilds that
      // list from Session._objectsBoutique and the current filters.
      adapter.setItems(Session._objectsBoutiqueFiltered);
      adapter.notifyDataSetChanged();
      updateView();
    } else {
      Toast.makeText(this, R.string.remove_object_not_done, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onUpdateStockDone(boolean bSuccess) {
    if (bSuccess) {
      // On success the value already written in onClick stays, so only a redraw is needed.
      adapter.notifyDataSetChanged();
    } else {
      // The server kept the old stock, so the local object gets it back.
      for (ObjectBoutique o : Session._objectsBoutique) {
        if (o.id.equals(sStockObjID)) {
          // Stock 4 pressed with minus shows 3 at once, and a failure writes 4 back. Only the
          // object of the last press is restored.
          o.nStock = nOldStock;
          break;
        }
      }
      adapter.notifyDataSetChanged();
    }
  }
}
