/*
 * Admin dashboard that sends each menu tap to an admin screen and runs the import of a boutique
 * zip file. Before some editing screens start, it copies the current Session values into Session's
 * "_initial" fields; onResume clears the parameter and list copies again. An import goes through
 * four steps: the file chooser launcher returns a Uri, PickiT turns it into a path, ImportBoutique
 * uploads the file, and on success InitApp runs, each step calling back into this activity.
 * updateView is the one place that decides, from the task progress flags and the account, whether
 * the menu or the progress bar is shown. Storage, camera and media permissions are requested on
 * creation, and the activity closes itself if any required one is refused.
 */
package com.calmenia.mbc.gui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;
import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ListDisplayed;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.data.ParamBoutique;
import com.calmenia.mbc.task.importBoutique.ImportBoutique;
import com.calmenia.mbc.task.initApp.InitApp;
import com.calmenia.mbc.task.newObject.NewObject;
import com.calmenia.mbc.task.setParam.SetParam;
import com.calmenia.mbc.utils.UtilsApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the observer of the ImportBoutique, InitApp and NewObject singletons, and as the
 * PickiT listener, so all their results come back to this one activity.
 */
public class AdminActivity extends AppCompatActivity implements PickiTCallbacks, View.OnClickListener, ImportBoutique.ImportBoutiqueObservable, InitApp.InitAppObservable, NewObject.NewObjectObservable {

    /**
     * Turns the chosen content Uri into a file path and reports through the PickiT callbacks
     * below; its temporary copy is deleted when the user leaves with Up or Back.
     */
    private PickiT pickiT;

    private ScrollView scrollview_admin;
    private ProgressBar progress_bar;
    /**
     * Kept as fields because updateView changes their visibility, text or background; the other
     * menu entries only need a click listener and stay local to onCreate.
     */
    private TextView tv_object_no_stock, tv_payment_mcboutiques_todo, tv_lock_boutique;

    /**
     * May be null when the theme has no action bar; updateView passes it to UtilsApp.setSubTitle
     * on every refresh.
     */
    private ActionBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        setTitle(R.string.app_name);

