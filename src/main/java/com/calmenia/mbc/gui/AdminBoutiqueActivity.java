/*
 * Admin form for editing a store's settings, all of which live in static fields of Session. Each
 * text field's watcher and each switch's click handler writes straight into Session, and
 * updateView, run from onResume and after every background task, copies Session back into the
 * widgets. Picture upload, rotation and banner removal, plus the saving of settings, run as
 * singleton tasks that report back through the observer methods at the end; while a task runs, the
 * form is hidden behind a progress bar. Session also holds a snapshot of every value in its
 * _sInitial* fields, which checkAndAskToSaveParam compares against the live values when the user
 * leaves, so it can offer to save the changes or roll them back.
 */
package com.calmenia.mbc.gui;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;
import com.calmenia.mbc.R;
import com.calmenia.mbc.task.removeBannerFile.RemoveBannerFile;
import com.calmenia.mbc.task.rotatePicture.RotatePicture;
import com.calmenia.mbc.task.setParam.SetParam;
import com.calmenia.mbc.task.uploadBannerPicture.UploadBannerPicture;
import com.calmenia.mbc.task.uploadWelcomePicture.UploadWelcomePicture;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * One activity acts as the click listener for every view, as the PickiT callback target and as the
 * observer of five tasks. Each task's done callback hides the progress bar, shows the scroll view
 * again and calls updateView, so any new task should follow the same pattern or the form stays
 * hidden.
 */
