/*
 * Lets a user log in with email and password, ask for a forgotten password, or, once
 * Session._account is activated, edit profile fields and the avatar picture. Each network action
 * is a singleton task that is started with startTask and then handed this activity as observer,
 * and its on...Done callback either starts the next task or calls updateView. Login runs
 * CheckLogin, then GetOrder, then GetVoucher, and finishes; a forgotten password runs
 * ForgotPassword, then SendEmailNoCC. updateView chooses which of three panels shows, from the
 * in-progress flags of five tasks and from Session._account. Leaving the edit panel compares
 * Session._account with Session._initialAccount and asks before saving.
 */
package com.calmenia.mbc.gui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;
import com.calmenia.mbc.R;
import com.calmenia.mbc.civ.CircleImageView;
import com.calmenia.mbc.data.Account;
import com.calmenia.mbc.task.checkLogin.CheckLogin;
import com.calmenia.mbc.task.forgotPassword.ForgotPassword;
import com.calmenia.mbc.task.getOrder.GetOrder;
import com.calmenia.mbc.task.getVoucher.GetVoucher;
import com.calmenia.mbc.task.removeAccount.RemoveAccount;
import com.calmenia.mbc.task.rotatePicture.RotatePicture;
import com.calmenia.mbc.task.sendEmailNoCC.SendEmailNoCC;
import com.calmenia.mbc.task.updateUser.UpdateUser;
import com.calmenia.mbc.task.uploadAvatar.UploadAvatar;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsWeb;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the observer interface of each task it starts, plus PickiTCallbacks, which receives
 * the file path that PickiT resolves from a picked content Uri.
 */