        // Any NullPointerException during action bar setup is swallowed, so the screen still opens
        // without the Up button or subtitle.
        try {
            bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setHomeButtonEnabled(true);
                bar.setElevation(2);
                UtilsApp.setSubTitle(bar);
            }
        } catch (NullPointerException ignored) {
        }

        // Created in onCreate because the chooser result handler calls pickiT.getPath, so it must
        // exist before any import can start.
        pickiT = new PickiT(this, this, this);

        //layout
        scrollview_admin = findViewById(R.id.scrollview_admin);
        TextView tv_settings_objects = findViewById(R.id.tv_settings_objects);
        TextView tv_manage_objects = findViewById(R.id.tv_manage_objects);
        TextView tv_add_object = findViewById(R.id.tv_add_object);
        TextView tv_export_boutique = findViewById(R.id.tv_export_boutique);
        TextView tv_import_boutique = findViewById(R.id.tv_import_boutique);
        TextView tv_user_list = findViewById(R.id.tv_user_list);
        TextView tv_manage_boutique = findViewById(R.id.tv_manage_boutique);
        TextView tv_export_excel_user_list = findViewById(R.id.tv_export_excel_user_list);
        TextView tv_options_store = findViewById(R.id.tv_options_store);
        TextView tv_options_shipping_price = findViewById(R.id.tv_options_shipping_price);
        TextView tv_manage_tasks = findViewById(R.id.tv_manage_tasks);
        TextView tv_history_commands = findViewById(R.id.tv_history_commands);
        TextView tv_export_all_commands = findViewById(R.id.tv_export_all_commands);
        TextView tv_ca = findViewById(R.id.tv_ca);

        TextView tv_download_old_archive = findViewById(R.id.tv_download_old_archive);
        TextView tv_create_pdf = findViewById(R.id.tv_create_pdf);

        tv_object_no_stock = findViewById(R.id.tv_object_no_stock);
        tv_payment_mcboutiques_todo = findViewById(R.id.tv_payment_mcboutiques_todo);
        tv_lock_boutique = findViewById(R.id.tv_lock_boutique);
        progress_bar = findViewById(R.id.progress_bar);
        TextView tv_cgv = findViewById(R.id.tv_cgv);
        TextView tv_subscription_mc_boutiques = findViewById(R.id.tv_subscription_mc_boutiques);

        // Every entry uses this activity as its listener, and onClick tells them apart by view id.
        tv_settings_objects.setOnClickListener(this);
        tv_manage_objects.setOnClickListener(this);
        tv_add_object.setOnClickListener(this);
        tv_export_boutique.setOnClickListener(this);
        tv_import_boutique.setOnClickListener(this);
        tv_user_list.setOnClickListener(this);
        tv_manage_boutique.setOnClickListener(this);
        tv_export_excel_user_list.setOnClickListener(this);
        tv_options_store.setOnClickListener(this);
        tv_options_shipping_price.setOnClickListener(this);
        tv_manage_tasks.setOnClickListener(this);
        tv_history_commands.setOnClickListener(this);
        tv_ca.setOnClickListener(this);
        tv_download_old_archive.setOnClickListener(this);
        tv_create_pdf.setOnClickListener(this);
        tv_object_no_stock.setOnClickListener(this);
        tv_payment_mcboutiques_todo.setOnClickListener(this);
        tv_lock_boutique.setOnClickListener(this);
        tv_export_all_commands.setOnClickListener(this);

        tv_cgv.setOnClickListener(this);
        tv_subscription_mc_boutiques.setOnClickListener(this);

        Session._bNeedRefresh = true;

        // False means a permission request was just started; the final value is set in
        // onRequestPermissionsResult once the user has answered.
        Session._areAllPermissionsDeclared = checkManifestPermission();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Deletes the PickiT temporary file before finishing, so no copied zip is left behind.
        pickiT.deleteTemporaryFile(this);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Same cleanup as Up navigation; updateView still runs after super even though the
        // activity is finishing.
        pickiT.deleteTemporaryFile(this);
        super.onBackPressed();

        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An import or initialisation still running is re-observed, so its result reaches the
        // screen now shown, after a rotation or when the admin screen is opened again.
        if (ImportBoutique.getInstance().isInProgress()) ImportBoutique.getInstance().setObserver(this);
        if (InitApp.getInstance().isInProgress()) InitApp.getInstance().setObserver(this);

        // Runs on every resume, so returning from a child screen or from the file chooser shows
        // the current account, lock and stock state.
        updateView();

        //clears the '_initial' copies
        Session._initialParamBoutique = null;
        Session._initialListsDisplayed = null;

        Session._objectsBoutiqueFiltered = null;
    }

    /**
     * While an import or an app initialisation is in progress, only the progress bar shows.
     * Otherwise the menu shows only for an activated admin account. For example, a logged-out user
     * (null account) with no task running sees neither the menu nor the progress bar.
     */
    private void updateView() {
        if (!ImportBoutique.getInstance().isInProgress() && !InitApp.getInstance().isInProgress()) {
            if (Session._account != null && Session._account.isActivated() && Session._account.isAdmin()) {
                scrollview_admin.setVisibility(View.VISIBLE);
                progress_bar.setVisibility(View.GONE);
            } else {
                scrollview_admin.setVisibility(View.GONE);
                progress_bar.setVisibility(View.GONE);
            }
        } else {
            scrollview_admin.setVisibility(View.GONE);
            progress_bar.setVisibility(View.VISIBLE);
        }

        tv_object_no_stock.setVisibility(View.GONE);
        // Shows the out-of-stock shortcut if at least one object has nStock equal to 0, and stops
        // at the first match; an empty list leaves it hidden. Session._objectsBoutique must not be
        // null here.
        for (ObjectBoutique object : Session._objectsBoutique) {
            if (object.nStock == 0) {
                tv_object_no_stock.setVisibility(View.VISIBLE);
                break;
            }
        }

        tv_payment_mcboutiques_todo.setVisibility(View.GONE);
        if (Session._bPaymentMCBoutiquesTodo)
            tv_payment_mcboutiques_todo.setVisibility(View.VISIBLE);

        // The button always offers the opposite of the current lock state: red background with the
        // disable text while locked, and the normal background with the enable text otherwise.
        if (Session._bLockAdmin) {
            tv_lock_boutique.setText(getString(R.string.disable_lock_admin));
            tv_lock_boutique.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_btn_transp_30_red));
        } else {
            tv_lock_boutique.setText(getString(R.string.enable_lock_admin));
            tv_lock_boutique.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_btn));
        }
        // Padding is set again after setBackground, because a new background drawable can replace
        // a view's padding; 2 (vertical) and 8 (horizontal) go through UtilsApp.convertDpToPx first.
        int nPadding = UtilsApp.convertDpToPx(AdminActivity.this, 2);
        int nPaddingH = UtilsApp.convertDpToPx(AdminActivity.this, 8);
        tv_lock_boutique.setPadding(nPaddingH, nPadding, nPaddingH, nPadding);

        UtilsApp.setSubTitle(bar);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_settings_objects) {
            // Copies each ParamBoutique one by one with its copy constructor, so edits on the
            // settings screen do not change these snapshot objects.
            Session._initialParamBoutique = new ArrayList<>();
            for (ParamBoutique item : Session._paramBoutique) {
                Session._initialParamBoutique.add(new ParamBoutique(item));
            }

            startActivity(new Intent(AdminActivity.this, AdminBoutiqueParamActivity.class));
        } else if (view.getId() == R.id.tv_lock_boutique) {
            // The two lists are parallel: the value at index i belongs to the parameter at index
            // i, here "lock_admin" with "Y" or "N".
            ArrayList<String> listParams = new ArrayList<>();
            ArrayList<String> listValues = new ArrayList<>();

            listParams.add("lock_admin");
            if (!Session._bLockAdmin) {
                listValues.add("Y");

                // The local flag is flipped as soon as the task starts, without waiting for its
                // result, and updateView then redraws the button from that flag.
                SetParam.getInstance().startTask(listParams, listValues);
                Session._bLockAdmin = true;
            } else {
                listValues.add("N");

                SetParam.getInstance().startTask(listParams, listValues);
                Session._bLockAdmin = false;
            }

            updateView();
        } else if (view.getId() == R.id.tv_manage_objects) {
            // The object list opens on a full copy of all objects with boutique filter "ALL" and
            // stock filter "N"; the out-of-stock shortcut below builds the same list but with
            // stock filter "Y".
            Session._objectsBoutiqueFiltered = new ArrayList<>();
            Session._objectsBoutiqueFiltered.addAll(Session._objectsBoutique);
            Session._currentBoutiqueFilter = "ALL";
            Session._currentStockFilter = "N";

            startActivity(new Intent(AdminActivity.this, AdminAllObjectsActivity.class));
        } else if (view.getId() == R.id.tv_add_object) {
            // Hides the menu and shows the progress bar until onNewObjectDone reports back.
            NewObject.getInstance().startTask();
            NewObject.getInstance().setObserver(this);

            scrollview_admin.setVisibility(View.GONE);
            progress_bar.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.tv_options_shipping_price) {
            startActivity(new Intent(AdminActivity.this, ShippingPriceActivity.class));
        } else if (view.getId() == R.id.tv_subscription_mc_boutiques) {
            startActivity(new Intent(AdminActivity.this, AdminBillsActivity.class));
        } else if (view.getId() == R.id.tv_options_store) {
            //init param store

            Session._sInitialBackground = Session._sBackground;
            Session._sInitialDefaultCurrency = Session._sDefaultCurrency;
            Session._sInitialShowNames = Session._sShowNames;
            Session._sInitialShowStock = Session._sShowStock;
            Session._sInitialShowObjectIfNoStock = Session._sShowObjectIfNoStock;
            Session._sInitialWebSite = Session._sWebSite;
            Session._sInitialEmailContact = Session._sEmailContact;
            Session._sInitialSlogan = Session._sSlogan;
            Session._sInitialHeightMax = Session._sHeightMax;
            Session._sInitialAdvertMessage = Session._sAdvertMessage;
            Session._sInitialPickUpAtStorePossible = Session._sPickUpAtStorePossible;
            Session._sInitialShippingPossible = Session._sShippingPossible;
            Session._sInitialWelcomeMessage = Session._sWelcomeMessage;
            Session._sInitialWelcomePicture = Session._sWelcomePicture;
            Session._fInitialPickUpPrice = Session._fPickUpPrice;
            Session._sInitialStoreName = Session._sStoreName;
            Session._sInitialStorePhoneNumber = Session._sStorePhoneNumber;
            Session._sInitialStoreAddress = Session._sStoreAddress;
            Session._sInitialUrlFacebook = Session._sUrlFacebook;
            Session._sInitialUrlTwitter = Session._sUrlTwitter;
            Session._sInitialUrlInstagram = Session._sUrlInstagram;
            Session._sInitialUrlPinterest = Session._sUrlPinterest;
            Session._sInitialUrlYoutube = Session._sUrlYoutube;
            Session._sInitialUrlGooglePlayStore = Session._sUrlGooglePlayStore;
            Session._sInitialUrlTiktok = Session._sUrlTiktok;
            Session._sInitialGoogleAnalyticsId = Session._sGoogleAnalyticsId;
            Session._sInitialMinPriceForFreeShipping = Session._sMinPriceForFreeShipping;
            Session._nInitialDefaultSortOrder = Session._nDefaultSortOrder;
            Session._InitialisDarkMode = Session._isDarkMode;
            Session._sInitialCardBorder = Session._sCardBorder;
            Session._sInitialBannerPicture = Session._sBannerPicture;
            Session._sInitialShowSold = Session._sShowSold;

            Session._sInitialPaypalEnvironment = Session._sPaypalEnvironment;
            Session._sInitialPaypalClientId = Session._sPaypalClientId;
            Session._sInitialPaypalReturnUrl = Session._sPaypalReturnUrl;

            Session._sInitialBraintreeEnvironment = Session._sBraintreeEnvironment;
            Session._sInitialBraintreeMerchantId = Session._sBraintreeMerchantId;
            Session._sInitialBraintreePublicKey = Session._sBraintreePublicKey;
            Session._sInitialBraintreePrivateKey = Session._sBraintreePrivateKey;

            startActivity(new Intent(AdminActivity.this, AdminBoutiqueActivity.class));
        } else if (view.getId() == R.id.tv_manage_tasks) {
            Intent intent = new Intent(AdminActivity.this, AdminAllOrdersActivity.class);
            // The tasks entry and the history entry open the same orders screen; only this extra
            // differs: "IN_PROGRESS" here, "CANCEL_ARCHIVE" for history.
            intent.putExtra("EXTRA_MGG_COMMAND_LIST_TYPE", "IN_PROGRESS");

            startActivity(intent);
        } else if (view.getId() == R.id.tv_history_commands) {
            Intent intent = new Intent(AdminActivity.this, AdminAllOrdersActivity.class);
            intent.putExtra("EXTRA_MGG_COMMAND_LIST_TYPE", "CANCEL_ARCHIVE");

            startActivity(intent);
        } else if (view.getId() == R.id.tv_export_boutique) {
            startActivity(new Intent(AdminActivity.this, AdminExportBoutiqueActivity.class));
        } else if (view.getId() == R.id.tv_export_excel_user_list) {
            startActivity(new Intent(AdminActivity.this, AdminExportUsersActivity.class));
        } else if (view.getId() == R.id.tv_user_list) {
            startActivity(new Intent(AdminActivity.this, AdminAllAccountsActivity.class));
        } else if (view.getId() == R.id.tv_manage_boutique) {
            // Copies each ListDisplayed with its copy constructor, the same way as the parameter
            // snapshot above.
            Session._initialListsDisplayed = new ArrayList<>();
            for (ListDisplayed item : Session._listsDisplayed) {
                Session._initialListsDisplayed.add(new ListDisplayed(item));
            }

            startActivity(new Intent(AdminActivity.this, AdminBoutiqueListsActivity.class));
        } else if (view.getId() == R.id.tv_import_boutique) {
            try {
                // Asks for any openable content but lists application/zip in EXTRA_MIME_TYPES, so
                // choosers that support that extra show only zip files. If no app can handle the
                // intent, ActivityNotFoundException is caught and a toast asks the user to install
                // a file chooser.
                String[] mimeTypes = new String[]{"application/zip"};

                Intent i = new Intent();
                i.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                i.setAction(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);

                chooseFileLauncher.launch(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(AdminActivity.this, getString(R.string.install_file_chooser), Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.tv_ca) {
            startActivity(new Intent(AdminActivity.this, GraphActivity.class));
        } else if (view.getId() == R.id.tv_export_all_commands) {
            startActivity(new Intent(AdminActivity.this, AdminExportAllOrdersActivity.class));
        } else if (view.getId() == R.id.tv_download_old_archive) {
            startActivity(new Intent(AdminActivity.this, AdminRestoreFromArchiveActivity.class));
        } else if (view.getId() == R.id.tv_object_no_stock) {
            Session._objectsBoutiqueFiltered = new ArrayList<>();
            Session._objectsBoutiqueFiltered.addAll(Session._objectsBoutique);
            Session._currentBoutiqueFilter = "ALL";
            Session._currentStockFilter = "Y";

            startActivity(new Intent(AdminActivity.this, AdminAllObjectsActivity.class));
        } else if (view.getId() == R.id.tv_payment_mcboutiques_todo) {
            startActivity(new Intent(AdminActivity.this, AdminBillsActivity.class));
        } else if (view.getId() == R.id.tv_create_pdf) {
            startActivity(new Intent(AdminActivity.this, AdminCreatePdfActivity.class));
        } else if (view.getId() == R.id.tv_cgv) {
            // Copies the reference held by Session._cgv, not a new object.
            Session._sInitialcgv = Session._cgv;

            startActivity(new Intent(AdminActivity.this, AdminEditCGVActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the login screen and still passes the item on to super, so Up handling in super
        // still takes place.
        if (id == R.id.menu_account) {
            startActivity(new Intent(AdminActivity.this, LoginActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onImportBoutiqueDone(boolean bSuccess) {
        if (bSuccess) {
            InitApp.getInstance().startTask();
            InitApp.getInstance().setObserver(this);
        } else if (!isDestroyed()) {
            // A screen left during the import has no window left to show the dialog on.
            AlertDialog.Builder builder = new AlertDialog.Builder(AdminActivity.this);
            builder.setIcon(R.mipmap.ic_logo);
            builder.setTitle(R.string.app_name);
            builder.setMessage(UtilsApp.getErrorMessage(AdminActivity.this));
            builder.create().show();
        }

        updateView();
    }

    @Override
    public void onInitAppDone(boolean bSuccess) {
        if (bSuccess) {
            Toast.makeText(AdminActivity.this, getString(R.string.import_boutique_done), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(AdminActivity.this, getString(R.string.import_boutique_failed), Toast.LENGTH_SHORT).show();
        }

        updateView();
    }

    /**
     * Registered in a field initializer, which runs before the activity is created, as the result
     * API requires. A result code other than RESULT_OK leaves the screen unchanged; with
     * RESULT_OK, data is used without a null check.
     */
    ActivityResultLauncher<Intent> chooseFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();

                    Uri uri = data.getData();
                    // The path arrives later in PickiTonCompleteListener, and the progress bar
                    // stays visible until then.
                    pickiT.getPath(uri, Build.VERSION.SDK_INT);

                    scrollview_admin.setVisibility(View.GONE);
                    progress_bar.setVisibility(View.VISIBLE);
                }
            });

    @Override
    public void PickiTonStartListener() {
        scrollview_admin.setVisibility(View.GONE);
        progress_bar.setVisibility(View.VISIBLE);
    }

    @Override
    public void PickiTonProgressUpdate(int i) {
        scrollview_admin.setVisibility(View.GONE);
        progress_bar.setVisibility(View.VISIBLE);
    }

    @Override
    public void PickiTonCompleteListener(String path, boolean bWasDriveFile, boolean bWasUnknownProvider, boolean bWasSuccessful, String reason) {
        if (bWasSuccessful) {
            if (path == null) {
                Toast.makeText(AdminActivity.this, getString(R.string.not_a_boutique_zipfile), Toast.LENGTH_SHORT).show();
                scrollview_admin.setVisibility(View.VISIBLE);
                progress_bar.setVisibility(View.GONE);
                updateView();
            } else if (path.contains(".zip")) {
                // The Picasso cache is cleared before the upload starts.
                UtilsApp.deletePicassoCache(AdminActivity.this);

                // Uploads the file to the R.string.http_upload address with "?rep=tmp" appended,
                // and subscribes this activity for onImportBoutiqueDone.
                ImportBoutique.getInstance().startTask(getString(R.string.http_upload) + "?rep=tmp", new File(path), true);
                ImportBoutique.getInstance().setObserver(this);

                scrollview_admin.setVisibility(View.GONE);
                progress_bar.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(AdminActivity.this, getString(R.string.not_a_boutique_zipfile), Toast.LENGTH_SHORT).show();
                scrollview_admin.setVisibility(View.VISIBLE);
                progress_bar.setVisibility(View.GONE);
                updateView();
            }
        } else {
            Toast.makeText(AdminActivity.this, getString(R.string.import_boutique_failed), Toast.LENGTH_SHORT).show();
            scrollview_admin.setVisibility(View.VISIBLE);
            progress_bar.setVisibility(View.GONE);
            updateView();
        }
    }

    /**
     * Only single-file picks are used; multiple-selection results are ignored.
     */
    @Override
    public void PickiTonMultipleCompleteListener(ArrayList<String> arrayList, boolean bWasSuccessful, String s) {

    }

    /**
     * A returned Uri needs no handling here, since the path callback does the work.
     */
    @Override
    public void PickiTonUriReturned() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int permissionCheck1 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissioncheck2 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissioncheck3 = checkSelfPermission(Manifest.permission.CAMERA);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissioncheck4 = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);

            if (permissioncheck3 == PackageManager.PERMISSION_GRANTED &&
                    permissioncheck4 == PackageManager.PERMISSION_GRANTED) {
                Session._areAllPermissionsDeclared = true;
            } else {
                finish();
            }
        } else {
            if (permissionCheck1 == PackageManager.PERMISSION_GRANTED &&
                    permissioncheck2 == PackageManager.PERMISSION_GRANTED &&
                    permissioncheck3 == PackageManager.PERMISSION_GRANTED) {
                Session._areAllPermissionsDeclared = true;
            } else {
                finish();
            }
        }
    }

    /**
     * Collects every permission not yet granted. Write and read storage and camera are always
     * checked, and READ_MEDIA_IMAGES is added on API 33 and above. If any is missing, all of them
     * are requested in one call with request code 1 and the method returns false; it returns true
     * only when nothing is missing.
     */
    private boolean checkManifestPermission() {
        List<String> permissionNeeded = new ArrayList<>();

        int permissionCheck1 = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissioncheck2 = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissioncheck3 = checkSelfPermission(Manifest.permission.CAMERA);

        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED)
            permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissioncheck2 != PackageManager.PERMISSION_GRANTED)
            permissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissioncheck3 != PackageManager.PERMISSION_GRANTED)
            permissionNeeded.add(Manifest.permission.CAMERA);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissioncheck4 = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);

            if (permissioncheck4 != PackageManager.PERMISSION_GRANTED)
                permissionNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
        }

        if (!permissionNeeded.isEmpty()) {
            String[] perms = permissionNeeded.toArray(new String[0]);
            requestPermissions(perms, 1);
            return false;
        }

        return true;
    }

    @Override
    public void onNewObjectDone(boolean bSuccess) {
        if (bSuccess) {
            Session._initialObjectBoutique = new ObjectBoutique(Session._currentObjectBoutique);

            startActivity(new Intent(AdminActivity.this, AdminEditObjectActivity.class));
        } else {
            scrollview_admin.setVisibility(View.VISIBLE);
            progress_bar.setVisibility(View.GONE);
        }
    }
}