public class AdminBoutiqueActivity extends AppCompatActivity implements
        View.OnClickListener,
        PickiTCallbacks,
        SetParam.SetParamObservable,
        UploadWelcomePicture.UploadWelcomePictureObservable,
        RotatePicture.RotatePictureObservable
        ,UploadBannerPicture.UploadBannerPictureObservable
        ,RemoveBannerFile.RemoveBannerFileObservable {

    /**
     * scrollview_mall and progress_bar are always toggled as a pair: the form goes GONE and the
     * spinner VISIBLE when a task or file pick starts, and every done callback reverses both.
     */
    private ScrollView scrollview_mall;
    private ProgressBar progress_bar;
    private TextView tv_title_date;
    private EditText edt_advert_msg;
    private EditText edt_email_contact;
    private EditText edt_slogan;
    private EditText edt_website;
    private EditText edt_welcome_message;
    private EditText edt_height_max;
    private EditText edt_store_name;
    private EditText edt_store_phone_number;
    private EditText edt_store_address;
    private EditText edt_url_facebook;
    private EditText edt_url_twitter;
    private EditText edt_url_instagram;
    private EditText edt_url_pinterest;
    private EditText edt_url_youtube;
    private EditText edt_url_google_play_store;
    private EditText edt_url_tiktok;
    private EditText edt_google_analytics_id;
    private EditText edt_min_price_for_free_shipping;
    private TextView tv_currency;
    private TextView tv_default_sort_order;
    private SwitchMaterial switch_show_stock;
    private SwitchMaterial switch_paypal;
    private SwitchMaterial switch_braintree;
    private EditText edt_paypal_client_id;
    private EditText edt_paypal_return_url;
    private EditText edt_braintree_merchant_id;
    private EditText edt_braintree_public_key;
    private EditText edt_braintree_private_key;
    private SwitchMaterial switch_card_border;
    private SwitchMaterial switch_show_object_if_no_stock;
    private SwitchMaterial switch_show_sold;
    private SwitchMaterial switch_pick_up_at_store_possible;
    private SwitchMaterial switch_shipping_possible;
    private SwitchMaterial switch_show_names;
    /**
     * The date part of the advert message, in the fixed-width form yyyy-MM-dd. updateView and
     * selectDate set it, and the advert text watcher uses it as the prefix when it rebuilds
     * Session._sAdvertMessage.
     */
    private String sDate;
    /**
     * Calendar copy of the same day as sDate. selectDate seeds the date picker from it, so it must
     * already be set by updateView, which onResume guarantees before any click can reach
     * selectDate.
     */
    private Calendar dDate;
    private ImageView img_welcome_picture;
    private ImageView img_banner_picture;
    private ImageView img_remove_banner;
    private ImageView img_banner_rotate;
    private ImageView img_banner_rotate2;
    /**
     * Resolves the content URI returned by a picker into a readable file path; its results come
     * back through the PickiTon* methods near the end of the class.
     */
    private PickiT pickiT;
    /**
     * Tells onSetParamDone which kind of save just finished: true for the full save from
     * saveParam, after which the screen closes, and false for the border-only save from
     * updateBorderData, after which the screen stays open.
     */
    private boolean bSaveParamAndFinish;
    /**
     * Records which picker launcher ran last, so that PickiTonCompleteListener can route the
     * resolved path to the welcome-picture upload or to the banner upload.
     */
    private int nPickItRequestCode;
    private LinearLayout linearlayout_pick_up_price;
    private LinearLayout linearlayout_show_sold;
    /**
     * Declared as TextView although it receives a TextWatcher and setSelectAllOnFocus; only
     * methods that TextView itself offers are called on it.
     */
    private TextView edt_pick_up_price;
    private ImageView img_select_background_color;
    private RadioButton rb_white;
    private RadioButton rb_black;
    private TextView tv_pick_up_price;
    private TextView tv_min_price_for_free_shipping;
    /**
     * The six checkboxes behave as a single-choice group kept by hand: updateView and
     * updateBorderData check at most one of them, the one named by Session._sBorder.
     */
    private CheckBox checkBox_border_1;
    private CheckBox checkBox_border_2;
    private CheckBox checkBox_border_3;
    private CheckBox checkBox_border_4;
    private CheckBox checkBox_border_5;
    private CheckBox checkBox_border_6;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_boutique);
        setTitle(R.string.app_name);

        // Passes this activity for every constructor argument, so PickiT reports through the
        // PickiTon* callbacks implemented below.
        pickiT = new PickiT(this, this, this);

        // getSupportActionBar returns null when the theme has no action bar; the null check skips
        // the setup then, and the empty catch keeps any NullPointerException from the setup from
        // aborting onCreate.
        try {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeButtonEnabled(true);
                ab.setElevation(2);
                UtilsApp.setSubTitle(ab);
            }
        }
        catch (NullPointerException e) {
        }

        // Restores the date saved by onSaveInstanceState. updateView, which runs from onResume
        // right after, reassigns sDate from Session._sAdvertMessage or from today's date.
        if (savedInstanceState != null) {
            sDate = savedInstanceState.getString("sDate");
        }

        // Views that later code reads or changes are kept in fields; title labels that only need a
        // click listener stay local variables.
        scrollview_mall = findViewById(R.id.scrollview_boutique);
        progress_bar = findViewById(R.id.progress_bar);

        tv_title_date = findViewById(R.id.tv_title_date);

        edt_advert_msg = findViewById(R.id.edt_advert_msg);

        edt_email_contact = findViewById(R.id.edt_email_contact);
        edt_slogan = findViewById(R.id.edt_slogan);
        edt_height_max = findViewById(R.id.edt_height_max);
        edt_welcome_message = findViewById(R.id.edt_welcome_message);

        TextView tv_email_contact = findViewById(R.id.tv_email_contact);
        TextView tv_title_slogan = findViewById(R.id.tv_title_slogan);
        TextView tv_title_advert_msg = findViewById(R.id.tv_title_advert_msg);

        TextView tv_title_banner_picture = findViewById(R.id.tv_title_banner_picture);
        img_banner_picture = findViewById(R.id.img_banner_picture);
        TextView tv_banner_picture = findViewById(R.id.tv_banner_picture);
        img_banner_rotate = findViewById(R.id.img_banner_rotate);
        img_banner_rotate2 = findViewById(R.id.img_banner_rotate2);
        img_remove_banner = findViewById(R.id.img_remove_banner);

        TextView tv_title_paypal = findViewById(R.id.tv_title_paypal);
        TextView tv_title_paypal_client_id = findViewById(R.id.tv_title_paypal_client_id);
        TextView tv_title_paypal_return_url = findViewById(R.id.tv_title_paypal_return_url);
        TextView tv_title_braintree = findViewById(R.id.tv_title_braintree);
        TextView tv_title_braintree_merchant_id = findViewById(R.id.tv_title_braintree_merchant_id);
        TextView tv_title_braintree_public_key = findViewById(R.id.tv_title_braintree_public_key);
        TextView tv_title_braintree_private_key = findViewById(R.id.tv_title_braintree_private_key);

        edt_paypal_client_id = findViewById(R.id.edt_paypal_client_id);
        edt_paypal_return_url = findViewById(R.id.edt_paypal_return_url);
        edt_braintree_merchant_id = findViewById(R.id.edt_braintree_merchant_id);
        edt_braintree_public_key = findViewById(R.id.edt_braintree_public_key);
        edt_braintree_private_key = findViewById(R.id.edt_braintree_private_key);

        edt_website = findViewById(R.id.edt_website);
        TextView tv_about = findViewById(R.id.tv_about);
        TextView tv_title_show_stock = findViewById(R.id.tv_title_show_stock);
        TextView tv_title_show_object_if_no_stock = findViewById(R.id.tv_title_show_object_if_no_stock);
        TextView tv_title_show_sold = findViewById(R.id.tv_title_show_sold);
        TextView tv_title_show_names = findViewById(R.id.tv_title_show_names);
        TextView tv_title_welcome_message = findViewById(R.id.tv_title_welcome_message);
        TextView tv_title_pick_up_at_store_possible = findViewById(R.id.tv_title_pick_up_at_store_possible);
        TextView tv_title_shipping_possible = findViewById(R.id.tv_title_shipping_possible);
        TextView tv_title_min_price_for_free_shipping = findViewById(R.id.tv_title_min_price_for_free_shipping);
        TextView tv_title_welcome_img = findViewById(R.id.tv_title_welcome_img);

        edt_store_name = findViewById(R.id.edt_store_name);
        edt_store_phone_number = findViewById(R.id.edt_store_phone_number);
        edt_store_address = findViewById(R.id.edt_store_address);
        edt_url_facebook = findViewById(R.id.edt_url_facebook);
        edt_url_twitter = findViewById(R.id.edt_url_twitter);
        edt_url_instagram = findViewById(R.id.edt_url_instagram);
        edt_url_pinterest = findViewById(R.id.edt_url_pinterest);
        edt_url_youtube = findViewById(R.id.edt_url_youtube);
        edt_url_google_play_store = findViewById(R.id.edt_url_google_play_store);
        edt_url_tiktok = findViewById(R.id.edt_url_tiktok);
        edt_google_analytics_id = findViewById(R.id.edt_google_analytics_id);
        edt_min_price_for_free_shipping = findViewById(R.id.edt_min_price_for_free_shipping);
        switch_show_stock = findViewById(R.id.switch_show_stock);
        switch_paypal = findViewById(R.id.switch_paypal);
        switch_braintree = findViewById(R.id.switch_braintree);
        switch_card_border = findViewById(R.id.switch_card_border);
        switch_show_object_if_no_stock = findViewById(R.id.switch_show_object_if_no_stock);
        switch_show_sold = findViewById(R.id.switch_show_sold);
        switch_show_names = findViewById(R.id.switch_show_names);
        switch_pick_up_at_store_possible = findViewById(R.id.switch_pick_up_at_store_possible);
        switch_shipping_possible = findViewById(R.id.switch_shipping_possible);

        tv_pick_up_price = findViewById(R.id.tv_pick_up_price);
        tv_min_price_for_free_shipping = findViewById(R.id.tv_min_price_for_free_shipping);

        TextView tv_store_name = findViewById(R.id.tv_store_name);
        TextView tv_store_phone_number = findViewById(R.id.tv_store_phone_number);
        TextView tv_store_address = findViewById(R.id.tv_store_address);
        TextView tv_url_facebook = findViewById(R.id.tv_url_facebook);
        TextView tv_url_twitter = findViewById(R.id.tv_url_twitter);
        TextView tv_url_instagram = findViewById(R.id.tv_url_instagram);
        TextView tv_url_pinterest = findViewById(R.id.tv_url_pinterest);
        TextView tv_url_youtube = findViewById(R.id.tv_url_youtube);
        TextView tv_url_google_play_store = findViewById(R.id.tv_url_google_play_store);
        TextView tv_url_tiktok = findViewById(R.id.tv_url_tiktok);
        TextView tv_google_analytics_id = findViewById(R.id.tv_google_analytics_id);

        img_select_background_color = findViewById(R.id.img_select_background_color);

        // The colour-picker icon follows the dark-mode flag: the white variant when _isDarkMode is
        // true, the normal one otherwise. The rb_white and rb_black branches of onClick repeat the
        // same choice so the icon changes at once without a full refresh.
        if (Session._isDarkMode){
            img_select_background_color.setImageDrawable( ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_color_white) );
        }
        else{
            img_select_background_color.setImageDrawable( ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_color) );
        }

        TextView tv_title_currency = findViewById(R.id.tv_title_currency);
        TextView tv_title_default_sort_order = findViewById(R.id.tv_title_default_sort_order);
        TextView tv_title_height_max = findViewById(R.id.tv_title_height_max);

        tv_currency = findViewById(R.id.tv_currency);
        tv_default_sort_order = findViewById(R.id.tv_default_sort_order);

        TextView tv_select_file = findViewById(R.id.tv_select_file);
        TextView tv_select_camera = findViewById(R.id.tv_select_camera);
        ImageView img_rotate = findViewById(R.id.img_rotate);
        ImageView img_rotate2 = findViewById(R.id.img_rotate2);
        img_welcome_picture = findViewById(R.id.img_welcome_picture);

        linearlayout_pick_up_price = findViewById(R.id.linearlayout_pick_up_price);
        linearlayout_show_sold = findViewById(R.id.linearlayout_show_sold);
        edt_pick_up_price = findViewById(R.id.edt_pick_up_price);

        rb_white = findViewById(R.id.rb_white);
        rb_black = findViewById(R.id.rb_black);

        LinearLayout layout = findViewById(R.id.linearlayout_boutique);
        layout.clearFocus();

        ImageView img_border_1 = findViewById(R.id.img_border_1);
        ImageView img_border_2 = findViewById(R.id.img_border_2);
        ImageView img_border_3 = findViewById(R.id.img_border_3);
        ImageView img_border_4 = findViewById(R.id.img_border_4);
        ImageView img_border_5 = findViewById(R.id.img_border_5);
        ImageView img_border_6 = findViewById(R.id.img_border_6);
        TextView tv_backgound = findViewById(R.id.tv_backgound);
        TextView tv_title_card_border = findViewById(R.id.tv_title_card_border);
        TextView tv_border = findViewById(R.id.tv_border);

        checkBox_border_1 = findViewById(R.id.checkBox_border_1);
        checkBox_border_2 = findViewById(R.id.checkBox_border_2);
        checkBox_border_3 = findViewById(R.id.checkBox_border_3);
        checkBox_border_4 = findViewById(R.id.checkBox_border_4);
        checkBox_border_5 = findViewById(R.id.checkBox_border_5);
        checkBox_border_6 = findViewById(R.id.checkBox_border_6);

        // Every clickable view, whether a help label, a picker, a switch, a border checkbox or a
        // border image, is routed to onClick, which dispatches on the view id. A new clickable
        // view needs both a listener here and a branch in onClick.
        tv_title_date.setOnClickListener(this);

        tv_email_contact.setOnClickListener(this);
        tv_title_slogan.setOnClickListener(this);
        tv_title_advert_msg.setOnClickListener(this);

        tv_title_banner_picture.setOnClickListener(this);
        tv_banner_picture.setOnClickListener(this);
        img_banner_rotate.setOnClickListener(this);
        img_banner_rotate2.setOnClickListener(this);
        img_remove_banner.setOnClickListener(this);

        tv_title_paypal.setOnClickListener(this);
        tv_title_paypal_client_id.setOnClickListener(this);
        tv_title_paypal_return_url.setOnClickListener(this);
        tv_title_braintree.setOnClickListener(this);
        tv_title_braintree_merchant_id.setOnClickListener(this);
        tv_title_braintree_public_key.setOnClickListener(this);
        tv_title_braintree_private_key.setOnClickListener(this);

        tv_about.setOnClickListener(this);
        tv_title_show_stock.setOnClickListener(this);
        tv_title_show_object_if_no_stock.setOnClickListener(this);
        tv_title_show_sold.setOnClickListener(this);
        tv_title_show_names.setOnClickListener(this);
        tv_title_welcome_message.setOnClickListener(this);
        tv_title_pick_up_at_store_possible.setOnClickListener(this);
        tv_title_shipping_possible.setOnClickListener(this);
        tv_title_min_price_for_free_shipping.setOnClickListener(this);
        tv_title_welcome_img.setOnClickListener(this);

        tv_store_name.setOnClickListener(this);
        tv_store_phone_number.setOnClickListener(this);
        tv_store_address.setOnClickListener(this);
        tv_url_facebook.setOnClickListener(this);
        tv_url_twitter.setOnClickListener(this);
        tv_url_instagram.setOnClickListener(this);
        tv_url_pinterest.setOnClickListener(this);
        tv_url_youtube.setOnClickListener(this);
        tv_url_google_play_store.setOnClickListener(this);
        tv_url_tiktok.setOnClickListener(this);
        tv_google_analytics_id.setOnClickListener(this);
        img_select_background_color.setOnClickListener(this);

        // Switches report through the click listener rather than a checked-change listener, so
        // only a user tap updates Session; the setChecked calls in updateView never reach onClick
        // and therefore never write back.
        switch_show_stock.setOnClickListener(this);
        switch_paypal.setOnClickListener(this);
        switch_braintree.setOnClickListener(this);
        switch_card_border.setOnClickListener(this);
        switch_show_object_if_no_stock.setOnClickListener(this);
        switch_show_sold.setOnClickListener(this);
        switch_show_names.setOnClickListener(this);
        switch_pick_up_at_store_possible.setOnClickListener(this);
        switch_shipping_possible.setOnClickListener(this);

        tv_title_currency.setOnClickListener(this);
        tv_title_default_sort_order.setOnClickListener(this);
        tv_title_height_max.setOnClickListener(this);
        tv_currency.setOnClickListener(this);
        tv_default_sort_order.setOnClickListener(this);

        tv_select_file.setOnClickListener(this);
        tv_select_camera.setOnClickListener(this);
        img_rotate.setOnClickListener(this);
        img_rotate2.setOnClickListener(this);

        checkBox_border_1.setOnClickListener(this);
        checkBox_border_2.setOnClickListener(this);
        checkBox_border_3.setOnClickListener(this);
        checkBox_border_4.setOnClickListener(this);
        checkBox_border_5.setOnClickListener(this);
        checkBox_border_6.setOnClickListener(this);

        img_border_1.setOnClickListener(this);
        img_border_2.setOnClickListener(this);
        img_border_3.setOnClickListener(this);
        img_border_4.setOnClickListener(this);
        img_border_5.setOnClickListener(this);
        img_border_6.setOnClickListener(this);

        tv_backgound.setOnClickListener(this);
        tv_title_card_border.setOnClickListener(this);
        tv_border.setOnClickListener(this);

        rb_white.setOnClickListener(this);
        rb_black.setOnClickListener(this);

        // Selecting all text on focus means typing replaces the whole current value instead of
        // inserting into it.
        edt_email_contact.setSelectAllOnFocus(true);
        edt_paypal_client_id.setSelectAllOnFocus(true);
        edt_paypal_return_url.setSelectAllOnFocus(true);
        edt_braintree_merchant_id.setSelectAllOnFocus(true);
        edt_braintree_public_key.setSelectAllOnFocus(true);
        edt_braintree_private_key.setSelectAllOnFocus(true);
        edt_website.setSelectAllOnFocus(true);
        edt_advert_msg.setSelectAllOnFocus(true);
        edt_slogan.setSelectAllOnFocus(true);
        edt_height_max.setSelectAllOnFocus(true);
        edt_welcome_message.setSelectAllOnFocus(true);
        edt_pick_up_price.setSelectAllOnFocus(true);
        edt_store_name.setSelectAllOnFocus(true);
        edt_store_phone_number.setSelectAllOnFocus(true);
        edt_store_address.setSelectAllOnFocus(true);
        edt_url_facebook.setSelectAllOnFocus(true);
        edt_url_twitter.setSelectAllOnFocus(true);
        edt_url_instagram.setSelectAllOnFocus(true);
        edt_url_pinterest.setSelectAllOnFocus(true);
        edt_url_youtube.setSelectAllOnFocus(true);
        edt_url_google_play_store.setSelectAllOnFocus(true);
        edt_url_tiktok.setSelectAllOnFocus(true);
        edt_google_analytics_id.setSelectAllOnFocus(true);
        edt_min_price_for_free_shipping.setSelectAllOnFocus(true);

        // Each watcher below copies its field into Session as soon as the text changes, so saving
        // and the unsaved-change check read Session only and never the widgets. The watchers also
        // fire for the setText calls in updateView, which write the loaded values straight back
        // into Session.
        edt_advert_msg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The advert is stored as sDate, a semicolon and the raw text, for instance the
                // ten date characters followed by ";Sale". Unlike the other fields the text is not
                // trimmed, so leading and trailing spaces are kept, and sDate must already hold
                // the right date when the watcher fires.
                Session._sAdvertMessage = sDate + ";" + edt_advert_msg.getText().toString();
            }
        });

        edt_email_contact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means a value typed with surrounding spaces is stored without them; the
                // same applies to every trimmed field below.
                Session._sEmailContact = edt_email_contact.getText().toString().trim();
            }
        });

        edt_slogan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sSlogan = edt_slogan.getText().toString().trim();
            }
        });

        edt_height_max.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Kept as the raw typed string; it is only checked and clamped to a number range
                // when saveParam runs.
                Session._sHeightMax = edt_height_max.getText().toString().trim();
            }
        });

        edt_pick_up_price.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Replacing a comma with a dot lets both decimal separators parse, so "3,50"
                // becomes "3.50" and then 3.5. An empty or non-numeric entry such as "abc" throws
                // NumberFormatException and stores 0. This also lets the locale-formatted value
                // written by updateView parse again, since it may use a comma.
                String sPickUpPrice = edt_pick_up_price.getText().toString().trim().replace(",", ".");

                try {
                    Session._fPickUpPrice = Double.parseDouble(sPickUpPrice);
                }
                catch (NumberFormatException e) {
                    Session._fPickUpPrice = 0;
                }
            }
        });

        edt_welcome_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sWelcomeMessage = edt_welcome_message.getText().toString().trim();
            }
        });

        edt_paypal_client_id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sPaypalClientId = edt_paypal_client_id.getText().toString().trim();
            }
        });

        edt_paypal_return_url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sPaypalReturnUrl = edt_paypal_return_url.getText().toString().trim();
            }
        });

        edt_braintree_merchant_id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sBraintreeMerchantId = edt_braintree_merchant_id.getText().toString().trim();
            }
        });

        edt_braintree_public_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sBraintreePublicKey = edt_braintree_public_key.getText().toString().trim();
            }
        });

        edt_braintree_private_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sBraintreePrivateKey = edt_braintree_private_key.getText().toString().trim();
            }
        });

        edt_website.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sWebSite = edt_website.getText().toString().trim();
            }
        });

        edt_store_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sStoreName = edt_store_name.getText().toString().trim();
            }
        });

        edt_store_phone_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sStorePhoneNumber = edt_store_phone_number.getText().toString().trim();
            }
        });

        edt_store_address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sStoreAddress = edt_store_address.getText().toString().trim();
            }
        });

        edt_url_facebook.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sUrlFacebook = edt_url_facebook.getText().toString().trim();
            }
        });

        edt_url_twitter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sUrlTwitter = edt_url_twitter.getText().toString().trim();
            }
        });

        edt_url_instagram.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sUrlInstagram = edt_url_instagram.getText().toString().trim();
            }
        });

        edt_url_pinterest.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sUrlPinterest = edt_url_pinterest.getText().toString().trim();
            }
        });

        edt_url_youtube.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sUrlYoutube = edt_url_youtube.getText().toString().trim();
            }
        });

        edt_url_google_play_store.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sUrlGooglePlayStore = edt_url_google_play_store.getText().toString().trim();
            }
        });

        edt_url_tiktok.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sUrlTiktok = edt_url_tiktok.getText().toString().trim();
            }
        });

        edt_google_analytics_id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                Session._sGoogleAnalyticsId = edt_google_analytics_id.getText().toString().trim();
            }
        });

        edt_min_price_for_free_shipping.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Kept as a string and never parsed here, unlike the pick-up price; saveParam
                // sends it exactly as typed and trimmed.
                Session._sMinPriceForFreeShipping = edt_min_price_for_free_shipping.getText().toString().trim();
            }
        });

        // checkManifestPermission may start a permission request and returns false in that case;
        // the flag then stays false, which disables the file and camera pickers, until
        // onRequestPermissionsResult sets it to true.
        Session._areAllPermissionsDeclared = checkManifestPermission();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the advert date across activity recreation under the key that onCreate reads back.
        outState.putString("sDate", sDate);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Both the up arrow and the back key go through checkAndAskToSaveParam, which calls finish
        // itself when it decides to leave. Returning true here and not calling super.onBackPressed
        // keeps the screen open while its confirmation dialog is showing.
        checkAndAskToSaveParam();
        return true;
    }

    @Override
    public void onBackPressed() {
        checkAndAskToSaveParam();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume reloads the widgets from Session after the first layout and
        // after returning from a file picker, the camera or a permission prompt.
        updateView();
    }

    private void updateView (){
        // Today's date in yyyy-MM-dd; it is only used to build sDate and dDate when there is no
        // advert message yet.
        String sDBDate = UtilsDate.getCurrentDate("yyyy-MM-dd");

        // The welcome picture URL is the http_logo_folder string followed by the file name kept in
        // Session.
        String sPictureUrl = getString(R.string.http_logo_folder) + Session._sWelcomePicture;

        // Turning off both the memory and the network cache makes a rotated or re-uploaded file
        // that keeps the same name load fresh. Placeholder and error use the same drawable, so an
        // empty name or a failed download shows ic_no_picture.
        Picasso.get()
                .load(sPictureUrl)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.ic_no_picture)
                .error(R.drawable.ic_no_picture)
                .into(img_welcome_picture);

        // All six boxes are cleared first and the matching one checked below; a Session._sBorder
        // other than border_1 to border_6 leaves every box unchecked.
        checkBox_border_1.setChecked(false);
        checkBox_border_2.setChecked(false);
        checkBox_border_3.setChecked(false);
        checkBox_border_4.setChecked(false);
        checkBox_border_5.setChecked(false);
        checkBox_border_6.setChecked(false);

        // Color.parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException on a
        // string it cannot parse; selectColor always stores the #RRGGBB form.
        img_select_background_color.setBackgroundColor(Color.parseColor(Session._sBackground));

        // The white radio button stands for dark mode true and the black one for false, so exactly
        // one of them is checked.
        rb_white.setChecked(Session._isDarkMode);
        rb_black.setChecked(!Session._isDarkMode);

        switch (Session._sBorder){
            case "border_1":
                checkBox_border_1.setChecked(true);
                break;
            case "border_2":
                checkBox_border_2.setChecked(true);
                break;
            case "border_3":
                checkBox_border_3.setChecked(true);
                break;
            case "border_4":
                checkBox_border_4.setChecked(true);
                break;
            case "border_5":
                checkBox_border_5.setChecked(true);
                break;
            case "border_6":
                checkBox_border_6.setChecked(true);
                break;
        }

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String sMessage ="";

        // With no advert yet, the date comes from today. The "M" pattern gives 1 to 12 and
        // Calendar months start at 0, hence the minus one: "7" becomes 6, which is July.
        // Calendar.set with three values leaves the time of day from getInstance unchanged.
        if (Session._sAdvertMessage.isEmpty()) {
            int nYear = Integer.parseInt(UtilsDate.timeStampConverter(sDBDate, "yyyy-MM-dd", "yyyy"));
            int nMonth = Integer.parseInt(UtilsDate.timeStampConverter(sDBDate, "yyyy-MM-dd", "M")) - 1;
            int nDay = Integer.parseInt(UtilsDate.timeStampConverter(sDBDate, "yyyy-MM-dd", "d"));

            dDate = Calendar.getInstance();
            dDate.set(nYear, nMonth, nDay);
            // Reformatting gives sDate the same fixed yyyy-MM-dd layout that the else branch
            // expects when it cuts the stored message by position.
            sDate = dateFormat.format(dDate.getTime());
        }
        else {
            // The advert message is stored as "yyyy-MM-dd;message"
            sDate = Session._sAdvertMessage.substring(0, 10);

            // Fixed positions: year at 0 to 3, month at 5 and 6, day at 8 and 9, with dashes at 4
            // and 7 and the semicolon at 10. The stored message must therefore be at least 11
            // characters long, or substring throws StringIndexOutOfBoundsException; the text from
            // index 11 may be empty.
            int nYear = Integer.parseInt(sDate.substring(0, 4));
            int nMonth = Integer.parseInt(sDate.substring(5, 7)) - 1;
            int nDay = Integer.parseInt(sDate.substring(8, 10));

            dDate = Calendar.getInstance();
            dDate.set(nYear, nMonth, nDay);

            sMessage = Session._sAdvertMessage.substring(11);
        }

        // Shown in the device locale as full weekday name, day number, full month name and
        // four-digit year.
        DateFormat df = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault());
        String sDisplayDate = df.format(dDate.getTime());

        tv_title_date.setText(sDisplayDate);

        // setText also runs the advert watcher, which rebuilds Session._sAdvertMessage from sDate
        // and this text. That is why both branches set sDate first, and with an empty advert it
        // leaves Session holding the date followed by a semicolon.
        edt_advert_msg.setText(sMessage);
        tv_currency.setText(Session._sDefaultCurrency);

        // Indexes 0 to 4 match the choices offered in selectDefaultSortOrder; any other value
        // leaves the label's previous text.
        switch (Session._nDefaultSortOrder){
            case 0:
                tv_default_sort_order.setText(R.string.sort_name_asc);
                break;
            case 1:
                tv_default_sort_order.setText(R.string.sort_name_desc);
                break;
            case 2:
                tv_default_sort_order.setText(R.string.sort_price_asc);
                break;
            case 3:
                tv_default_sort_order.setText(R.string.sort_price_desc);
                break;
            case 4:
                tv_default_sort_order.setText(R.string.sort_reference);
                break;
        }

        // An empty banner name hides the banner and its two rotate controls and remove control;
        // otherwise they are shown and the banner loads with the same no-cache policy as the
        // welcome picture.
        if (Session._sBannerPicture.isEmpty()) {
            img_banner_picture.setVisibility(View.GONE);
            img_banner_rotate.setVisibility(View.GONE);
            img_banner_rotate2.setVisibility(View.GONE);
            img_remove_banner.setVisibility(View.GONE);
        }
        else {
            img_banner_picture.setVisibility(View.VISIBLE);
            img_banner_rotate.setVisibility(View.VISIBLE);
            img_banner_rotate2.setVisibility(View.VISIBLE);
            img_remove_banner.setVisibility(View.VISIBLE);

            String sBannerPicture = getString(R.string.http_logo_folder) + Session._sBannerPicture;

            Picasso.get()
                    .load(sBannerPicture)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.ic_no_picture)
                    .error(R.drawable.ic_no_picture)
                    .into(img_banner_picture);
        }

        // The currency code sits next to both price fields; selectCurrency updates these same two
        // labels directly.
        tv_pick_up_price.setText(Session._sDefaultCurrency);
        tv_min_price_for_free_shipping.setText(Session._sDefaultCurrency);

        edt_store_name.setText(Session._sStoreName);
        edt_store_phone_number.setText(Session._sStorePhoneNumber);
        edt_store_address.setText(Session._sStoreAddress);
        edt_url_facebook.setText(Session._sUrlFacebook);
        edt_url_twitter.setText(Session._sUrlTwitter);
        edt_url_instagram.setText(Session._sUrlInstagram);
        edt_url_pinterest.setText(Session._sUrlPinterest);
        edt_url_youtube.setText(Session._sUrlYoutube);
        edt_url_google_play_store.setText(Session._sUrlGooglePlayStore);
        edt_url_tiktok.setText(Session._sUrlTiktok);
        edt_google_analytics_id.setText(Session._sGoogleAnalyticsId);
        edt_min_price_for_free_shipping.setText(Session._sMinPriceForFreeShipping);

        edt_email_contact.setText(Session._sEmailContact);
        edt_slogan.setText(Session._sSlogan);
        edt_height_max.setText(Session._sHeightMax);
        // Formatted to two decimals in the device locale, so 3.5 shows as "3.50" or "3,50". The
        // watcher then parses it back, which rounds the stored value too: 3.456 becomes "3.46" and
        // Session holds 3.46.
        edt_pick_up_price.setText(String.format(Locale.getDefault(), "%.2f", Session._fPickUpPrice));
        edt_welcome_message.setText(Session._sWelcomeMessage);

        edt_paypal_client_id.setText(Session._sPaypalClientId);
        edt_paypal_return_url.setText(Session._sPaypalReturnUrl);
        edt_braintree_merchant_id.setText(Session._sBraintreeMerchantId);
        edt_braintree_public_key.setText(Session._sBraintreePublicKey);
        edt_braintree_private_key.setText(Session._sBraintreePrivateKey);

        edt_website.setText(Session._sWebSite);
        // Session keeps these flags as strings: "Y" or "N" for the display options and "live" or
        // "sandbox" for the two payment environments. Any other value shows the switch unchecked.
        switch_show_stock.setChecked(Session._sShowStock.equals("Y"));
        switch_paypal.setChecked(Session._sPaypalEnvironment.equals("live"));
        switch_braintree.setChecked(Session._sBraintreeEnvironment.equals("live"));
        switch_card_border.setChecked(Session._sCardBorder.equals("Y"));
        switch_show_object_if_no_stock.setChecked(Session._sShowObjectIfNoStock.equals("Y"));
        switch_show_sold.setChecked(Session._sShowSold.equals("Y"));
        switch_show_names.setChecked(Session._sShowNames.equals("Y"));
        switch_pick_up_at_store_possible.setChecked(Session._sPickUpAtStorePossible.equals("Y"));

        // The pick-up price row appears only while pick-up at the store is enabled, matching the
        // toggle in onClick.
        if (Session._sPickUpAtStorePossible.equals("Y")){
            linearlayout_pick_up_price.setVisibility(View.VISIBLE);
        }
        else{
            linearlayout_pick_up_price.setVisibility(View.GONE);
        }

        // The show-sold row is hidden while objects without stock are shown, because that option
        // also forces show-sold to "N" in onClick.
        if (Session._sShowObjectIfNoStock.equals("Y")){
            linearlayout_show_sold.setVisibility(View.GONE);
        }
        else{
            linearlayout_show_sold.setVisibility(View.VISIBLE);
        }

        switch_shipping_possible.setChecked(Session._sShippingPossible.equals("Y"));
    }

    /**
     * Unlike every other setting, the border is saved at once as a single "border" field through
     * SetParam. It is not among the saveParam fields or the _sInitial snapshot, so the leave check
     * never sees it and answering No does not undo it. The flag is set to false so onSetParamDone
     * keeps the screen open, and Session is updated after the task starts; the redraw in
     * onSetParamDone then reads the new value.
     */
    private void updateBorderData(String sBorder) {
        checkBox_border_1.setChecked(sBorder.equals("border_1"));
        checkBox_border_2.setChecked(sBorder.equals("border_2"));
        checkBox_border_3.setChecked(sBorder.equals("border_3"));
        checkBox_border_4.setChecked(sBorder.equals("border_4"));
        checkBox_border_5.setChecked(sBorder.equals("border_5"));
        checkBox_border_6.setChecked(sBorder.equals("border_6"));

        ArrayList<String> arrayFields   = new ArrayList<>();
        ArrayList<String> arrayValues   = new ArrayList<>();

        arrayFields.add("border");
        arrayValues.add(sBorder);

        bSaveParamAndFinish = false;

        SetParam.getInstance().startTask(arrayFields, arrayValues);
        SetParam.getInstance().setObserver(this);

        progress_bar.setVisibility(View.VISIBLE);
        scrollview_mall.setVisibility(View.GONE);

        Session._sBorder = sBorder;
    }

    /**
     * One dispatcher for all clicks, comparing view ids in turn. Labels only show help text
     * through UtilsApp.displayHelp; pickers, rotate and remove controls start tasks or activities;
     * switches and radios write their new state into Session.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_select_file) {
            // The pickers require the permission flag; while it is false a tap does nothing and
            // shows no message.
            if (Session._areAllPermissionsDeclared) {
                String[] mimeTypes = {"image/jpeg", "image/png"};
                Intent intent = new Intent();

                intent.setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                uploadPictureLauncher.launch(intent);
            }
        }
        else if (view.getId() == R.id.tv_banner_picture) {
            if (Session._areAllPermissionsDeclared) {
                String[] mimeTypes = {"image/jpeg", "image/png"};
                Intent intent = new Intent();

                intent.setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // Same intent as for the welcome picture; only the launcher differs, and that
                // launcher is what sets the banner request code.
                uploadBannerPictureLauncher.launch(intent);
            }
        }
        else if (view.getId() == R.id.tv_select_camera) {
            if (Session._areAllPermissionsDeclared) {
                // No EXTRA_OUTPUT is given, so the camera app returns only a small bitmap in the
                // "data" extra, which cameraRequestLauncher writes to a file.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraRequestLauncher.launch(intent);
            }
        }
        else if (view.getId() == R.id.img_banner_rotate) {
            // Rotation acts on the server copy, addressed as the logo folder prefix plus the file
            // name. The two rotate controls differ only in the sign of the value passed, and
            // onRotatePictureDone reloads the image afterwards.
            progress_bar.setVisibility(View.VISIBLE);
            scrollview_mall.setVisibility(View.GONE);
            String sFile = "../logo/" + Session._sBannerPicture;

            RotatePicture.getInstance().startTask(sFile, -90);
            RotatePicture.getInstance().setObserver(this);
        }
        else if (view.getId() == R.id.img_banner_rotate2) {
            progress_bar.setVisibility(View.VISIBLE);
            scrollview_mall.setVisibility(View.GONE);
            String sFile = "../logo/" + Session._sBannerPicture;

            RotatePicture.getInstance().startTask(sFile, 90);
            RotatePicture.getInstance().setObserver(this);
        }
        else if (view.getId() == R.id.img_remove_banner) {
            // The banner name is still set while the task runs, so the updateView call just below
            // keeps the banner visible; onRemoveBannerFileDone clears the name only when removal
            // succeeds.
            progress_bar.setVisibility(View.VISIBLE);
            scrollview_mall.setVisibility(View.GONE);

            RemoveBannerFile.getInstance().startTask(Session._sBannerPicture);
            RemoveBannerFile.getInstance().setObserver(this);

            updateView();
        }
        else if (view.getId() == R.id.img_rotate) {
            progress_bar.setVisibility(View.VISIBLE);
            scrollview_mall.setVisibility(View.GONE);
            String sFile = "../logo/" + Session._sWelcomePicture;

            RotatePicture.getInstance().startTask(sFile, -90);
            RotatePicture.getInstance().setObserver(this);
        }
        else if (view.getId() == R.id.img_rotate2) {
            progress_bar.setVisibility(View.VISIBLE);
            scrollview_mall.setVisibility(View.GONE);
            String sFile = "../logo/" + Session._sWelcomePicture;

            RotatePicture.getInstance().startTask(sFile, 90);
            RotatePicture.getInstance().setObserver(this);
        }

        else if (view.getId() == R.id.rb_white) {
            // Only Session and the icon change here; the flag reaches the server as "dark_mode"
            // when the full save runs.
            Session._isDarkMode = true;
            img_select_background_color.setImageDrawable( ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_color_white) );
        }

        else if (view.getId() == R.id.rb_black) {
            Session._isDarkMode = false;
            img_select_background_color.setImageDrawable( ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_color) );
        }

        else if (view.getId() == R.id.checkBox_border_1 || view.getId() == R.id.img_border_1) {
            updateBorderData("border_1");
        }
        else if (view.getId() == R.id.checkBox_border_2 || view.getId() == R.id.img_border_2) {
            updateBorderData("border_2");
        }
        else if (view.getId() == R.id.checkBox_border_3 || view.getId() == R.id.img_border_3) {
            updateBorderData("border_3");
        }
        else if (view.getId() == R.id.checkBox_border_4 || view.getId() == R.id.img_border_4) {
            updateBorderData("border_4");
        }
        else if (view.getId() == R.id.checkBox_border_5 || view.getId() == R.id.img_border_5) {
            updateBorderData("border_5");
        }
        else if (view.getId() == R.id.checkBox_border_6 || view.getId() == R.id.img_border_6) {
            updateBorderData("border_6");
        }

        else if (view.getId() == R.id.tv_title_date) {
            // Opens the date picker; the chosen day becomes the prefix of the advert message.
            selectDate();
        }
        else if (view.getId() == R.id.tv_backgound) {
            UtilsApp.displayHelp(this, getString(R.string.help_background));
        }
        else if (view.getId() == R.id.tv_title_card_border) {
            UtilsApp.displayHelp(this, getString(R.string.help_card_border));
        }
        else if (view.getId() == R.id.tv_border) {
            UtilsApp.displayHelp(this, getString(R.string.help_border));
        }
        else if (view.getId() == R.id.tv_email_contact) {
            UtilsApp.displayHelp(this, getString(R.string.help_email_contact));
        }
        else if (view.getId() == R.id.tv_title_slogan) {
            UtilsApp.displayHelp(this, getString(R.string.help_slogan));
        }
        else if (view.getId() == R.id.tv_title_advert_msg) {
            UtilsApp.displayHelp(this, getString(R.string.help_advert));
        }
        else if (view.getId() == R.id.tv_title_banner_picture) {
            UtilsApp.displayHelp(this, getString(R.string.help_banner_picture));
        }
        else if (view.getId() == R.id.tv_title_paypal) {
            UtilsApp.displayHelp(this, getString(R.string.help_paypal));
        }
        else if (view.getId() == R.id.tv_title_paypal_client_id) {
            UtilsApp.displayHelp(this, getString(R.string.help_paypal_id));
        }
        else if (view.getId() == R.id.tv_title_paypal_return_url) {
            UtilsApp.displayHelp(this, getString(R.string.help_paypal_return_url));
        }
        else if (view.getId() == R.id.tv_title_braintree) {
            UtilsApp.displayHelp(this, getString(R.string.help_braintree));
        }
        else if (view.getId() == R.id.tv_title_braintree_merchant_id) {
            UtilsApp.displayHelp(this, getString(R.string.help_braintree_merchant_id));
        }
        else if (view.getId() == R.id.tv_title_braintree_public_key) {
            UtilsApp.displayHelp(this, getString(R.string.help_braintree_public_key));
        }
        else if (view.getId() == R.id.tv_title_braintree_private_key) {
            UtilsApp.displayHelp(this, getString(R.string.help_braintree_private_key));
        }
        else if (view.getId() == R.id.tv_about) {
            UtilsApp.displayHelp(this, getString(R.string.help_website));
        }
        else if (view.getId() == R.id.tv_title_show_stock) {
            UtilsApp.displayHelp(this, getString(R.string.help_show_stock));
        }
        else if (view.getId() == R.id.tv_title_show_object_if_no_stock) {
            UtilsApp.displayHelp(this, getString(R.string.help_show_object_if_no_stock));
        }
        else if (view.getId() == R.id.tv_title_show_sold) {
            UtilsApp.displayHelp(this, getString(R.string.help_show_sold));
        }
        else if (view.getId() == R.id.tv_title_show_names) {
            UtilsApp.displayHelp(this, getString(R.string.help_show_names));
        }
        else if (view.getId() == R.id.tv_title_welcome_message) {
            UtilsApp.displayHelp(this, getString(R.string.help_welcome_message));
        }
        else if (view.getId() == R.id.tv_title_pick_up_at_store_possible) {
            UtilsApp.displayHelp(this, getString(R.string.help_pick_up_at_store_possible));
        }
        else if (view.getId() == R.id.tv_title_shipping_possible) {
            UtilsApp.displayHelp(this, getString(R.string.help_shipping_possible));
        }
        else if (view.getId() == R.id.tv_title_min_price_for_free_shipping) {
            UtilsApp.displayHelp(this, getString(R.string.help_min_price_for_free_shipping));
        }
        else if (view.getId() == R.id.tv_title_welcome_img) {
            UtilsApp.displayHelp(this, getString(R.string.help_welcome_image));
        }
        else if (view.getId() == R.id.tv_title_currency) {
            UtilsApp.displayHelp(this, getString(R.string.help_currency));
        }
        else if (view.getId() == R.id.tv_title_default_sort_order) {
            UtilsApp.displayHelp(this, getString(R.string.help_default_sort_order));
        }
        else if (view.getId() == R.id.tv_title_height_max) {
            UtilsApp.displayHelp(this, getString(R.string.help_height_max));
        }
        else if (view.getId() == R.id.tv_store_name) {
            UtilsApp.displayHelp(this, getString(R.string.help_store_name));
        }
        else if (view.getId() == R.id.tv_store_phone_number) {
            UtilsApp.displayHelp(this, getString(R.string.help_store_phone_number));
        }
        else if (view.getId() == R.id.tv_store_address) {
            UtilsApp.displayHelp(this, getString(R.string.help_store_address));
        }
        else if (view.getId() == R.id.tv_url_facebook) {
            // The social-link labels show the url_* strings rather than help_* strings.
            UtilsApp.displayHelp(this, getString(R.string.url_facebook));
        }
        else if (view.getId() == R.id.tv_url_twitter) {
            UtilsApp.displayHelp(this, getString(R.string.url_twitter));
        }
        else if (view.getId() == R.id.tv_url_instagram) {
            UtilsApp.displayHelp(this, getString(R.string.url_instagram));
        }
        else if (view.getId() == R.id.tv_url_pinterest) {
            UtilsApp.displayHelp(this, getString(R.string.url_pinterest));
        }
        else if (view.getId() == R.id.tv_url_youtube) {
            UtilsApp.displayHelp(this, getString(R.string.url_youtube));
        }
        else if (view.getId() == R.id.tv_url_google_play_store) {
            UtilsApp.displayHelp(this, getString(R.string.url_google_play_store));
        }
        else if (view.getId() == R.id.tv_url_tiktok) {
            UtilsApp.displayHelp(this, getString(R.string.url_tiktok));
        }
        else if (view.getId() == R.id.tv_google_analytics_id) {
            UtilsApp.displayHelp(this, getString(R.string.google_analytics_id));
        }
        else if (view.getId() == R.id.img_select_background_color) {
            selectColor();
        }
        else if (view.getId() == R.id.tv_currency) {
            selectCurrency();
        }
        else if (view.getId() == R.id.tv_default_sort_order) {
            selectDefaultSortOrder();
        }
        else if (view.getId() == R.id.switch_show_stock) {
            // By the time onClick runs the switch has already toggled, so isChecked is the new
            // state, mapped to "Y" or "N".
            if (switch_show_stock.isChecked()) {
                Session._sShowStock = "Y";
            }
            else {
                Session._sShowStock = "N";
            }
        }
        else if (view.getId() == R.id.switch_paypal) {
            // Checked means the "live" environment and unchecked means "sandbox"; the next branch
            // maps the second payment switch the same way.
            if (switch_paypal.isChecked()) {
                Session._sPaypalEnvironment = "live";
            }
            else {
                Session._sPaypalEnvironment = "sandbox";
            }
        }
        else if (view.getId() == R.id.switch_braintree) {
            if (switch_braintree.isChecked()) {
                Session._sBraintreeEnvironment = "live";
            }
            else {
                Session._sBraintreeEnvironment = "sandbox";
            }
        }
        else if (view.getId() == R.id.switch_card_border) {
            if (switch_card_border.isChecked()) {
                Session._sCardBorder = "Y";
            }
            else {
                Session._sCardBorder = "N";
            }
        }
        else if (view.getId() == R.id.switch_show_object_if_no_stock) {
            // Showing objects with no stock forces show-sold to "N" and hides its row. Turning the
            // option off shows the row again but leaves show-sold as it was, which is "N" if it
            // had been forced.
            if (switch_show_object_if_no_stock.isChecked()) {
                Session._sShowObjectIfNoStock = "Y";
                Session._sShowSold = "N";
                linearlayout_show_sold.setVisibility(View.GONE);
            }
            else {
                Session._sShowObjectIfNoStock = "N";
                linearlayout_show_sold.setVisibility(View.VISIBLE);
            }
            // Brings the show-sold switch back in line with Session, since the first branch may
            // have changed the value without touching the switch.
            switch_show_sold.setChecked(Session._sShowSold.equals("Y"));

        }
        else if (view.getId() == R.id.switch_show_sold) {
            if (switch_show_sold.isChecked()) {
                Session._sShowSold = "Y";
            }
            else {
                Session._sShowSold = "N";
            }
        }
        else if (view.getId() == R.id.switch_show_names) {
            if (switch_show_names.isChecked()) {
                Session._sShowNames = "Y";
            }
            else {
                Session._sShowNames = "N";
            }
        }
        else if (view.getId() == R.id.switch_pick_up_at_store_possible) {

            // Enabling pick-up always succeeds and shows the pick-up price row.
            if (switch_pick_up_at_store_possible.isChecked()) {
                Session._sPickUpAtStorePossible = "Y";
                linearlayout_pick_up_price.setVisibility(View.VISIBLE);
            }
            else {
                // At least one of pick-up and shipping must stay enabled
                if (! switch_shipping_possible.isChecked()){
                    // The tap is undone by re-checking the switch: with shipping off, unchecking
                    // pick-up leaves it checked, the value stays "Y" and the price row stays
                    // visible.
                    Session._sPickUpAtStorePossible = "Y";
                    switch_pick_up_at_store_possible.setChecked(true);
                }
                else {
                    Session._sPickUpAtStorePossible = "N";
                    linearlayout_pick_up_price.setVisibility(View.GONE);
                }
            }
        }
        else if (view.getId() == R.id.switch_shipping_possible) {

            // Mirrors the pick-up rule. With both on, unchecking shipping stores "N"; a later
            // attempt to uncheck pick-up is then refused by the branch above.
            if (switch_shipping_possible.isChecked()) {
                Session._sShippingPossible = "Y";
            }
            else {
                if (! switch_pick_up_at_store_possible.isChecked()){
                    Session._sShippingPossible = "Y";
                    switch_shipping_possible.setChecked(true);
                }
                else
                    Session._sShippingPossible = "N";
            }
        }
    }

    /**
     * Seeds the picker from dDate and, on confirm, writes the picked day back into it. The
     * picker's month is zero-based like Calendar's, so it is stored unchanged. HOUR and MINUTE are
     * cleared, but only the yyyy-MM-dd part is formatted into sDate.
     */
    private void selectDate() {
        int nYear = dDate.get(Calendar.YEAR);
        int nMonth = dDate.get(Calendar.MONTH);
        int nDay = dDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            dDate.set(Calendar.YEAR, year);
            dDate.set(Calendar.MONTH, month);
            dDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            dDate.set(Calendar.HOUR, 0);
            dDate.set(Calendar.MINUTE, 0);

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            sDate = dateFormat.format(dDate.getTime());

            // Changing only the date fires no text watcher, so the advert string is rebuilt here
            // with the current text; updateView then parses it back out and redraws the date
            // title.
            Session._sAdvertMessage = sDate + ";" + edt_advert_msg.getText().toString();

            updateView();
        }, nYear, nMonth, nDay);

        dialog.show();
    }

    private void selectColor() {
        // Integer.decode accepts a value prefixed by "#" as hexadecimal, so "#336699" gives
        // 0x336699. A stored value that is not in that form throws NumberFormatException before
        // the dialog appears.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, Integer.decode(Session._sBackground), new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // Masking drops the alpha byte and %06X pads to six upper-case hex digits:
                // 0xFF0A0B0C becomes "#0A0B0C", the form updateView passes to Color.parseColor.
                Session._sBackground = String.format("#%06X", (0xFFFFFF & color));
                updateView();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }
        });

        dialog.show();
    }

    /**
     * Offers five fixed currency codes. Each choice updates Session and the three currency labels
     * directly, without a full updateView, then closes the dialog. The dialog is created before
     * the listeners so the lambdas can dismiss it, and the choice reaches the server only through
     * the full save.
     */
    private void selectCurrency() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.ic_logo);
        builder.setTitle(R.string.app_name);
        // Inflating with a null root means the layout's own root parameters are not applied; the
        // dialog sizes the view itself.
        View contentView = getLayoutInflater().inflate(R.layout.dialog_currency, null);
        builder.setView(contentView);

        AlertDialog dialog = builder.create();

        contentView.findViewById(R.id.tv_currency_1).setOnClickListener(v -> {
            Session._sDefaultCurrency = "EUR";
            tv_currency.setText(Session._sDefaultCurrency);
            tv_pick_up_price.setText(Session._sDefaultCurrency);
            tv_min_price_for_free_shipping.setText(Session._sDefaultCurrency);
            dialog.dismiss();
        });

        contentView.findViewById(R.id.tv_currency_2).setOnClickListener(v -> {
            Session._sDefaultCurrency = "USD";
            tv_currency.setText(Session._sDefaultCurrency);
            tv_pick_up_price.setText(Session._sDefaultCurrency);
            tv_min_price_for_free_shipping.setText(Session._sDefaultCurrency);
            dialog.dismiss();
        });

        contentView.findViewById(R.id.tv_currency_3).setOnClickListener(v -> {
            Session._sDefaultCurrency = "GBP";
            tv_currency.setText(Session._sDefaultCurrency);
            tv_pick_up_price.setText(Session._sDefaultCurrency);
            tv_min_price_for_free_shipping.setText(Session._sDefaultCurrency);
            dialog.dismiss();
        });

        contentView.findViewById(R.id.tv_currency_4).setOnClickListener(v -> {
            Session._sDefaultCurrency = "CHF";
            tv_currency.setText(Session._sDefaultCurrency);
            tv_pick_up_price.setText(Session._sDefaultCurrency);
            tv_min_price_for_free_shipping.setText(Session._sDefaultCurrency);
            dialog.dismiss();
        });

        contentView.findViewById(R.id.tv_currency_5).setOnClickListener(v -> {
            Session._sDefaultCurrency = "INR";
            tv_currency.setText(Session._sDefaultCurrency);
            tv_pick_up_price.setText(Session._sDefaultCurrency);
            tv_min_price_for_free_shipping.setText(Session._sDefaultCurrency);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * The five indexes and labels here must stay in step with the switch in updateView, which
     * turns Session._nDefaultSortOrder back into the same labels.
     */
    private void selectDefaultSortOrder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.ic_logo);
        builder.setTitle(R.string.app_name);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_default_sort_order, null);
        builder.setView(contentView);

        AlertDialog dialog = builder.create();

        contentView.findViewById(R.id.tv_sort_0).setOnClickListener(v -> {
            Session._nDefaultSortOrder = 0;
            tv_default_sort_order.setText(R.string.sort_name_asc);
            dialog.dismiss();
        });

        contentView.findViewById(R.id.tv_sort_1).setOnClickListener(v -> {
            Session._nDefaultSortOrder = 1;
            tv_default_sort_order.setText(R.string.sort_name_desc);
            dialog.dismiss();
        });

        contentView.findViewById(R.id.tv_sort_2).setOnClickListener(v -> {
            Session._nDefaultSortOrder = 2;
            tv_default_sort_order.setText(R.string.sort_price_asc);
            dialog.dismiss();
        });

        contentView.findViewById(R.id.tv_sort_3).setOnClickListener(v -> {
            Session._nDefaultSortOrder = 3;
            tv_default_sort_order.setText(R.string.sort_price_desc);
            dialog.dismiss();
        });

        contentView.findViewById(R.id.tv_sort_4).setOnClickListener(v -> {
            Session._nDefaultSortOrder = 4;
            tv_default_sort_order.setText(R.string.sort_reference);
            dialog.dismiss();
        });

        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the admin_advert_actions menu; only its menu_save item is handled below.
        getMenuInflater().inflate(R.menu.admin_advert_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Copies every live value into its _sInitial counterpart before saving, so a later leave
        // check would find no difference. finish is called right away instead of waiting for
        // onSetParamDone; the save continues in SetParam.
        if (item.getItemId() == R.id.menu_save) {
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

            saveParam();

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds two parallel lists in which the field name at each index pairs with the value at the
     * same index, 39 entries in all. A new setting must be inserted at the same position in both
     * lists, and the order is the only link between name and value.
     */
    private void saveParam() {
        ArrayList<String> arrayFields   = new ArrayList<>();
        ArrayList<String> arrayValues   = new ArrayList<>();

        arrayFields.add("background");
        arrayFields.add("default_currency");
        arrayFields.add("advert");
        arrayFields.add("email_contact");
        arrayFields.add("slogan");
        arrayFields.add("website");
        arrayFields.add("show_stock");
        arrayFields.add("show_object_if_no_stock");
        arrayFields.add("show_names");
        arrayFields.add("height_max");
        arrayFields.add("pick_up_at_store_possible");
        arrayFields.add("shipping_possible");
        arrayFields.add("welcome_message");
        arrayFields.add("welcome_picture");
        arrayFields.add("pick_up_price");
        arrayFields.add("store_name");
        arrayFields.add("store_phone_number");
        arrayFields.add("store_address");
        arrayFields.add("url_facebook");
        arrayFields.add("url_twitter");
        arrayFields.add("url_instagram");
        arrayFields.add("url_pinterest");
        arrayFields.add("url_youtube");
        arrayFields.add("url_google_play_store");
        arrayFields.add("url_tiktok");
        arrayFields.add("google_analytics_id");
        arrayFields.add("min_price_for_free_shipping");
        arrayFields.add("default_sort_order");
        arrayFields.add("dark_mode");
        arrayFields.add("card_border");
        arrayFields.add("banner_picture");
        arrayFields.add("show_sold");
        arrayFields.add("paypal_environment");
        arrayFields.add("paypal_client_id");
        arrayFields.add("paypal_return_url");
        arrayFields.add("braintree_environment");
        arrayFields.add("braintree_merchant_id");
        arrayFields.add("braintree_public_key");
        arrayFields.add("braintree_private_key");

        arrayValues.add(Session._sBackground);
        arrayValues.add(Session._sDefaultCurrency);
        arrayValues.add(Session._sAdvertMessage);
        arrayValues.add(Session._sEmailContact);
        arrayValues.add(Session._sSlogan);
        arrayValues.add(Session._sWebSite);
        arrayValues.add(Session._sShowStock);
        arrayValues.add(Session._sShowObjectIfNoStock);
        arrayValues.add(Session._sShowNames);
        // Height is clamped into 40 to 500 before it is added: "25" becomes "40", "600" becomes
        // "500", "120" is kept, and an empty or non-numeric entry becomes "80". The clamped string
        // is written back into Session as well as sent.
        try {
            int nHeightMax = Integer.parseInt(Session._sHeightMax);
            if (nHeightMax < 40) {
                Session._sHeightMax = "40";
            }
            if (nHeightMax > 500) {
                Session._sHeightMax = "500";
            }
        }
        catch (NumberFormatException e) {
            Session._sHeightMax = "80";
        }
        arrayValues.add(Session._sHeightMax);
        arrayValues.add(Session._sPickUpAtStorePossible);
        arrayValues.add(Session._sShippingPossible);
        arrayValues.add(Session._sWelcomeMessage);
        arrayValues.add(Session._sWelcomePicture);
        // String.valueOf on a double always uses a dot, whatever the device locale, so 3.5 is sent
        // as "3.5".
        arrayValues.add(String.valueOf(Session._fPickUpPrice));
        arrayValues.add(Session._sStoreName);
        arrayValues.add(Session._sStorePhoneNumber);
        arrayValues.add(Session._sStoreAddress);
        arrayValues.add(Session._sUrlFacebook);
        arrayValues.add(Session._sUrlTwitter);
        arrayValues.add(Session._sUrlInstagram);
        arrayValues.add(Session._sUrlPinterest);
        arrayValues.add(Session._sUrlYoutube);
        arrayValues.add(Session._sUrlGooglePlayStore);
        arrayValues.add(Session._sUrlTiktok);
        arrayValues.add(Session._sGoogleAnalyticsId);
        arrayValues.add(Session._sMinPriceForFreeShipping);
        // Sort order goes out as "0" to "4" and dark mode as "true" or "false". String.valueOf on
        // the card-border String returns it unchanged, or "null" if it is null.
        arrayValues.add(String.valueOf(Session._nDefaultSortOrder));
        arrayValues.add(String.valueOf(Session._isDarkMode));
        arrayValues.add(String.valueOf(Session._sCardBorder));
        arrayValues.add(Session._sBannerPicture);
        arrayValues.add(Session._sShowSold);
        arrayValues.add(Session._sPaypalEnvironment);
        arrayValues.add(Session._sPaypalClientId);
        arrayValues.add(Session._sPaypalReturnUrl);
        arrayValues.add(Session._sBraintreeEnvironment);
        arrayValues.add(Session._sBraintreeMerchantId);
        arrayValues.add(Session._sBraintreePublicKey);
        arrayValues.add(Session._sBraintreePrivateKey);

        Session.saveSlogan(Session._sSlogan);

        // Set to true so onSetParamDone closes the screen once the server answers.
        bSaveParamAndFinish = true;

        SetParam.getInstance().startTask(arrayFields, arrayValues);
        SetParam.getInstance().setObserver(this);

        // The live sort order used elsewhere is reset to the new default right away.
        Session._nObjectsSortOrder = Session._nDefaultSortOrder;

        progress_bar.setVisibility(View.VISIBLE);
        scrollview_mall.setVisibility(View.GONE);
    }

    /**
     * Compares each live Session value with its _sInitial copy; after the first difference the
     * flag is false and the remaining conditions short-circuit. Strings use equals on the
     * snapshot, so each _sInitial string must be non-null; the price is compared as an exact
     * double, and the sort order and dark mode with !=. The border is not part of the comparison.
     */
    private void checkAndAskToSaveParam() {
        boolean bIsInitialEqualToActualValues =true;

        if (bIsInitialEqualToActualValues  && !Session._sInitialBackground.equals(Session._sBackground)) {
            bIsInitialEqualToActualValues = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialEmailContact.equals(Session._sEmailContact)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialSlogan.equals(Session._sSlogan)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialAdvertMessage.equals(Session._sAdvertMessage)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialWebSite.equals(Session._sWebSite)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialShowNames.equals(Session._sShowNames)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialHeightMax.equals(Session._sHeightMax)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialDefaultCurrency.equals(Session._sDefaultCurrency)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialShowStock.equals(Session._sShowStock)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialShowObjectIfNoStock.equals(Session._sShowObjectIfNoStock)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialPickUpAtStorePossible.equals(Session._sPickUpAtStorePossible)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialShippingPossible.equals(Session._sShippingPossible)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialWelcomeMessage.equals(Session._sWelcomeMessage)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialWelcomePicture.equals(Session._sWelcomePicture)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues  && Session._fInitialPickUpPrice != Session._fPickUpPrice) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialStoreName.equals(Session._sStoreName)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialStorePhoneNumber.equals(Session._sStorePhoneNumber)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialStoreAddress.equals(Session._sStoreAddress)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialUrlFacebook.equals(Session._sUrlFacebook)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialUrlTwitter.equals(Session._sUrlTwitter)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialUrlInstagram.equals(Session._sUrlInstagram)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialUrlPinterest.equals(Session._sUrlPinterest)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialUrlYoutube.equals(Session._sUrlYoutube)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialUrlGooglePlayStore.equals(Session._sUrlGooglePlayStore)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialUrlTiktok.equals(Session._sUrlTiktok)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialGoogleAnalyticsId.equals(Session._sGoogleAnalyticsId)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialMinPriceForFreeShipping.equals(Session._sMinPriceForFreeShipping)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && Session._nInitialDefaultSortOrder != Session._nDefaultSortOrder) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues  && Session._InitialisDarkMode != Session._isDarkMode) {
            bIsInitialEqualToActualValues = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialCardBorder.equals(Session._sCardBorder)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialBannerPicture.equals(Session._sBannerPicture)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialShowSold.equals(Session._sShowSold)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialPaypalEnvironment.equals(Session._sPaypalEnvironment)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialPaypalClientId.equals(Session._sPaypalClientId)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialPaypalReturnUrl.equals(Session._sPaypalReturnUrl)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialBraintreeEnvironment.equals(Session._sBraintreeEnvironment)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialBraintreeMerchantId.equals(Session._sBraintreeMerchantId)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialBraintreePublicKey.equals(Session._sBraintreePublicKey)) {
            bIsInitialEqualToActualValues  = false;
        }
        if (bIsInitialEqualToActualValues   && !Session._sInitialBraintreePrivateKey.equals(Session._sBraintreePrivateKey)) {
            bIsInitialEqualToActualValues  = false;
        }

        // Unsaved changes ask the user. Yes saves, and the screen closes in onSetParamDone because
        // saveParam sets the finish flag; No restores every value from the snapshot and closes.
        // With nothing changed the screen closes at once.
        if (!bIsInitialEqualToActualValues) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.confirm_save_param);
            builder.setPositiveButton(R.string.dialog_yes, (dialog, id) -> {
                saveParam();

                // PickiT is asked to delete its temporary copy of the last picked file, using
                // Session._context.
                pickiT.deleteTemporaryFile(Session._context);
            });

            builder.setNegativeButton(R.string.dialog_no, (dialog,id) -> {
                dialog.dismiss();

                // Rolls each live value back from the snapshot. This list, the snapshot copy in
                // onOptionsItemSelected, the comparisons above and the two lists in saveParam
                // cover the same settings and must be changed together.
                Session._sBackground = Session._sInitialBackground;
                Session._sDefaultCurrency = Session._sInitialDefaultCurrency;
                Session._sShowNames = Session._sInitialShowNames;
                Session._sHeightMax = Session._sInitialHeightMax;
                Session._sShowStock = Session._sInitialShowStock;
                Session._sShowObjectIfNoStock = Session._sInitialShowObjectIfNoStock;
                Session._sWebSite = Session._sInitialWebSite;
                Session._sEmailContact = Session._sInitialEmailContact;
                Session._sSlogan = Session._sInitialSlogan;
                Session._sAdvertMessage = Session._sInitialAdvertMessage;
                Session._sPickUpAtStorePossible = Session._sInitialPickUpAtStorePossible;
                Session._sShippingPossible = Session._sInitialShippingPossible;
                Session._sWelcomeMessage = Session._sInitialWelcomeMessage;
                Session._sWelcomePicture = Session._sInitialWelcomePicture;
                Session._fPickUpPrice = Session._fInitialPickUpPrice;
                Session._sStoreName = Session._sInitialStoreName;
                Session._sStorePhoneNumber = Session._sInitialStorePhoneNumber;
                Session._sStoreAddress = Session._sInitialStoreAddress;
                Session._sUrlFacebook = Session._sInitialUrlFacebook;
                Session._sUrlTwitter = Session._sInitialUrlTwitter;
                Session._sUrlInstagram = Session._sInitialUrlInstagram;
                Session._sUrlPinterest = Session._sInitialUrlPinterest;
                Session._sUrlYoutube = Session._sInitialUrlYoutube;
                Session._sUrlGooglePlayStore = Session._sInitialUrlGooglePlayStore;
                Session._sUrlTiktok = Session._sInitialUrlTiktok;
                Session._sGoogleAnalyticsId = Session._sInitialGoogleAnalyticsId;
                Session._sMinPriceForFreeShipping = Session._sInitialMinPriceForFreeShipping;
                Session._nDefaultSortOrder = Session._nInitialDefaultSortOrder;
                Session._isDarkMode = Session._InitialisDarkMode;
                Session._sCardBorder = Session._sInitialCardBorder;
                Session._sBannerPicture = Session._sInitialBannerPicture;
                Session._sShowSold = Session._sInitialShowSold;
                Session._sPaypalEnvironment = Session._sInitialPaypalEnvironment;
                Session._sPaypalClientId = Session._sInitialPaypalClientId;
                Session._sPaypalReturnUrl = Session._sInitialPaypalReturnUrl;
                Session._sBraintreeEnvironment = Session._sInitialBraintreeEnvironment;
                Session._sBraintreeMerchantId = Session._sInitialBraintreeMerchantId;
                Session._sBraintreePublicKey = Session._sInitialBraintreePublicKey;
                Session._sBraintreePrivateKey = Session._sInitialBraintreePrivateKey;

                finish();
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            finish();
        }
    }

    /**
     * Ignores the request code and result arrays and asks checkSelfPermission again. From Android
     * 13 only the camera and READ_MEDIA_IMAGES must be granted; earlier versions need the camera
     * plus both storage permissions. Any missing permission closes the screen, and full success is
     * the only path that sets the permission flag to true after onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int nTakePictureResult        = checkSelfPermission(Manifest.permission.CAMERA);
        int nWriteExternalStorage   = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int nReadExternalStorage    = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
            int nReadMediaImages = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);

            if (nTakePictureResult == PackageManager.PERMISSION_GRANTED && nReadMediaImages == PackageManager.PERMISSION_GRANTED) {
                Session._areAllPermissionsDeclared = true;
            }
            else {
                finish();
            }
        }
        else {
            if (nWriteExternalStorage == PackageManager.PERMISSION_GRANTED &&
                    nReadExternalStorage == PackageManager.PERMISSION_GRANTED &&
                    nTakePictureResult == PackageManager.PERMISSION_GRANTED) {
                Session._areAllPermissionsDeclared = true;
            }
            else {
                finish();
            }
        }
    }

    /**
     * Collects every permission not yet granted. The storage permissions are checked on every
     * version, so from Android 13 they can appear in the request alongside READ_MEDIA_IMAGES. It
     * returns true only when the list is empty; otherwise it requests the list with code 1 and
     * returns false. For example, with only the camera missing it requests just CAMERA and returns
     * false.
     */
    private boolean checkManifestPermission()
    {
        List<String> listPermissionsNeeded = new ArrayList<>();
        boolean bAllPermissionsDeclared = true;

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            int nManifestPermissionRequest = 1;

            requestPermissions(listPermissionsNeeded.toArray(new String[0]), nManifestPermissionRequest);
            bAllPermissionsDeclared = false;
        }

        return bAllPermissionsDeclared;
    }

    /**
     * Registered in a field initializer, which runs during construction, before the activity
     * reaches STARTED as the activity-result API requires. The request code is set before the
     * result is checked, so even a cancelled pick records it. The chosen URI goes to PickiT, which
     * answers in PickiTonCompleteListener, and the spinner stays until an upload callback hides
     * it.
     */
    ActivityResultLauncher<Intent> uploadPictureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                nPickItRequestCode = Session.UPLOAD_PICTURE;

                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();

                    pickiT.getPath(data.getData(), Build.VERSION.SDK_INT);

                    progress_bar.setVisibility(View.VISIBLE);
                    scrollview_mall.setVisibility(View.GONE);
                }
            });

    ActivityResultLauncher<Intent> uploadBannerPictureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Same flow as the welcome-picture launcher; the code set here sends the resolved
                // path to uploadBannerPicture instead.
                nPickItRequestCode = Session.UPLOAD_BANNER_PICTURE;

                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();

                    pickiT.getPath(data.getData(), Build.VERSION.SDK_INT);

                    progress_bar.setVisibility(View.VISIBLE);
                    scrollview_mall.setVisibility(View.GONE);
                }
            });

    /**
     * Writes the returned bitmap to camera.jpg in the app folder, replacing any earlier one, and
     * uploads it as the welcome picture, so the stored welcome-picture name becomes "camera.jpg".
     * A missing extras bundle, a missing bitmap and a write error all show the same toast.
     */
    ActivityResultLauncher<Intent> cameraRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    File fCameraTempFile= new File(Session.getAppfolder());

                    fCameraTempFile = new File(fCameraTempFile, "camera.jpg");

                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        try {
                            Bitmap bitmap;

                            // From Android 13 the typed getParcelableExtra overload is used; older
                            // versions fall back to the untyped call.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                bitmap = data.getParcelableExtra("data", Bitmap.class);
                            }
                            else {
                                bitmap = data.getParcelableExtra("data");
                            }

                            if (bitmap != null) {
                                // The JPEG is written at quality 100, and the stream is flushed
                                // and closed before the upload starts so the file is complete; an
                                // IOException from opening or writing the file leads to the toast
                                // below.
                                FileOutputStream outputStream = new FileOutputStream(fCameraTempFile);

                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                outputStream.flush();
                                outputStream.close();
                                // Recycling frees the bitmap's pixel memory; the bitmap is not
                                // used again after it has been written.
                                bitmap.recycle();

                                uploadWelcomePicture(fCameraTempFile.getPath());
                            }
                            else {
                                Toast.makeText(this, getString(R.string.error_add_picture_from_camera), Toast.LENGTH_LONG).show();
                            }
                        } catch (IOException e) {
                            Toast.makeText(this, getString(R.string.error_add_picture_from_camera), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.error_add_picture_from_camera), Toast.LENGTH_LONG).show();
                    }
                }
            });

    /**
     * Shared by the full save and the border-only save. A failure shows a toast in both cases; the
     * finish flag decides whether the screen closes, and updateView redraws from Session either
     * way.
     */
    @Override
    public void onSetParamDone(boolean bSaveDone) {
        progress_bar.setVisibility(View.GONE);
        scrollview_mall.setVisibility(View.VISIBLE);

        if (!bSaveDone) {
            Toast.makeText(this, R.string.save_object_not_done, Toast.LENGTH_LONG).show();
        }

        if (bSaveParamAndFinish) {
            finish();
        }
        updateView();
    }

    /**
     * Not used; the path arrives through PickiTonCompleteListener.
     */
    @Override
    public void PickiTonUriReturned() {}

    @Override
    public void PickiTonStartListener() {
        // Start and progress updates keep the spinner visible while PickiT copies the picked file.
        progress_bar.setVisibility(View.VISIBLE);
        scrollview_mall.setVisibility(View.GONE);
    }

    @Override
    public void PickiTonProgressUpdate(int progress) {
        progress_bar.setVisibility(View.VISIBLE);
        scrollview_mall.setVisibility(View.GONE);
    }

    /**
     * The extension test looks for the substring in the lower-cased path: "a/Shop.PNG" contains
     * ".png" and is accepted, while a ".gif" file gets the error toast and the form back. A null
     * path throws NullPointerException, which the catch turns into a toast, and OutOfMemoryError is
     * caught the same way. updateView runs in every case.
     */
    @Override
        public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String reason) {
        try {
            if (path.toLowerCase().contains(".png") || path.toLowerCase().contains(".jpg") || path.toLowerCase().contains(".jpeg")) {
                // 995: banner picture, 998: welcome picture
                if (nPickItRequestCode == Session.UPLOAD_BANNER_PICTURE) {
                    uploadBannerPicture(path);
                }
                else if (nPickItRequestCode == Session.UPLOAD_PICTURE) {
                    uploadWelcomePicture(path);
                }
            }
            else {
                Toast.makeText(this, getString(R.string.error_while_upload_new_picture), Toast.LENGTH_LONG).show();
                progress_bar.setVisibility(View.GONE);
                scrollview_mall.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception | OutOfMemoryError e) {
            Toast.makeText(this, getString(R.string.error_while_upload_avatar), Toast.LENGTH_LONG).show();
            progress_bar.setVisibility(View.GONE);
            scrollview_mall.setVisibility(View.VISIBLE);
        }

        updateView();
    }

    /**
     * The picker intents here never set EXTRA_ALLOW_MULTIPLE; the method does nothing.
     */
    @Override
    public void PickiTonMultipleCompleteListener(ArrayList<String> paths, boolean wasSuccessful, String Reason) {}

    /**
     * Starts the upload to the http_upload URL with "?rep=logo" and records only the file's base
     * name, so "a/b/shop.png" is stored as "shop.png"; no rename happens here. The name is set
     * before the upload finishes, and onUploadWelcomePictureDone then loads http_logo_folder plus
     * that name.
     */
    private void uploadWelcomePicture(String sPathFile) {
        progress_bar.setVisibility(View.VISIBLE);
        scrollview_mall.setVisibility(View.GONE);

        UploadWelcomePicture.getInstance().startTask(sPathFile, getString(R.string.http_upload)+ "?rep=logo");
        UploadWelcomePicture.getInstance().setObserver(this);

        Session._sWelcomePicture = new File(sPathFile).getName();
    }

    /**
     * Same as the welcome upload but for the banner; once the name is non-empty, updateView shows
     * the banner with its rotate and remove controls.
     */
    private void uploadBannerPicture(String sPathFile) {
        progress_bar.setVisibility(View.VISIBLE);
        scrollview_mall.setVisibility(View.GONE);

        UploadBannerPicture.getInstance().startTask(sPathFile, getString(R.string.http_upload)+ "?rep=logo");
        UploadBannerPicture.getInstance().setObserver(this);

        Session._sBannerPicture = new File(sPathFile).getName();
    }

    /**
     * Shows the form again, reports a failed upload, and reloads the picture; on failure the new
     * name already stored in Session is not reverted.
     */
    @Override
    public void onUploadWelcomePictureDone(boolean bUploadDone) {
        progress_bar.setVisibility(View.GONE);
        scrollview_mall.setVisibility(View.VISIBLE);

        if (!bUploadDone) {
            Toast.makeText(this, getString(R.string.error_while_upload_new_picture), Toast.LENGTH_LONG).show();
        }
        updateView();
    }

    /**
     * Banner counterpart of onUploadWelcomePictureDone, with the same handling of failure and the
     * same reload.
     */
    @Override
    public void onUploadBannerPictureDone(boolean bUploadDone) {
        progress_bar.setVisibility(View.GONE);
        scrollview_mall.setVisibility(View.VISIBLE);

        if (!bUploadDone) {
            Toast.makeText(this, getString(R.string.error_while_upload_new_picture), Toast.LENGTH_LONG).show();
        }
        updateView();
    }

    /**
     * The result flag is not checked; the redraw fetches the picture without cache, so a
     * successful rotation shows at once.
     */
    @Override
    public void onRotatePictureDone(boolean bRotateDone) {
        progress_bar.setVisibility(View.GONE);
        scrollview_mall.setVisibility(View.VISIBLE);

        updateView();
    }

    /**
     * The banner name is cleared only when removal succeeds, which makes updateView hide the
     * banner and its controls; on failure they stay visible.
     */
    @Override
    public void onRemoveBannerFileDone(boolean bRemoveBannerFileDone) {
        progress_bar.setVisibility(View.GONE);
        scrollview_mall.setVisibility(View.VISIBLE);

        if (bRemoveBannerFileDone) {
            Session._sBannerPicture = "";
        }
        updateView();
    }
}