public class LoginActivity extends AppCompatActivity implements PickiTCallbacks, View.OnClickListener, CheckLogin.CheckLoginObservable,
                                                                UpdateUser.UpdateUserObservable, UploadAvatar.UploadAvatarObservable,
                                                                ForgotPassword.ForgotPasswordObservable,
                                                                RemoveAccount.RemoveAccountObservable,
                                                                GetOrder.GetOrderObservable, GetVoucher.GetVoucherObservable,
                                                                RotatePicture.RotatePictureObservable, SendEmailNoCC.SendEmailNoCCObservable {

    /**
     * Set in onCreateOptionsMenu so that updateMenuVisibility can show or hide the save item; it
     * stays null until the menu has been created.
     */
    private Menu                    myMenu;
    // Views
    private LinearLayout            linearlayout_progressbar;
    /**
     * Login panel; with linearlayout_progressbar and linearlayout_edit_account it forms the three
     * panels that updateView switches between.
     */
    private LinearLayout            linearlayout_email_pwd;
    /**
     * Edit panel, shown by updateView only when Session._account is non-null and activated;
     * checkAndAskToSaveAccount and saveUserAccount use its visibility to decide whether there is
     * anything to save.
     */
    private LinearLayout            linearlayout_edit_account;
    /**
     * Shows the avatar that Picasso loads from the server; tapping it opens the same image picker
     * as tv_select_file.
     */
    private CircleImageView         civ_avatar;
    private EditText                edt_email;
    private EditText                edt_password;
    private ImageView               img_status_password;
    /**
     * Made read-only at load time when an account exists, so updateAccountValues writes back the
     * same email that the avatar URL is built from.
     */
    private EditText                edt_new_email;
    private EditText                edt_new_password;
    private ImageView               img_status_new_password;
    private EditText                edt_new_first_name;
    private EditText                edt_new_family_name;
    private EditText                edt_new_street_address;
    private EditText                edt_new_zip_code_address;
    private EditText                edt_new_city_address;
    private EditText                edt_new_country_address;

    /**
     * Resolves the Uri returned by the picker into a local file path and reports through the
     * PickiTon... callbacks below.
     */
    private PickiT pickiT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.app_name);
        // PickiT gets this activity for each of its arguments, so its progress and completion
        // callbacks land in this class.
        pickiT = new PickiT(this, this,this);

        //---- init actionbar ---------------------------------
        try {
            // Enabling home-as-up makes the toolbar arrow call onSupportNavigateUp, which goes
            // through the same save check as the back button.
            ActionBar actionBar     = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setElevation(2);
                UtilsApp.setSubTitle(actionBar);
            }
        }
        catch (NullPointerException e) {
            // A failure while setting up the action bar is only logged; the rest of the screen
            // still initialises.
            e.printStackTrace();
        }

        //---- init views -------------------------------------
        linearlayout_progressbar      = findViewById(R.id.linearlayout_progressbar);
        linearlayout_email_pwd        = findViewById(R.id.linearlayout_email_pwd);
        linearlayout_edit_account     = findViewById(R.id.linearlayout_edit_account);
        edt_email                     = findViewById(R.id.edt_email);
        edt_password                  = findViewById(R.id.edt_password);
        img_status_password           = findViewById(R.id.img_status_password);
        edt_new_email                 = findViewById(R.id.edt_new_email);
        edt_new_password              = findViewById(R.id.edt_new_password);
        img_status_new_password       = findViewById(R.id.img_status_new_password);
        edt_new_first_name            = findViewById(R.id.edt_new_first_name);
        edt_new_family_name           = findViewById(R.id.edt_new_family_name);
        edt_new_street_address        = findViewById(R.id.edt_new_street_address);
        edt_new_zip_code_address      = findViewById(R.id.edt_new_zip_code_address);
        edt_new_city_address          = findViewById(R.id.edt_new_city_address);
        edt_new_country_address       = findViewById(R.id.edt_new_country_address);
        TextView tv_connexion         = findViewById(R.id.tv_connexion);
        TextView tv_forgot_password   = findViewById(R.id.tv_forgot_password);
        civ_avatar                    = findViewById(R.id.civ_avatar);
        ImageView img_picture_rotate  = findViewById(R.id.img_picture_rotate);
        ImageView img_picture_rotate2 = findViewById(R.id.img_picture_rotate2);
        TextView tv_select_file       = findViewById(R.id.tv_select_file);
        TextView tv_select_camera     = findViewById(R.id.tv_select_camera);

        //---- init listeners ---------------------------------
        tv_connexion.setOnClickListener(this);
        tv_forgot_password.setOnClickListener(this);
        civ_avatar.setOnClickListener(this);
        img_picture_rotate.setOnClickListener(this);
        img_picture_rotate2.setOnClickListener(this);
        tv_select_file.setOnClickListener(this);
        tv_select_camera.setOnClickListener(this);
        img_status_password.setOnClickListener(this);
        img_status_new_password.setOnClickListener(this);

        //---- set values -------------------------------------
        edt_email.setSelectAllOnFocus(true);
        edt_password.setSelectAllOnFocus(true);
        edt_new_email.setSelectAllOnFocus(true);
        edt_new_password.setSelectAllOnFocus(true);
        edt_new_first_name.setSelectAllOnFocus(true);
        edt_new_family_name.setSelectAllOnFocus(true);
        edt_new_street_address.setSelectAllOnFocus(true);
        edt_new_zip_code_address.setSelectAllOnFocus(true);
        edt_new_city_address.setSelectAllOnFocus(true);
        edt_new_country_address.setSelectAllOnFocus(true);
        // Fields are filled straight from the session account. The text watchers are added further
        // down, so these setText calls do not update the status icons; the updateView call below
        // does that instead.
        if (Session._account != null) {
            edt_email.setText(Session._account.sEmail);
            edt_password.setText(Session._account.sPassword);
            edt_new_email.setText(Session._account.sEmail);
            edt_new_email.setKeyListener(null);
            edt_new_password.setText(Session._account.sPassword);
            edt_new_first_name.setText(Session._account.sFirstName);
            edt_new_family_name.setText(Session._account.sFamilyName);
            edt_new_street_address.setText(Session._account.sStreetAddress);
            edt_new_zip_code_address.setText(Session._account.sZipCodeAddress);
            edt_new_city_address.setText(Session._account.sCityAddress);
            edt_new_country_address.setText(Session._account.sCountryAddress);
        }
        String sURL = getString(R.string.http_avatar_folder) + Session.getEmail() + ".jpg";
        Picasso.get().load(sURL).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.no_avatar).error(R.drawable.no_avatar).into(civ_avatar);
        // Besides choosing the panel, this re-attaches the activity as observer to any of the five
        // tracked tasks that is still running, for example after the activity has been recreated.
        updateView();
        // After every edit the trimmed password sets the icon: non-empty and valid gives ic_ok and
        // green text, non-empty but invalid gives ic_warning and red text, and empty hides the
        // icon while keeping the last text colour.
        edt_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String sPassword = edt_password.getText().toString().trim();
                boolean bIsValidFormat = UtilsApp.isPasswordValid(sPassword);
                if (!sPassword.isEmpty() && bIsValidFormat == true) {
                    img_status_password.setVisibility(View.VISIBLE);
                    img_status_password.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_ok));
                    edt_password.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_green));
                }
                else if (!sPassword.isEmpty()) {
                    img_status_password.setVisibility(View.VISIBLE);
                    img_status_password.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_warning));
                    edt_password.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_red));
                }
                else {
                    img_status_password.setVisibility(View.GONE);
                }
            }
        });
        // Same three-way check as the login password watcher, applied to the new password in the
        // edit panel and to its own status icon.
        edt_new_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String sPassword = edt_new_password.getText().toString().trim();
                boolean bIsValidFormat = UtilsApp.isPasswordValid(sPassword);
                if (!sPassword.isEmpty() && bIsValidFormat == true) {
                    img_status_new_password.setVisibility(View.VISIBLE);
                    img_status_new_password.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_ok));
                    edt_new_password.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_green));
                }
                else if (!sPassword.isEmpty()) {
                    img_status_new_password.setVisibility(View.VISIBLE);
                    img_status_new_password.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_warning));
                    edt_new_password.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_red));
                }
                else {
                    img_status_new_password.setVisibility(View.GONE);
                }
            }
        });
        // The flag is false when any permission had to be requested; the picker and camera clicks
        // do nothing until onRequestPermissionsResult sets it to true.
        Session._areAllPermissionsDeclared = checkManifestPermission();
    }

    @Override
    public void onResume() {
        // Refreshing before super.onResume puts the right panel back when the user returns,
        // including while a task started earlier is still running.
        updateView();
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the navigation as handled; the activity closes only where
        // checkAndAskToSaveAccount calls finish.
        checkAndAskToSaveAccount();
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so a failed validation shows a toast and the user
        // stays on the screen.
        checkAndAskToSaveAccount();
    }

    /**
     * Re-attaches the observer of each of the five tasks that is still in progress, shows the
     * progress panel or one of the two form panels, and then refreshes both password status icons
     * from the current text.
     */
    private void updateView() {
        if (CheckLogin.getInstance().isInProgress())
            CheckLogin.getInstance().setObserver(this);
        if (UploadAvatar.getInstance().isInProgress())
            UploadAvatar.getInstance().setObserver(this);
        if (ForgotPassword.getInstance().isInProgress())
            ForgotPassword.getInstance().setObserver(this);
        if (RemoveAccount.getInstance().isInProgress())
            RemoveAccount.getInstance().setObserver(this);
        if (UpdateUser.getInstance().isInProgress())
            UpdateUser.getInstance().setObserver(this);
        // If any one of the five tasks is running, only the progress panel shows. Otherwise the
        // edit panel shows for an activated account and the login panel shows in every other case.
        // An account that is still waiting for validation therefore sees the login panel.
        if (CheckLogin.getInstance().isInProgress()   == true ||
                ForgotPassword.getInstance().isInProgress() == true ||
                UploadAvatar.getInstance().isInProgress() == true ||
                RemoveAccount.getInstance().isInProgress() == true ||
                UpdateUser.getInstance().isInProgress() == true) {
            linearlayout_progressbar.setVisibility(View.VISIBLE);
            linearlayout_email_pwd.setVisibility(View.GONE);
            linearlayout_edit_account.setVisibility(View.GONE);
        }
        else {
            linearlayout_progressbar.setVisibility(View.GONE);
            if (Session._account != null && Session._account.isActivated()) {
                linearlayout_email_pwd.setVisibility(View.GONE);
                linearlayout_edit_account.setVisibility(View.VISIBLE);
            } else {
                linearlayout_email_pwd.setVisibility(View.VISIBLE);
                linearlayout_edit_account.setVisibility(View.GONE);
            }
        }
        // The same non-empty/valid/empty rule as the watchers; this is where text set
        // programmatically in onCreate gets its icon.
        String sPwd = edt_password.getText().toString().trim();
        if (sPwd.isEmpty() == false && UtilsApp.isPasswordValid(sPwd) == true) {
            img_status_password.setVisibility(View.VISIBLE);
            img_status_password.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_ok));
            edt_new_password.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_green));
        }
        else if (sPwd.isEmpty() == false && UtilsApp.isPasswordValid(sPwd) == false) {
            img_status_password.setVisibility(View.VISIBLE);
            img_status_password.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_warning));
            edt_new_password.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_red));
        }
        else {
            img_status_password.setVisibility(View.GONE);
        }
        sPwd = edt_new_password.getText().toString().trim();
        if (sPwd.isEmpty() == false && UtilsApp.isPasswordValid(sPwd) == true) {
            img_status_new_password.setVisibility(View.VISIBLE);
            img_status_new_password.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_ok));
        }
        else if (sPwd.isEmpty() == false && UtilsApp.isPasswordValid(sPwd) == false) {
            img_status_new_password.setVisibility(View.VISIBLE);
            img_status_new_password.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_warning));
        }
        else {
            img_status_new_password.setVisibility(View.GONE);
        }
    }

    /**
     * When the edit panel is hidden there is nothing to save, so the activity finishes at once.
     * When it is visible the fields must pass the checks in order: online, email non-empty and
     * containing '@', password non-empty. The first check that fails shows its toast and leaves
     * the activity open.
     */
    private void checkAndAskToSaveAccount() {
        if (linearlayout_edit_account.getVisibility() == View.VISIBLE) {
            String sEmail = edt_new_email.getText().toString().trim();
            String sPassword = edt_new_password.getText().toString().trim();
            if (UtilsWeb.isOnline() == false) {
                Toast.makeText(this, this.getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
            } else if (sEmail.isEmpty() == true) {
                Toast.makeText(this, getString(R.string.email_not_valid), Toast.LENGTH_LONG).show();
            } else if (sEmail.contains("@") == false) {
                Toast.makeText(this, getString(R.string.email_not_valid), Toast.LENGTH_LONG).show();
            } else if (sPassword.isEmpty() == true) {
                Toast.makeText(this, getString(R.string.password_not_valid), Toast.LENGTH_LONG).show();
            } else {
                // Session._account is overwritten from the fields before the user answers, so the
                // No branch has to restore it; the comparison relies on Account.equals.
                updateAccountValues();
                if (Session._initialAccount.equals(Session._account) == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.confirm_save_param);
                    builder.setPositiveButton(R.string.dialog_yes, (dialog, whichButton) -> {
                        // saveUserAccount checks again and starts UpdateUser; the activity closes
                        // later, in onUpdateUserDone, and only if the update succeeds.
                        saveUserAccount();
                        pickiT.deleteTemporaryFile(Session._context);
                    });
                    builder.setNegativeButton(R.string.dialog_no, (dialog, whichButton) -> {
                        dialog.dismiss();
                        // Rebuilds the session account from the initial snapshot, which drops the
                        // edits that updateAccountValues already wrote, and then leaves.
                        Session._account = new Account(Session._initialAccount);
                        finish();
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    // No field differs from the initial snapshot, so the activity closes without a
                    // prompt.
                    finish();
                }
            }
        }
        else {
            finish();
        }
    }

    /**
     * Builds a new Account from the trimmed edit fields and keeps type, status, favourite, order
     * count and order total from the current account. Session._account must be non-null; the edit
     * panel that leads here is only made visible by updateView when it is.
     */
    private void updateAccountValues() {
        // Get information
        String sEmail               = edt_new_email.getText().toString().trim();
        String sPassword            = edt_new_password.getText().toString().trim();
        String sFirstName           = edt_new_first_name.getText().toString().trim();
        String sFamilyName          = edt_new_family_name.getText().toString().trim();
        String sStreetAddress       = edt_new_street_address.getText().toString().trim();
        String sZipCodeAddress      = edt_new_zip_code_address.getText().toString().trim();
        String sCityAddress         = edt_new_city_address.getText().toString().trim();
        String sCountryAddress      = edt_new_country_address.getText().toString().trim();

        // Update settings ---------------------------------------------------------------------------------
        Session.setEmail(sEmail);
        // The email in Session is updated together with the account, so the avatar URL built from
        // Session.getEmail() follows the same value.
        Session._account = new Account(sEmail, sPassword, Session._account.sType, Session._account.sStatus, sFirstName, sFamilyName, sStreetAddress,
                sZipCodeAddress, sCityAddress, sCountryAddress, Session._account.sFavorite, Session._account.nNbCommand, Session._account.fTotalCommand);
    }
    
    /**
     * Reached both from the Yes button of the save dialog and from the save menu item, which is
     * why it repeats the visibility and field checks instead of relying on
     * checkAndAskToSaveAccount.
     */
    private void saveUserAccount() {
        // Get information
        String sEmail               = edt_new_email.getText().toString().trim();
        String sPassword            = edt_new_password.getText().toString().trim();

        // Get new data from user ------------------------------------------------------------------------
        if (linearlayout_edit_account.getVisibility() == View.VISIBLE) {
            if (UtilsWeb.isOnline() == false) {
                Toast.makeText(this, this.getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
            } else if (sEmail.isEmpty() == true) {
                Toast.makeText(this, getString(R.string.email_not_valid), Toast.LENGTH_LONG).show();
            } else if (sEmail.contains("@") == false) {
                Toast.makeText(this, getString(R.string.email_not_valid), Toast.LENGTH_LONG).show();
            } else if (sPassword.isEmpty() == true) {
                Toast.makeText(this, getString(R.string.password_not_valid), Toast.LENGTH_LONG).show();
            } else {
                // The edited values go into Session._account before the task starts, because
                // startTask receives no arguments here.
                updateAccountValues();

                // Send request to HTTP server
                UpdateUser.getInstance().startTask();
                UpdateUser.getInstance().setObserver(this);
                linearlayout_progressbar.setVisibility(View.VISIBLE);
                linearlayout_email_pwd.setVisibility(View.GONE);
                linearlayout_edit_account.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled here; every item, the save item included, is still passed
        // on to super.
        if (item.getItemId() == R.id.menu_save) {
            saveUserAccount();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // The forgotten-password request uses the login email field and the fixed "CUSTOMER"
        // string. Unlike login, it leaves the current panel on screen while it runs.
        if (view.getId() == R.id.tv_forgot_password) {
            String sEmail                 = edt_email.getText().toString().trim();
            // Check values
            if (UtilsWeb.isOnline() == false) {
                Toast.makeText(this, this.getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
            } else if (sEmail.isEmpty() == true) {
                Toast.makeText(this, getString(R.string.email_not_valid), Toast.LENGTH_LONG).show();
            } else if (sEmail.contains("@") == false) {
                Toast.makeText(this, getString(R.string.email_not_valid), Toast.LENGTH_LONG).show();
            } else {
                // Send forgotten password request to HTTP server
                ForgotPassword.getInstance().startTask(sEmail, "CUSTOMER");
                ForgotPassword.getInstance().setObserver(this);
            }
        } else if (view.getId() == R.id.tv_connexion) {
            String sEmail                 = edt_email.getText().toString().trim();
            String sPassword              = edt_password.getText().toString().trim();
            // Check values
            if (UtilsWeb.isOnline() == false) {
                Toast.makeText(this, this.getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
            } else if (sEmail.isEmpty() == true) {
                Toast.makeText(this, getString(R.string.email_not_valid), Toast.LENGTH_LONG).show();
            } else if (sEmail.contains("@") == false) {
                Toast.makeText(this, getString(R.string.email_not_valid), Toast.LENGTH_LONG).show();
            } else if (sPassword.isEmpty() == true) {
                Toast.makeText(this, getString(R.string.password_not_valid), Toast.LENGTH_LONG).show();
            } else {
                // The session account is replaced by one that holds only the email and password,
                // with empty strings and zero counts elsewhere; onCheckLoginDone then reads its
                // state through isError, isWaiting and isActivated.
                Session.setEmail(sEmail);
                Session._account = new Account(sEmail, sPassword, "", "", "","","","", "", "","",0, 0.0);
                // Send request to HTTP server
                CheckLogin.getInstance().startTask();
                CheckLogin.getInstance().setObserver(this);
                linearlayout_progressbar.setVisibility(View.VISIBLE);
                linearlayout_email_pwd.setVisibility(View.GONE);
                linearlayout_edit_account.setVisibility(View.GONE);
            }
        } else if (view.getId() == R.id.img_status_password ||
                   view.getId() == R.id.img_status_new_password) {
            // Tapping either status icon shows the password rule text from
            // R.string.regexp_password in a plain dialog with no buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_logo);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.regexp_password);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (view.getId() == R.id.civ_avatar ||
                   view.getId() == R.id.tv_select_file) {
            if (Session._areAllPermissionsDeclared) {
                String[] mimetypes = {"image/jpeg", "image/png"};
                Intent myIntent = new Intent();
                myIntent.setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                myIntent.setAction(Intent.ACTION_GET_CONTENT);
                myIntent.addCategory(Intent.CATEGORY_OPENABLE);
                uploadAvatarLauncher.launch(myIntent);
            }
        } else if (view.getId() == R.id.tv_select_camera) {
            if (Session._areAllPermissionsDeclared) {
                // Without EXTRA_OUTPUT the camera returns only a small bitmap in the "data" extra,
                // which cameraRequestLauncher writes to camera.jpg.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraRequestLauncher.launch(cameraIntent);
            }
        } else if (view.getId() == R.id.img_picture_rotate) {
            linearlayout_progressbar.setVisibility(View.VISIBLE);
            linearlayout_email_pwd.setVisibility(View.GONE);
            linearlayout_edit_account.setVisibility(View.GONE);
            // The server path is relative: "../avatar/" followed by the email typed in the login
            // field and ".jpg". This button rotates by -90 degrees and the other by 90, and
            // onRotatePictureDone reloads the picture.
            String sURL = "../avatar/"+edt_email.getText().toString().trim() + ".jpg";
            RotatePicture.getInstance().startTask(sURL, -90);
            RotatePicture.getInstance().setObserver(this);
        } else if (view.getId() == R.id.img_picture_rotate2) {
            linearlayout_progressbar.setVisibility(View.VISIBLE);
            linearlayout_email_pwd.setVisibility(View.GONE);
            linearlayout_edit_account.setVisibility(View.GONE);
            String sURL = "../avatar/"+edt_email.getText().toString().trim() + ".jpg";
            RotatePicture.getInstance().startTask(sURL, 90);
            RotatePicture.getInstance().setObserver(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item's visibility is set once, from the panel that is showing when the menu is
        // built.
        getMenuInflater().inflate(R.menu.login_actions, menu);
        this.myMenu = menu;
        updateMenuVisibility();
        return super.onCreateOptionsMenu(menu);
    }

    private void updateMenuVisibility() {
        if (this.myMenu != null) {
            MenuItem menu_save = this.myMenu.findItem(R.id.menu_save);
            if (menu_save != null) {
                // The save item is visible only while the edit panel is, so saving from the menu
                // needs an activated account.
                menu_save.setVisible(linearlayout_edit_account.getVisibility() == View.VISIBLE);
            }
        }
    }

    @Override
    public void onCheckLoginDone(boolean bDone) {
        if (bDone == false) {
            Toast.makeText(LoginActivity.this, getString(R.string.error_login_failed), Toast.LENGTH_LONG).show();
            updateView();
        }
        else if (Session._account.isError()) {
            Toast.makeText(LoginActivity.this, getString(R.string.wrong_email_password), Toast.LENGTH_LONG).show();
            updateView();
        }
        else if (Session._account.isWaiting()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_logo);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.waiting_validation_email_password);
            AlertDialog dialog = builder.create();
            dialog.show();
            updateView();
        }
        else if (Session._account.isActivated()) {
            // updateView is not called here, so the progress panel stays up while GetOrder and
            // then GetVoucher run, until onGetVoucherDone finishes the activity.
            GetOrder.getInstance().startTask();
            GetOrder.getInstance().setObserver(this);
        }
        else {
            Toast.makeText(LoginActivity.this, getString(R.string.error_login_failed), Toast.LENGTH_LONG).show();
            updateView();
        }
    }

    @Override
    public void onUpdateUserDone(boolean bDone) {
        if (bDone == false) {
            Toast.makeText(this, this.getString(R.string.update_user_not_done), Toast.LENGTH_LONG).show();
            updateView();
        }
        else {
            Session._initialAccount = new Account(Session._account);
            finish();
        }
    }

    @Override
    public void onRemoveAccountDone(boolean bDone) {
        if (bDone) {
            Toast.makeText(this, getString(R.string.remove_account_done), Toast.LENGTH_LONG).show();
            // Reset
            Session.setEmail("");
            Session._account = null;
            if (Session._cart != null) {
                Session._cart.clear();
            }
            if (Session._accounts != null) {
                Session._accounts.clear();
            }
            if (Session._vouchers != null) {
                Session._vouchers.clear();
            }
            if (Session._all_vouchers != null) {
                Session._all_vouchers.clear();
            }
            if (Session._all_orders != null) {
                Session._all_orders.clear();
            }
            finish();
        } else {
            Toast.makeText(this, getString(R.string.remove_account_not_done), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUploadAvatarDone(boolean bDone) {
        if (bDone == true) {
            String sURL = getString(R.string.http_avatar_folder) + Session.getEmail() + ".jpg";
            Picasso.get().load(sURL).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.no_avatar).error(R.drawable.no_avatar).into(civ_avatar);
        }
        else {
            Toast.makeText(this, getString(R.string.error_while_upload_avatar), Toast.LENGTH_LONG).show();
        }
        updateView();
    }

    @Override
    public void onGetOrderDone(boolean bDone) {
        if (bDone) {
            GetVoucher.getInstance().startTask(Session._account.sEmail);
            GetVoucher.getInstance().setObserver(this);
        }
        else {
            Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
            updateView();
        }
    }

    @Override
    public void onGetVoucherDone(boolean bDone) {
        if (bDone) {
            finish();
        }
        else {
            Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
            updateView();
        }
    }

    @Override
    public void PickiTonUriReturned() {

    }

    @Override
    public void PickiTonStartListener() {
        linearlayout_progressbar.setVisibility(View.VISIBLE);
        linearlayout_email_pwd.setVisibility(View.GONE);
        linearlayout_edit_account.setVisibility(View.GONE);
    }

    @Override
    public void PickiTonProgressUpdate(int i) {
        linearlayout_progressbar.setVisibility(View.VISIBLE);
        linearlayout_email_pwd.setVisibility(View.GONE);
        linearlayout_edit_account.setVisibility(View.GONE);
    }

    @Override
    public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String Reason) {
        try {
            if (path.toLowerCase().contains(".png") || path.toLowerCase().contains(".jpg") || path.toLowerCase().contains(".jpeg")) {
                renameAndUploadPicture(path);
            }
            else {
                Toast.makeText(this, getString(R.string.error_while_upload_new_picture), Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.error_while_upload_avatar), Toast.LENGTH_LONG).show();
        }
        updateView();
    }

    @Override
    public void PickiTonMultipleCompleteListener(ArrayList<String> arrayList, boolean b, String s) {

    }

    /**
     * Registered as a field initialiser because registerForActivityResult has to be called before
     * the activity is started. On RESULT_OK the Uri is passed to PickiT, which answers through
     * PickiTonCompleteListener; a cancelled pick does nothing.
     */
    ActivityResultLauncher<Intent> uploadAvatarLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        pickiT.getPath(data.getData(), Build.VERSION.SDK_INT);
                        linearlayout_progressbar.setVisibility(View.VISIBLE);
                        linearlayout_email_pwd.setVisibility(View.GONE);
                        linearlayout_edit_account.setVisibility(View.GONE);
                    }
                }
            });

    /**
     * Also registered at construction time. The thumbnail in the "data" extra is read with the
     * typed getParcelableExtra on API 33 and later and with the older form below that.
     */
    ActivityResultLauncher<Intent> cameraRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    File localfolder = new File(Session.getAppfolder());
                    File newfile = new File(localfolder, "camera.jpg");
                    if (data.getExtras() != null) {
                        try {
                            Bitmap bitmap;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                                bitmap = data.getParcelableExtra("data", Bitmap.class);
                            }
                            else {
                                bitmap = data.getParcelableExtra("data");
                            }
                            if (bitmap != null) {
                                // The thumbnail is written as camera.jpg in the app folder at JPEG
                                // quality 100 and then goes through the same re-encode-and-upload
                                // path as a picked file.
                                FileOutputStream outputStream = new FileOutputStream(newfile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                outputStream.flush();
                                outputStream.close();
                                bitmap.recycle();
                                renameAndUploadPicture(newfile.getPath());
                            }
                            else {
                                // Each failure (no bitmap, no extras, or an IOException) shows the
                                // same camera error toast.
                                Toast.makeText(this, getString(R.string.error_add_picture_from_camera), Toast.LENGTH_LONG).show();
                            }
                        } catch (IOException e) {
                            Toast.makeText(this, getString(R.string.error_add_picture_from_camera), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_add_picture_from_camera), Toast.LENGTH_LONG).show();
                    }
                }
            });

    /**
     * Decodes the image at the given path, writes it again as JPEG at quality 100 under the
     * avatarLocalFileName name in the app folder, and uploads that file to the http_upload URL
     * with "?rep=avatar". This turns a PNG into the .jpg format that the avatar URL expects.
     */
    private void renameAndUploadPicture(String filename) {
        Bitmap bitmap;
        FileOutputStream os;
        try {
            linearlayout_progressbar.setVisibility(View.VISIBLE);
            linearlayout_email_pwd.setVisibility(View.GONE);
            linearlayout_edit_account.setVisibility(View.GONE);
            InputStream is = getContentResolver().openInputStream(Uri.fromFile(new File(filename)));
            bitmap = BitmapFactory.decodeStream(is);
            if (is != null) {
                is.close();
            }
            // Re-encode the picture as JPEG in the app folder before uploading it
            File localfolder = new File(Session.getAppfolder());
            File newfile = new File(localfolder, getString(R.string.avatarLocalFileName));
            os = new FileOutputStream(newfile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
            bitmap.recycle();
            // The upload is started before its observer is set, the same order used by the other
            // tasks; onUploadAvatarDone restores the panels.
            UploadAvatar.getInstance().startTask(newfile.getPath(), getString(R.string.http_upload) + "?rep=avatar");
            UploadAvatar.getInstance().setObserver(this);
        } catch (IOException e) {
            // An IOException is only logged, and the progress panel shown above is not hidden
            // here.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int i_storage_CAMERA                    = checkSelfPermission(Manifest.permission.CAMERA);
        int i_storage_WRITE_EXTERNAL_STORAGE    = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int i_storage_READ_EXTERNAL_STORAGE     = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int i_storage_READ_MEDIA_IMAGES     = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            if (i_storage_CAMERA != PackageManager.PERMISSION_GRANTED ||
                    i_storage_READ_MEDIA_IMAGES != PackageManager.PERMISSION_GRANTED){
                finish();
            }
            else {
                Session._areAllPermissionsDeclared = true;
            }
        }
        else if (i_storage_WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED ||
                 i_storage_READ_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED ||
                 i_storage_CAMERA != PackageManager.PERMISSION_GRANTED){
            finish();
        }
        else {
            Session._areAllPermissionsDeclared = true;
        }
    }

    /**
     * Vérifie si les permissions sont accordées, sinon on les ajoute dans une liste
     * et on demande à l'utilisateur.
     * Retourne vrai si les permissions sont OK, faux si on a rajouté une ou plusieurs permissions
     * à l'utilisateur.
     *
     * @return vrai si toutes les permissions sont accordées
     */
    private boolean checkManifestPermission() {
        // The three older permissions are added to the list on every API level, READ_MEDIA_IMAGES
        // is added only on API 33 and later, and the request uses code 1. The answer comes back
        // later in onRequestPermissionsResult, so a false return means "asked", not "denied".
        List<String> listPermissionsNeeded = new ArrayList<>();
        int i_storage_WRITE_EXTERNAL_STORAGE = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int i_storage_READ_EXTERNAL_STORAGE = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int i_storage_CAMERA = checkSelfPermission(Manifest.permission.CAMERA);

        if (i_storage_WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (i_storage_READ_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (i_storage_CAMERA != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        // Pour SDK >= TIRAMISU
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int i_storage_READ_MEDIA_IMAGES     = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            if (i_storage_READ_MEDIA_IMAGES != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public void onRotatePictureDone(boolean bDone) {
        if (bDone) {
            String sURL = getString(R.string.http_avatar_folder) + Session.getEmail() + ".jpg";
            Picasso.get().load(sURL).memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.no_avatar).error(R.drawable.no_avatar).into(civ_avatar);
        }
        updateView();
    }

    @Override
    public void onForgotPasswordDone(boolean bDone) {
        if (bDone == true) {
            String sEmail = edt_email.getText().toString().trim();
            SendEmailNoCC.getInstance().startTask(sEmail, getString(R.string.email_your_password, getString(R.string.app_name)),
                                                  getString(R.string.hello_your_password, Session._sForgottenPwd, getString(R.string.app_name)).replace("\n", "<BR>"));
            SendEmailNoCC.getInstance().setObserver(this);
        }
        else {
            Toast.makeText(this, getString(R.string.account_doesnt_exist), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSendEmailNoCCDone(boolean bDone) {
        if (bDone == true) {
            Toast.makeText(this, getString(R.string.password_sent_by_email), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.account_doesnt_exist), Toast.LENGTH_LONG).show();
        }
    }
}
