/*
 * Runs the shop's home screen. It starts or rejoins the shared InitMain task and shows a progress
 * bar until onInitMainDone fires. It then builds one titled, horizontal article strip for each
 * displayed list, reading everything from the static Session state. A navigation drawer hosts
 * DrawerFragment; when the drawer closes, the activity re-checks the menu, the account banner and
 * the subtitle, and redraws when Session._bNeedRefresh is set. Tapping a strip title or an article
 * first rebuilds Session._objectsByCategory for that list, then opens the category or object
 * screen with only the title as an intent extra.
 */
package com.calmenia.mbc.gui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.ImageArticleAdapter;
import com.calmenia.mbc.data.Account;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.data.Voucher;
import com.calmenia.mbc.task.initMain.InitMain;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

/**
 * The class is its own click listener for the banners and strip titles, the item listener for
 * every article adapter, and the InitMain observer. The view fields are looked up once in onCreate
 * and reused by every later refresh.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, ImageArticleAdapter.ClickListener, InitMain.InitMainObservable {
    private TextView tv_advert, tv_command_todo, tv_account_not_defined, tv_error_config_paypal, tv_sandbox_paypal_environment, tv_error_missing_email, tv_lock_admin;
    private LinearLayout linear_layout_container;
    private ProgressBar progressBar;
    private ScrollView scrollview_boutique;
    private ConstraintLayout constraint_layout, constraint_layout_main;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ImageView img_banner_picture;
    private ActionBar bar;
    /**
     * Becomes true once onInitMainDone has run. It survives recreation through the saved-state
     * bundle, so onCreate does not start a second init task after a rotation.
     */
    private boolean bInitMainDone;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateMenuVisibility checks it
     * before touching any item.
     */
    private Menu myMenu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dark or light layout is chosen only here. A theme change made later shows up only
        // when the activity is recreated, while updateView restyles a few text colours in place.
        if (Session._isDarkMode) {
            setContentView(R.layout.activity_main_dark);
        } else {
            setContentView(R.layout.activity_main);
        }
        setTitle(R.string.app_name);

        try {
            bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setHomeButtonEnabled(true);
                bar.setElevation(2);
                // The subtitle is set here and set again in onResume and onDrawerClosed, so
                // changes made on other screens or in the drawer reach the action bar.
                UtilsApp.setSubTitle(bar);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // initialize the main task
        bInitMainDone = false;
        // The flag is restored under the key that onSaveInstanceState writes. With no saved state
        // it stays false, so a fresh launch starts the task.
        if (savedInstanceState != null) {
            bInitMainDone = savedInstanceState.getBoolean("bInitMainInProgress");
        }

        // Drawer
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        Fragment drawerFragment = new DrawerFragment();
        // The drawer's content is a new DrawerFragment placed into the left_drawer container.
        // onDrawerOpened reaches into this fragment's view for the voucher text.
        getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, drawerFragment).commit();

        // Instantiate a ActionBarDrawerToggle
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
            // Closing the drawer re-evaluates state that the drawer may have changed. The full
            // updateView runs only when Session._bNeedRefresh is set, and updateView then clears
            // that flag.
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
                updateMenuVisibility();
                checkAccountNotDefined();
                UtilsApp.setSubTitle(bar);
                if (Session._bNeedRefresh) {
                    updateView();
                }
            }

            public void onDrawerOpened(View drawerView) {
                // requireView throws if the fragment has no view yet. By the time the drawer has
                // opened, the committed transaction has normally created it.
                TextView tv_your_voucher = drawerFragment.requireView().findViewById(R.id.tv_your_voucher);
                // The voucher text is rewritten only for an activated account with at least one
                // voucher; otherwise the TextView keeps whatever text it had.
                if ((Session._account != null) && (Session._account.isActivated()) && (Session._vouchers != null) && (Session._vouchers.size() > 0)) {
                    StringBuilder sVouchers = new StringBuilder();
                    for (Voucher voucher : Session._vouchers) {
                        // Each voucher date is reformatted from year-month-day to day, short month
                        // name and year before it goes into the description string.
                        String sDate = UtilsDate.timeStampConverter(voucher.sDate, "yyyy-MM-dd", "dd MMM yyyy");
                        if (voucher.sType.equals("AMOUNT")) {
                            sVouchers.append(getString(R.string.voucher_description, UtilsApp.formatPrice(voucher.sValue, Session._sDefaultCurrency), sDate));
                        } else if (voucher.sType.equals("PERCENTAGE")) {
                            // A comma decimal separator is turned into a dot so that
                            // Double.parseDouble accepts it. For example, "12,5" becomes 12.5.
                            double percent = Double.parseDouble(voucher.sValue.replace(",", "."));
                            sVouchers.append(getString(R.string.voucher_description_percent, percent, getString(R.string.voucher_percent), sDate));
                        }
                    }
                    // The last two characters of the joined descriptions are dropped before the
                    // text goes into the your_voucher string.
                    tv_your_voucher.setText(getString(R.string.your_voucher, sVouchers.substring(0, sVouchers.length() - 2)));
                }

                supportInvalidateOptionsMenu();
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // enlarge the edge area used to swipe the drawer open
        try {
            // Reflection reads DrawerLayout's private left ViewDragHelper and then its private
            // edge size, the width of the strip from which a swipe opens the drawer.
            Field mDragger = mDrawerLayout.getClass().getDeclaredField("mLeftDragger");
            mDragger.setAccessible(true);
            ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(mDrawerLayout);

            if (draggerObj != null) {
                Field mDraggerEdge = draggerObj.getClass().getDeclaredField("mEdgeSize");
                mDraggerEdge.setAccessible(true);
                int edge = mDraggerEdge.getInt(draggerObj);
                // The edge width is doubled; an edge of 20 pixels becomes 40.
                mDraggerEdge.setInt(draggerObj, edge * 2);
            }
        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
            // If either field cannot be found or read, the exception is only printed and the
            // drawer keeps its default edge width.
            e.printStackTrace();
        }

        // managing views
        constraint_layout_main = findViewById(R.id.constraint_layout_main);
        constraint_layout = findViewById(R.id.constraint_layout);
        progressBar = findViewById(R.id.progressBar);

        tv_lock_admin = findViewById(R.id.tv_lock_admin);
        scrollview_boutique = findViewById(R.id.scrollview_boutique);
        linear_layout_container = findViewById(R.id.linear_layout_container);
        tv_advert = findViewById(R.id.tv_advert);
        tv_command_todo = findViewById(R.id.tv_command_todo);
        tv_account_not_defined = findViewById(R.id.tv_account_not_defined);
        img_banner_picture = findViewById(R.id.img_banner_picture);

        // All the warning banners start hidden and clickable. checkAccountNotDefined and
        // checkMissingAdminParameters decide later which ones to show.
        tv_command_todo.setVisibility(View.GONE);
        tv_command_todo.setOnClickListener(this);
        tv_account_not_defined.setVisibility(View.GONE);
        tv_account_not_defined.setOnClickListener(this);
        tv_error_config_paypal = findViewById(R.id.tv_error_config_paypal);
        tv_error_config_paypal.setVisibility(View.GONE);
        tv_error_config_paypal.setOnClickListener(this);
        tv_sandbox_paypal_environment = findViewById(R.id.tv_sandbox_paypal_environment);
        tv_sandbox_paypal_environment.setVisibility(View.GONE);
        tv_sandbox_paypal_environment.setOnClickListener(this);
        tv_error_missing_email = findViewById(R.id.tv_error_missing_email);
        tv_error_missing_email.setVisibility(View.GONE);
        tv_error_missing_email.setOnClickListener(this);

        // A task already running is only observed. A new one is started only if no earlier
        // instance of this screen completed it, as recorded in the restored flag.
        if (InitMain.getInstance().isInProgress()) {
            InitMain.getInstance().setObserver(this);
        } else {
            if (!bInitMainDone) {
                InitMain.getInstance().startTask();
                InitMain.getInstance().setObserver(this);
            }
        }

        // The content stays hidden behind the progress bar until onInitMainDone calls updateView.
        progressBar.setVisibility(View.VISIBLE);
        constraint_layout.setVisibility(View.GONE);

        UtilsApp.updateBackground(constraint_layout_main);
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // On every resume where the task is not running, the task runs again, so the data is
        // reloaded after returning from another screen. On first launch, onCreate has usually just
        // started it, so this branch is skipped.
        if (!InitMain.getInstance().isInProgress()) {
            // if init main is done we reset the control variable
            bInitMainDone = false;
            // but if we come back the task can be untouched
            InitMain.getInstance().startTask();
        }
        // make sure we bind to the active task
        InitMain.getInstance().setObserver(this);

        progressBar.setVisibility(View.VISIBLE);
        constraint_layout.setVisibility(View.GONE);

        try {
            bar = getSupportActionBar();
            if (bar != null) {
                UtilsApp.setSubTitle(bar);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * update the screen. Usually called after init task is finish or when the drawer is closed
     */
    private void updateView() {
        // An empty banner name hides the image. Otherwise Picasso loads it from the logo folder
        // URL joined with the file name.
        if (Session._sBannerPicture.isEmpty()) {
            img_banner_picture.setVisibility(View.GONE);
        } else {
            img_banner_picture.setVisibility(View.VISIBLE);
            String sLogoUrl = getString(R.string.http_logo_folder) + Session._sBannerPicture;
            Picasso.get().load(sLogoUrl).into(img_banner_picture);
        }

        // Colours and background are reapplied only after a settings change, and the flag is then
        // cleared so later calls skip this work.
        if (Session._bNeedRefresh) {
            UtilsApp.updateBackground(constraint_layout_main);
            if (Session._isDarkMode) {
                tv_advert.setTextColor(ContextCompat.getColor(this, R.color.color_white));
                tv_lock_admin.setTextColor(ContextCompat.getColor(this, R.color.color_white));
            } else {
                tv_advert.setTextColor(ContextCompat.getColor(this, R.color.color_black));
                tv_lock_admin.setTextColor(ContextCompat.getColor(this, R.color.color_black));
            }

            Session._bNeedRefresh = false;
        }

        // When the task is still running, the screen stays on the progress bar; onInitMainDone
        // will call updateView again.
        if (InitMain.getInstance().isInProgress()) {
            // we are here certainly because we come back to the screen and the task is still in progress
            progressBar.setVisibility(View.VISIBLE);
            constraint_layout.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            constraint_layout.setVisibility(View.VISIBLE);

            updateMenuVisibility();
            checkMissingAdminParameters();
            checkAccountNotDefined();


            // When the shop is locked, only the lock message is shown. The boutique lists and the
            // advert are hidden, and updateMenuVisibility also hides search, cart and favourites.
            if (Session._bLockAdmin) {
                tv_lock_admin.setVisibility(View.VISIBLE);
                scrollview_boutique.setVisibility(View.GONE);
                tv_advert.setVisibility(View.GONE);
                tv_lock_admin.setText(getString(R.string.lock_admin, getString(R.string.app_name)));
            } else {
                tv_lock_admin.setVisibility(View.GONE);
                scrollview_boutique.setVisibility(View.VISIBLE);

                if (Session._sAdvertMessage.isEmpty()) {
                    tv_advert.setVisibility(View.GONE);
                } else {
                    Calendar todayCalendar = Calendar.getInstance();

                    // The advert string begins with a date: year in characters 0–3, month in 5–6
                    // and day in 8–9. The month is lowered by one because Calendar months count
                    // from zero.
                    int year = Integer.parseInt(Session._sAdvertMessage.substring(0, 4));
                    int month = Integer.parseInt(Session._sAdvertMessage.substring(5, 7)) - 1;
                    int day = Integer.parseInt(Session._sAdvertMessage.substring(8, 10));

                    Calendar advertCalendar = Calendar.getInstance();
                    // set keeps the current time of day from getInstance. On the advert's own day,
                    // advertCalendar is therefore slightly later than todayCalendar and the advert
                    // still shows; from the next day on, it is hidden.
                    advertCalendar.set(year, month, day);

                    if (todayCalendar.after(advertCalendar)) {
                        tv_advert.setVisibility(View.GONE);
                    } else {
                        tv_advert.setVisibility(View.VISIBLE);
                        // The message text starts at index 11, after the date and one separator
                        // character.
                        tv_advert.setText(Session._sAdvertMessage.substring(11));
                    }
                }

                // Clearing the container first prevents duplicate strips, because updateView runs
                // after every init and after drawer refreshes.
                linear_layout_container.removeAllViews();
                if (Session._listsDisplayed.size() > 0) {
                    for (int i = 0; i < Session._listsDisplayed.size(); i++) {
                        // The indexes of _listsDisplayed and _listsObjectsInListDisplayed line up.
                        // A list with no objects gets no strip, but its index i is still passed
                        // on, so later taps map back to the right list.
                        if (Session._listsObjectsInListDisplayed.get(i).size() > 0) {
                            addListDisplayed(i, Session._listsObjectsInListDisplayed.get(i), Session._listsDisplayed.get(i).sTitle, linear_layout_container);
                        }
                    }
                }
            }
        }
    }


    /**
     * add one lists displayed to the container
     *
     * @param i      id of the lists displayed
     * @param list   contains the list to insert
     * @param sTitle contains title of the lists displayed
     * @param v      container view to be added
     */
    private void addListDisplayed(int i, ArrayList<ObjectBoutique> list, String sTitle, ViewGroup v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v_view;
        if (Session._isDarkMode) {
            v_view = inflater.inflate(R.layout.view_list_displayed_dark, v, false);
        } else {
            v_view = inflater.inflate(R.layout.view_list_displayed, v, false);
        }

        LinearLayout linearlayout_title_filter = v_view.findViewById(R.id.linearlayout_title_filter);
        TextView tv_title = v_view.findViewById(R.id.tv_title);
        TextView tv_nb_article = v_view.findViewById(R.id.tv_nb_article);
        tv_title.setText(sTitle);
        tv_nb_article.setText(getString(R.string.n_articles, list.size()));
        // The title row is tagged with the list index and title, which onClick reads back to open
        // the category screen with that title.
        String[] tags = new String[2];
        tags[0] = Integer.toString(i);
        tags[1] = sTitle;
        linearlayout_title_filter.setTag(tags);
        linearlayout_title_filter.setOnClickListener(this);

        RecyclerView lv_articles = v_view.findViewById(R.id.lv_articles);

        ImageArticleAdapter adapter = new ImageArticleAdapter(list);
        lv_articles.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        lv_articles.setLayoutManager(layoutManager);

        // The RecyclerView is tagged with the list index alone. onItemClick reaches it as the
        // parent of the clicked item view.
        String[] sTag = new String[1];
        sTag[0] = Integer.toString(i);
        lv_articles.setTag(sTag);

        // Every strip's adapter reports clicks to this activity's onItemClick.
        adapter.setOnItemClickListener(this);

        v.addView(v_view);
    }


    /**
     * check if the account is fully defined or not. If not, a textview is shown
     */
    private void checkAccountNotDefined() {
        // The banner shows only for an activated account that is not fully defined. No account or
        // an inactive one hides it.
        if ((Session._account != null) && (Session._account.isActivated())) {
            if (!Session._account.isFullyDefined()) {
                tv_account_not_defined.setVisibility(View.VISIBLE);
            } else {
                tv_account_not_defined.setVisibility(View.GONE);
            }
        } else {
            tv_account_not_defined.setVisibility(View.GONE);
        }
    }


    /**
     * check if :
     * - number of command for the admin is > 0
     * - some administration parameters are missing like paypal url or clientid
     */
    private void checkMissingAdminParameters() {
        // Every admin banner is hidden first, so a banner whose condition has cleared disappears
        // when the checks rerun.
        tv_command_todo.setVisibility(View.GONE);
        tv_error_config_paypal.setVisibility(View.GONE);
        tv_sandbox_paypal_environment.setVisibility(View.GONE);
        tv_error_missing_email.setVisibility(View.GONE);
        if ((Session._account != null) && (Session._account.isActivated()) && (Session._account.isAdmin())) {
            if (Session._nb_order_to_manage > 0) {
                tv_command_todo.setVisibility(View.VISIBLE);
                // The plural form is chosen by the count, which is also passed as the format
                // argument; 1 gives the singular text and 3 the plural text containing 3.
                String sMessage = getResources().getQuantityString(R.plurals.message_n_command_todo, Session._nb_order_to_manage, Session._nb_order_to_manage);
                tv_command_todo.setText(sMessage);
            }

            if ((Session._sPaypalClientId.isEmpty()) || (Session._sPaypalReturnUrl.isEmpty())) {
                tv_error_config_paypal.setVisibility(View.VISIBLE);
            } else {
                // The sandbox notice appears only when the PayPal client id and return URL are
                // both set but the environment is "sandbox".
                if (Session._sPaypalEnvironment.equals("sandbox")) {
                    tv_sandbox_paypal_environment.setVisibility(View.VISIBLE);
                }
            }

            if (Session._sEmailContact.isEmpty()) {
                tv_error_missing_email.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * redirected to the ObjectActivity for the article selected
     *
     * @param id position of the selected ObjectBoutique
     * @param v  view for retrieve the List displayed
     */
    @Override
    public void onItemClick(int id, View v) {
        // The clicked view's parent must be the RecyclerView tagged in addListDisplayed; its tag
        // gives the list index.
        String[] tag = (String[]) ((RecyclerView) v.getParent()).getTag();
        createObjectListDisplayed(Integer.parseInt(tag[0]));
        // The adapter position is used as an index into the freshly rebuilt _objectsByCategory, so
        // the object is picked from the tapped list.
        Session._object = Session._objectsByCategory.get(id);
        Intent i = new Intent(getApplicationContext(), ObjectActivity.class);
        i.putExtra("EXTRA_MGG_EXTRA_OBJECT_LIST_TITLE", Session._listsDisplayed.get(Integer.parseInt(tag[0])).sTitle);
        startActivity(i);
    }


    /**
     * Onclick listener
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // All three ids route to the category screen; in addListDisplayed only the title row gets
        // this listener and a tag.
        if ((id == R.id.linearlayout_title_filter) || (id == R.id.tv_title) || (id == R.id.tv_nb_article)) {
            String[] tag = (String[]) v.getTag();
            createObjectListDisplayed(Integer.parseInt(tag[0]));
            Intent i = new Intent(this, ObjectsByCategoryActivity.class);
            i.putExtra("EXTRA_MGG_TITLE", tag[1]);
            startActivity(i);
        } else if (id == R.id.tv_command_todo) {
            Intent intent = new Intent(this, AdminAllOrdersActivity.class);
            intent.putExtra("EXTRA_MGG_COMMAND_LIST_TYPE", "IN_PROGRESS");
            startActivity(intent);
        } else if (id == R.id.tv_account_not_defined) {
            // A copy of the current account is kept in Session._initialAccount before the login
            // screen opens.
            Session._initialAccount = new Account(Session._account);
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else if ((id == R.id.tv_error_config_paypal) || (id == R.id.tv_sandbox_paypal_environment)) {
            // PayPal configuration problems and a missing contact email all open the admin screen.
            startActivity(new Intent(this, AdminActivity.class));
        } else if (id == R.id.tv_error_missing_email) {
            startActivity(new Intent(this, AdminActivity.class));
        }
    }


    /**
     * prepare Session._objectsByCategory containing the ObjectBoutique of the lists displayed 'i'
     *
     * @param i id of the lists Displayed
     */
    private void createObjectListDisplayed(int i) {
        // The shared list is cleared and refilled. Each id in sIds for list i indexes
        // _objectsBoutique, giving that list's objects in sIds order.
        Session._objectsByCategory.clear();
        for (int id : Session.sIds.get(i)) {
            Session._objectsByCategory.add(Session._objectsBoutique.get(id));
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        // The menu is kept so that later drawer closes and init completions can change item
        // visibility without rebuilding the menu.
        myMenu = menu;
        updateMenuVisibility();
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * update visibility of the Menu item
     */
    private void updateMenuVisibility() {
        if (myMenu != null) {
            MenuItem menuAccount = myMenu.findItem(R.id.menu_account);
            MenuItem menuAdmin = myMenu.findItem(R.id.menu_admin);
            MenuItem menuCart = myMenu.findItem(R.id.menu_cart);
            MenuItem menuFavorite = myMenu.findItem(R.id.menu_favorite);
            MenuItem menuSearch = myMenu.findItem(R.id.menu_search);

            // The account item shows only when no email is stored in Session. Admin needs an
            // activated admin account, and favourites need an activated account with a non-empty
            // favourite string while the shop is unlocked.
            menuAccount.setVisible(Session.getEmail().isEmpty());
            menuAdmin.setVisible((Session._account != null) && (Session._account.isActivated()) && (Session._account.isAdmin()));
            menuFavorite.setVisible((Session._account != null) && (Session._account.isActivated()) && (!Session._bLockAdmin) && (!Session._account.sFavorite.isEmpty()));
            menuSearch.setVisible(!Session._bLockAdmin);
            // The cart item shows when the server cart and the local cart hold at least one line
            // between them, and the shop is unlocked.
            menuCart.setVisible(((Session._cart.size() + Session._local_cart.size()) > 0) && (!Session._bLockAdmin));
        }
    }


    /**
     * Menu on click listener
     *
     * @param item selected
     * @return true if handled by the drawer toggle, otherwise the result of the default handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        int id = item.getItemId();
        // The drawer toggle gets the first chance, so the home icon opens or closes the drawer
        // instead of reaching onSupportNavigateUp.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (id == R.id.menu_cart) {
            startActivity(new Intent(this, CartActivity.class));
        } else if (id == R.id.menu_account) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (id == R.id.menu_admin) {
            startActivity(new Intent(this, AdminActivity.class));
        } else if (id == R.id.menu_favorite) {
            startActivity(new Intent(this, FavoriteActivity.class));
        } else if (id == R.id.menu_search) {
            // dialog search
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.function_search);
            View search_dialog = getLayoutInflater().inflate(R.layout.dialog_search, null);
            EditText edt_search = search_dialog.findViewById(R.id.edt_search);
            alertDialog.setView(search_dialog);
            // The typed text, which may be empty, is passed to SearchActivity as an extra.
            alertDialog.setPositiveButton(R.string.function_search, (dialog, which) -> {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("EXTRA_MGG_SEARCH_WORD", edt_search.getText().toString());
                startActivity(intent);
                dialog.dismiss();
            });
            alertDialog.setNegativeButton(R.string.material_calendar_negative_button, (dialog, which) -> dialog.dismiss());
            AlertDialog alert = alertDialog.create();
            alert.show();
            // The focus listener is attached after show, because getWindow is used to keep the
            // soft keyboard visible; requestFocus then fires it at once.
            edt_search.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    Objects.requireNonNull(alert.getWindow()).setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });
            edt_search.requestFocus();
        }

        // Handled items still fall through to the default handling, whose result is returned.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Called when activity start-up is complete (after onStart() and onRestoreInstanceState(Bundle) have been called).
     *
     * @param savedInstanceState data from the previously saved state
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The init-done flag is stored under this key and read back in onCreate.
        savedInstanceState.putBoolean("bInitMainInProgress", bInitMainDone);
    }


    @Override
    public void onInitMainDone(boolean bSuccess) {
        // A failed init only shows a toast; the flag is still set and the screen is still drawn
        // from whatever Session holds.
        if (!bSuccess) {
            Toast.makeText(this, getString(R.string.init_app_failed), Toast.LENGTH_SHORT).show();
        }
        bInitMainDone = true;

        // This redraw hides the progress bar and shows the content because the task is no longer
        // in progress.
        updateView();
    }

}
