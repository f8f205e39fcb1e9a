/*
 * Shows an admin list of every account, loaded by two singleton tasks. GetAllAccounts starts in
 * onCreate, and its completion callback starts GetAllVouchers, so the vouchers load only after the
 * accounts have reported. While either task runs, a progress bar replaces the list. Once both
 * finish, updateView sorts Session._accounts by the order picked in the bottom navigation and
 * hands that list to the adapter. The done flags and the chosen order survive recreation through
 * the saved-state bundle, and leaving through up or back empties the shared session lists.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.AdminAllAccountsAdapter;
import com.calmenia.mbc.task.getAllAccounts.GetAllAccounts;
import com.calmenia.mbc.task.getAllVouchers.GetAllVouchers;

import java.util.Collections;

public class AdminAllAccountsActivity extends AppCompatActivity
  implements AdapterView.OnItemClickListener, GetAllAccounts.GetAllAccountsObservable
  , GetAllVouchers.GetAllVouchersObservable {

  private ListView lv_accounts;

  private ProgressBar progressBar;

  private BottomNavigationView toolbar_navigation;

  // Filter
  private int nFilter;

  private AdminAllAccountsAdapter adapter;

  // State variable
  private boolean bIsGetAllAccountsDone;
  /**
   * Set by the completion callbacks and carried across recreation in the saved-state bundle.
   */
  private boolean bIsGetAllVouchersDone;

  /**
   * onCreate
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_admin_all_accounts);

    // Toolbar + back button
    setTitle(R.string.all_accounta);
    try
    {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setElevation(2);
      }
    } catch (NullPointerException ex) {
    }

    // Grab Layout element
    lv_accounts     = findViewById(R.id.lv_accounts);
    progressBar     = findViewById(R.id.progressBar);

    // State variable
    bIsGetAllAccountsDone  = false;

    // Default sort: alphabetical
    nFilter = 0;

    // Restored values replace the defaults above. A restored bIsGetAllAccountsDone of true stops a
    // recreated screen from downloading the accounts again.
    if (savedInstanceState != null) {
      bIsGetAllAccountsDone = savedInstanceState.getBoolean("bIsGetAllAccountsDone");
      bIsGetAllVouchersDone = savedInstanceState.getBoolean("bIsGetAllVouchersDone");
      nFilter = savedInstanceState.getInt("nFilter");
    }

    // INSTANCE => Is Task currently running ?
    if (GetAllAccounts.getInstance().isInProgress()) {
      // A running task is only re-attached, not restarted, so its result reaches this new
      // instance.
      GetAllAccounts.getInstance().setObserver(this);
    } else {
      // Only run if not already done !
      if (!bIsGetAllAccountsDone) {
        // Runs on a first launch, or when an earlier run never reported, because the flag stays
        // false until onGetAllAccountsDone.
        GetAllAccounts.getInstance().startTask();
        GetAllAccounts.getInstance().setObserver(this);
      }
    }

    // Adapter binding
    adapter = new AdminAllAccountsAdapter(this);
    lv_accounts           = findViewById(R.id.lv_accounts);
    lv_accounts.setAdapter(adapter);

    // OnClick
    lv_accounts.setOnItemClickListener(this);

    // Bottom navigation
    toolbar_navigation = findViewById(R.id.toolbar_navigation);
    toolbar_navigation.setOnItemSelectedListener(mOnNavigationItemSelectedListener);
  }

  public boolean onSupportNavigateUp() {
    // Emptying the shared lists on leaving means a later visit, which starts without saved state
    // and reloads, does not show this visit's accounts or vouchers.
    Session._accounts.clear();
    Session._all_vouchers.clear();
    finish();
    return true;
  }

  public void onBackPressed() {
    Session._accounts.clear();
    Session._all_vouchers.clear();
    super.onBackPressed();
  }

  /**
   * RESUME ACTIVITY.
   */
  public void onResume() {

    // INSTANCE => Is Task currently running ?
    if (GetAllAccounts.getInstance().isInProgress()) {
      GetAllAccounts.getInstance().setObserver(this);
    }
    // The vouchers task started by the previous instance reports here after a recreation.
    if (GetAllVouchers.getInstance().isInProgress()) {
      GetAllVouchers.getInstance().setObserver(this);
    }

    // UPDATE VIEW
    updateView();

    super.onResume();
  }

  /**
   * Display progress bar or list.
   */
  private void updateView() {
    // Either task running counts as loading, so the list stays hidden until both the accounts and
    // the vouchers have reported.
    if (GetAllAccounts.getInstance().isInProgress() || GetAllVouchers.getInstance().isInProgress()) {
      lv_accounts.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
    } else {
      if (Session._accounts != null) {
        lv_accounts.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // Re-checks the tab for the current order so that a restored nFilter matches the
        // highlighted item. A value outside 0 to 2 checks nothing.
        switch (nFilter) {
          case 0 :
            toolbar_navigation.getMenu().findItem(R.id.menu_sort_alpha).setChecked(true);
            break;
          case 1 :
            toolbar_navigation.getMenu().findItem(R.id.menu_sort_nb_command).setChecked(true);
            break;
          case 2 :
            toolbar_navigation.getMenu().findItem(R.id.menu_sort_total_command).setChecked(true);
            break;
        }
        // Session._accounts is sorted in place and then given to the adapter, so adapter rows and
        // list indices stay in step.
        sortAccounts();
        adapter.setItems(Session._accounts);
        adapter.notifyDataSetChanged();
      }
    }
  }

  // LIST CLICK
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
    Intent it = new Intent(this, AdminAccountActivity.class);
    // position indexes Session._accounts directly, which holds because updateView passed that same
    // sorted list to the adapter.
    it.putExtra("EXTRA_MGG_EMAIL", Session._accounts.get(position).sEmail);
    startActivity(it);
  }

  // SAVE STATE
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("bIsGetAllAccountsDone", bIsGetAllAccountsDone);
    outState.putBoolean("bIsGetAllVouchersDone", bIsGetAllVouchersDone);
    outState.putInt("nFilter", nFilter);
  }

  // SORT
  private void sortAccounts() {
    if (Session._accounts.size() > 0) {
      try {
        if (nFilter == 0) { // Alpha order
          // Family name and first name are joined before upper-casing, so "Dupont" + "Anne"
          // compares as "DUPONTANNE" and equal family names fall back to the first name.
          Collections.sort(
            Session._accounts,
            (a1, a2) -> (a1.sFamilyName + a1.sFirstName).toUpperCase().compareTo(
              (a2.sFamilyName + a2.sFirstName).toUpperCase()
            )
          );
        } else if (nFilter == 1) { // Number of command
          Collections.sort(
            Session._accounts,
            (a1, a2) -> {
              // Sorts in descending order. With a1 at 5 commands and a2 at 2, the result is 2 - 5
              // = -3, so the account with 5 comes first.
              return (a2.nNbCommand - a1.nNbCommand);
            }
          );
        } else { // Total command
          Collections.sort(
            Session._accounts,
            (a1, a2) -> {
              // The arguments are swapped, so the largest total comes first.
              return Double.compare(a2.fTotalCommand, a1.fTotalCommand);
            }
          );
        }
      } catch(Exception e) { e.printStackTrace(); }
    }
  }

  @Override
  public void onGetAllAccountsDone(boolean bSuccess) {
    // A failure only shows a toast. The flag is still set and the vouchers are still requested.
    if (!bSuccess) {
      Toast.makeText(this, getString(R.string.error_try_again)
        ,Toast.LENGTH_LONG).show();
    }
    // Mark accounts loading as done
    bIsGetAllAccountsDone  = true;
    // LOAD ALL PAST VOUCHERS
    GetAllVouchers.getInstance().startTask();
    // Starting the vouchers here chains the two loads, and updateView below keeps the progress bar
    // up while this task reports itself in progress.
    GetAllVouchers.getInstance().setObserver(this);
    // UPDATE VIEW
    updateView();
  }

  @Override
  public void onGetAllVouchersDone(boolean bSuccess) {
    if (!bSuccess) {
      Toast.makeText(this, getString(R.string.error_try_again)
        ,Toast.LENGTH_LONG).show();
    }
    // Mark vouchers loading as done
    bIsGetAllVouchersDone = true;
    // UPDATE VIEW
    updateView();
  }

  /**
   * BOTTOM NAVIGATION
   */
  private final NavigationBarView.OnItemSelectedListener mOnNavigationItemSelectedListener
    = new NavigationBarView.OnItemSelectedListener() {

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
      // Menu
      if (item.getItemId() == R.id.menu_sort_alpha) {
        // The ids map to 0 for alphabetical, 1 for command count and 2 for command total. These
        // are the same numbers that the switch in updateView and the branches in sortAccounts use.
        nFilter = 0;
      } else if (item.getItemId() == R.id.menu_sort_nb_command) {
        nFilter = 1;
      } else if (item.getItemId() == R.id.menu_sort_total_command) {
        nFilter = 2;
      }

      // Re-sorts and redraws at once. While a task is running this only keeps the progress bar up,
      // and the new order is applied when the callback calls updateView.
      updateView();
      return true;
    }
  };
}
