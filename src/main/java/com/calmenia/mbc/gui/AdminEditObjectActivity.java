/*
 * Edits one shop object held in Session._currentObjectBoutique: updateView copies that object into
 * the form, and updateObjectBoutiqueValues copies the form back before any save, picker launch or
 * state save. Picture, file, save and removal work is handed to singleton tasks; each start
 * registers this activity as observer and hides the form behind the progress bar, and the matching
 * on...Done callback restores or redraws it. Files picked in the system picker are resolved to a
 * local path by PickiT, whose completion callback branches on nUploadType, which the launcher
 * callback sets just before getPath. Leaving compares the object with
 * Session._initialObjectBoutique to offer saving or reverting, and an object reporting itself
 * empty is removed instead.
 */
package com.calmenia.mbc.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;
import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.task.removeDownloadFile.RemoveDownloadFile;
import com.calmenia.mbc.task.removeObject.RemoveObject;
import com.calmenia.mbc.task.removePicture.RemovePicture;
import com.calmenia.mbc.task.rotatePicture.RotatePicture;
import com.calmenia.mbc.task.saveObject.SaveObject;
import com.calmenia.mbc.task.uploadFile.UploadFile;
import com.calmenia.mbc.task.uploadPicture.UploadPicture;
import com.calmenia.mbc.utils.UtilsApp;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Editor screen for the shared Session._currentObjectBoutique. The form writes into that object,
 * and Session._initialObjectBoutique holds the snapshot that is used to detect unsaved changes.
 */
public class AdminEditObjectActivity extends AppCompatActivity implements PickiTCallbacks, View.OnClickListener,
        UploadPicture.UploadPictureObservable, RemovePicture.RemovePictureObservable, SaveObject.SaveObjectObservable, RotatePicture.RotatePictureObservable, RemoveObject.RemoveObjectObservable, UploadFile.UploadFileObservable, RemoveDownloadFile.RemoveDownloadFileObservable {
    private TextView edt_name;
    private TextView tv_downloaded_filename;
    private TextView edt_description;
    private EditText edt_price;
    private EditText edt_price_promo;
    private EditText edt_weight;
    private EditText edt_stock;
    private EditText edt_price_shipping;
    private EditText edt_price_gift;
    private TextView tv_currency_shipping;
    private TextView tv_currency;
    private TextView tv_currency_promo;
    private TextView tv_status;
    private ImageView img_view_shipping_prices;
    private TextView tv_category;
    private LinearLayout linear_layout_params;
    private LinearLayout linear_layout_images;
    private TextView tv_shipping_mode;
    private ProgressBar progress_bar;
    private ScrollView scroll_object;
    private TextView tv_currency_gift;
    private LinearLayout linearlayout_gift;
    private LinearLayout linearlayout_shipping;
    private TextView tv_remove_file;
    private RadioButton rb_fixed_price;
    private RadioButton rb_calculated_price;
    private TextView tv_weight;
    private SwitchMaterial switch_promo;
    private SwitchMaterial switch_gift;

    /**
     * Set to Session.UPLOAD_PICTURE or Session.UPLOAD_FILE by the two picker callbacks just before
     * pickiT.getPath, and read in PickiTonCompleteListener to route the result. A value matching
     * neither constant makes that callback do nothing.
     */
    private int nUploadType;
    /**
     * Created in onCreate with this activity as both context and callback receiver. The picker
     * callbacks call getPath on it, and the confirm-save dialog asks it to delete its temporary
     * copy.
     */
    private PickiT pickiT;

    /**
     * Loaded once in onCreate. It feeds the shipping-mode chooser and supplies the default mode
     * when the calculated-price radio button is picked.
     */
    private ArrayList<String> shippingNames;

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * result API requires. On RESULT_OK it marks the pending upload as a picture and hands the
     * picked Uri to PickiT. The form stays hidden until renameAndUploadPicture or an error branch
     * in PickiTonCompleteListener shows it again.
     */
    ActivityResultLauncher<Intent> uploadPictureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled picker falls through, leaving the form visible and the object
                // untouched.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // There is a result
                    Intent data = result.getData();
                    nUploadType=Session.UPLOAD_PICTURE;
                    // The result comes back through PickiTonCompleteListener, which reads
                    // nUploadType, so the type must be assigned before this call.
                    pickiT.getPath(data.getData(), Build.VERSION.SDK_INT);
                    progress_bar.setVisibility(View.VISIBLE);
                    scroll_object.setVisibility(View.GONE);
                }
            });

    /**
     * Same flow as uploadPictureLauncher, but the result is tagged as a download file, so
     * PickiTonCompleteListener sends it to uploadDownloadFile instead of renameAndUploadPicture.
     */
    ActivityResultLauncher<Intent> uploadFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // There is a result
                    Intent data = result.getData();
                    nUploadType=Session.UPLOAD_FILE;
                    pickiT.getPath(data.getData(), Build.VERSION.SDK_INT);
                    progress_bar.setVisibility(View.VISIBLE);
                    scroll_object.setVisibility(View.GONE);
                }
            });

    /**
     * Handles the camera app's result. The Bitmap in the "data" extra is written as JPEG to
     * camera.jpg in the app folder and then goes through renameAndUploadPicture like a picked
     * picture. Each failure branch (no extras, no bitmap, a write error) shows the form again with
     * the same camera error toast.
     */
    ActivityResultLauncher<Intent> cameraRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    // There is a result
                    Intent data = result.getData();
                    progress_bar.setVisibility(View.VISIBLE);
                    scroll_object.setVisibility(View.GONE);
                    // Retrieve bitmap and save it
                    File cacheDir = new File(Session.getAppfolder());
                    // camera.jpg is overwritten on each capture and only serves as input to
                    // renameAndUploadPicture, which re-encodes it to the local picture file.
                    File fCameraFile = new File(cacheDir, "camera.jpg");
                    if (data.getExtras() != null) {
                        try {
                            Bitmap bmp;
                            // From API 33 (TIRAMISU) the typed getParcelableExtra overload is
                            // used; older releases use the untyped one.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                bmp = data.getParcelableExtra("data",Bitmap.class);
                            }else{
                                bmp = data.getParcelableExtra("data");
                            }
                            if (bmp != null) {
                                FileOutputStream out = new FileOutputStream(fCameraFile);
                                // Quality 100 is the highest JPEG setting; the file is decoded
                                // again in renameAndUploadPicture, so any loss here adds to that
                                // second encode.
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();
                                // The bitmap is recycled only after compress has finished and the
                                // stream is closed, since compress still reads its pixels.
                                bmp.recycle();
                                renameAndUploadPicture(fCameraFile.getPath());
                            } else {
                                progress_bar.setVisibility(View.GONE);
                                scroll_object.setVisibility(View.VISIBLE);
                                Toast.makeText(AdminEditObjectActivity.this, getString(R.string.error_add_picture_from_camera), Toast.LENGTH_LONG).show();
                            }
                        } catch (IOException e) {
                            progress_bar.setVisibility(View.GONE);
                            scroll_object.setVisibility(View.VISIBLE);
                            Toast.makeText(AdminEditObjectActivity.this, getString(R.string.error_add_picture_from_camera), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        progress_bar.setVisibility(View.GONE);
                        scroll_object.setVisibility(View.VISIBLE);
                        Toast.makeText(AdminEditObjectActivity.this, getString(R.string.error_add_picture_from_camera), Toast.LENGTH_LONG).show();
                    }
                }
            });

    //
    // Activity
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_edit_object);
        setTitle(R.string.edit_object);
        // Action bar setup is guarded by the null check and also by catching NullPointerException,
        // so a theme without an action bar still opens the editor.
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setElevation(2);
            }
        } catch (NullPointerException ignored) {
        }

        // PickiT gets this activity as its callback receiver, so the PickiTon... methods below
        // receive its start, progress and completion events.
        pickiT = new PickiT(AdminEditObjectActivity.this, AdminEditObjectActivity.this, AdminEditObjectActivity.this);

        edt_name = findViewById(R.id.edt_name);
        edt_description = findViewById(R.id.edt_description);
        tv_status = findViewById(R.id.tv_status);
        edt_stock = findViewById(R.id.edt_stock);
        edt_price = findViewById(R.id.edt_price);
        edt_price_shipping = findViewById(R.id.edt_price_shipping);
        tv_currency = findViewById(R.id.tv_currency);
        tv_currency_promo = findViewById(R.id.tv_currency_promo);
        tv_currency_gift = findViewById(R.id.tv_currency_gift);
        tv_currency_shipping = findViewById(R.id.tv_currency_shipping);
        TextView tv_add_picture = findViewById(R.id.tv_add_picture);
        TextView tv_add_from_camera = findViewById(R.id.tv_add_from_camera);
        switch_promo = findViewById(R.id.switch_promo);
        switch_gift = findViewById(R.id.switch_gift);
        edt_price_promo = findViewById(R.id.edt_price_promo);
        edt_price_gift = findViewById(R.id.edt_price_gift);
        linear_layout_params = findViewById(R.id.linear_layout_params);
        linear_layout_images = findViewById(R.id.linear_layout_images);
        scroll_object = findViewById(R.id.scroll_object);
        progress_bar = findViewById(R.id.progress_bar);
        tv_category = findViewById(R.id.tv_category);
        rb_fixed_price = findViewById(R.id.rb_fixed_price);
        rb_calculated_price = findViewById(R.id.rb_calculated_price);
        edt_weight = findViewById(R.id.edt_weight);
        tv_shipping_mode = findViewById(R.id.tv_shipping_mode);
        tv_weight = findViewById(R.id.tv_weight);
        img_view_shipping_prices = findViewById(R.id.img_view_shipping_prices);
        linearlayout_shipping = findViewById(R.id.linearlayout_shipping);
        linearlayout_gift = findViewById(R.id.linearlayout_gift);
        TextView tv_download_file = findViewById(R.id.tv_download_file);
        tv_remove_file = findViewById(R.id.tv_remove_file);
        tv_downloaded_filename = findViewById(R.id.tv_downloaded_filename);

        // Selecting all text on focus lets a tap replace a stored value directly instead of
        // appending to it.
        edt_stock.setSelectAllOnFocus(true);
        edt_price.setSelectAllOnFocus(true);
        edt_price_shipping.setSelectAllOnFocus(true);
        edt_price_promo.setSelectAllOnFocus(true);
        edt_price_gift.setSelectAllOnFocus(true);
        edt_name.setSelectAllOnFocus(true);
        edt_description.setSelectAllOnFocus(true);
        edt_weight.setSelectAllOnFocus(true);

        // All these views share the one onClick dispatcher, which branches on view id; rows added
        // later by addPicture and addView register the same way.
        tv_status.setOnClickListener(this);
        tv_add_picture.setOnClickListener(this);
        tv_add_from_camera.setOnClickListener(this);
        switch_promo.setOnClickListener(this);
        switch_gift.setOnClickListener(this);
        tv_category.setOnClickListener(this);
        tv_shipping_mode.setOnClickListener(this);
        rb_fixed_price.setOnClickListener(this);
        rb_calculated_price.setOnClickListener(this);
        img_view_shipping_prices.setOnClickListener(this);
        tv_download_file.setOnClickListener(this);
        tv_remove_file.setOnClickListener(this);

        LinearLayout linear_layout_object = findViewById(R.id.linearlayout_object);
        // Clearing focus on the root layout keeps the first edit field from starting out focused.
        linear_layout_object.clearFocus();

        // Read before updateView runs, although only the shipping radio button and the
        // shipping-mode chooser use it.
        shippingNames = Session.getShippingNames();

        // First render of the object; onResume calls updateView again, so on a fresh start the
        // form is built twice.
        updateView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The form is copied into the shared object when the system saves state, and nothing is
        // written to outState. A recreated activity rebuilds its form from Session in onCreate
        // through updateView.
        updateObjectBoutiqueValues();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up takes the same save or discard path as Back, and returning true stops the default up
        // handling from closing the screen first.
        checkAndAskToSaveObjectBoutique();
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; checkAndAskToSaveObjectBoutique alone decides whether
        // and when the activity finishes.
        checkAndAskToSaveObjectBoutique();
    }

    @Override
    public void onResume() {
        // Redrawing on every resume lets updateView re-attach this activity as observer of a task
        // still running from before the pause.
        updateView();
        super.onResume();
    }

    //
    // Private
    //

    private void removeCurrentObjectBoutique() {
        // Prefix, id and "-" form the same stem that renameAndUploadPicture uses for this object's
        // picture names; for example, with id 42 the stem is prefix + "42-", shared by prefix +
        // "42-1.jpg" and prefix + "42-2.jpg". It is passed to RemoveObject together with the id.
        String sFileName = getString(R.string.prefix_photo) + Session._currentObjectBoutique.id + "-";
        RemoveObject.getInstance().startTask(Session._currentObjectBoutique.id, sFileName);
        // onRemoveObjectDone finishes the activity on success and shows the form again on failure.
        RemoveObject.getInstance().setObserver(this);
        progress_bar.setVisibility(View.VISIBLE);
        scroll_object.setVisibility(View.GONE);
    }

    /**
     * Called on Back and Up. It first syncs the form into the shared object. An object reporting
     * itself empty is then removed through removeCurrentObjectBoutique, an object that differs
     * from the snapshot gets a yes/no dialog, and an unchanged object simply finishes.
     */
    private void checkAndAskToSaveObjectBoutique() {
        updateObjectBoutiqueValues();
        if (Session._currentObjectBoutique.isEmpty()) {
            removeCurrentObjectBoutique();
        } else if (!Session._initialObjectBoutique.equals(Session._currentObjectBoutique)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AdminEditObjectActivity.this);
            builder.setMessage(R.string.confirm_save_param);
            builder.setPositiveButton(R.string.dialog_yes, (dialogInterface, i) -> {
                // Yes saves without calling finish here; onSaveObjectDone closes the activity once
                // the save reports back.
                saveObject();
                pickiT.deleteTemporaryFile(Session._context);
            });
            // No copies the snapshot back into the shared object field by field, because the
            // shared object outlives this activity and would otherwise keep the discarded edits.
            builder.setNegativeButton(R.string.dialog_no, (dialogInterface, i) -> {
                // restore current object
                dialogInterface.dismiss();
                // restore Session._currentObjectBoutique
                Session._currentObjectBoutique.id = Session._initialObjectBoutique.id.trim();
                // String fields are trimmed on the way back, as updateObjectBoutiqueValues also
                // trims; sDownloadLink and the two numbers are copied as they are.
                Session._currentObjectBoutique.sName = Session._initialObjectBoutique.sName.trim();
                Session._currentObjectBoutique.sDescription = Session._initialObjectBoutique.sDescription.trim();
                Session._currentObjectBoutique.sStatus = Session._initialObjectBoutique.sStatus.trim();
                Session._currentObjectBoutique.sImages = Session._initialObjectBoutique.sImages.trim();
                Session._currentObjectBoutique.nStock = Session._initialObjectBoutique.nStock;
                Session._currentObjectBoutique.sDownloadLink = Session._initialObjectBoutique.sDownloadLink;
                Session._currentObjectBoutique.sCategories = Session._initialObjectBoutique.sCategories.trim();
                Session._currentObjectBoutique.sPromo = Session._initialObjectBoutique.sPromo.trim();
                Session._currentObjectBoutique.sPrice = Session._initialObjectBoutique.sPrice.trim();
                Session._currentObjectBoutique.sPriceShipping = Session._initialObjectBoutique.sPriceShipping.trim();
                Session._currentObjectBoutique.sPricePromo = Session._initialObjectBoutique.sPricePromo.trim();
                Session._currentObjectBoutique.nWeight = Session._initialObjectBoutique.nWeight;
                Session._currentObjectBoutique.sShippingMode = Session._initialObjectBoutique.sShippingMode.trim();
                Session._currentObjectBoutique.sGift = Session._initialObjectBoutique.sGift.trim();
                Session._currentObjectBoutique.sPriceGift = Session._initialObjectBoutique.sPriceGift.trim();
                // recopy param
                Session._currentObjectBoutique.sParam = new ArrayList<>();
                Session._currentObjectBoutique.sParam.addAll(Session._initialObjectBoutique.sParam);
                finish();
            });
            builder.create().show();
        } else {
            finish();
        }
    }

    /**
     * Rebuilds the whole form from Session._currentObjectBoutique. If one of the four tasks
     * checked first is still in progress, it only re-attaches this activity as observer and keeps
     * the progress bar up, so a recreated activity still receives the done callback. The fields
     * are filled only when none of those four is running.
     */
    private void updateView() {
        if (UploadPicture.getInstance().isInProgress()) {
            UploadPicture.getInstance().setObserver(this);
            progress_bar.setVisibility(View.VISIBLE);
            scroll_object.setVisibility(View.GONE);
            return;
        }
        if (RemovePicture.getInstance().isInProgress()) {
            RemovePicture.getInstance().setObserver(this);
            progress_bar.setVisibility(View.VISIBLE);
            scroll_object.setVisibility(View.GONE);
            return;
        }
        if (UploadFile.getInstance().isInProgress()) {
            UploadFile.getInstance().setObserver(this);
            progress_bar.setVisibility(View.VISIBLE);
            scroll_object.setVisibility(View.GONE);
            return;
        }
        if (RemoveDownloadFile.getInstance().isInProgress()) {
            RemoveDownloadFile.getInstance().setObserver(this);
            progress_bar.setVisibility(View.VISIBLE);
            scroll_object.setVisibility(View.GONE);
            return;
        }
        progress_bar.setVisibility(View.GONE);
        scroll_object.setVisibility(View.VISIBLE);
        // Stored status codes map to localized labels, and any unknown code, including an empty
        // one, is shown as the edit label. The next updateObjectBoutiqueValues therefore turns an
        // unknown code into "EDIT".
        switch (Session._currentObjectBoutique.sStatus) {
            case "PUBLISH":
                tv_status.setText(getString(R.string.status_publish));
                setDrawableStatus(R.mipmap.ic_boutique);
                break;
            case "PUBLISH NEW":
                tv_status.setText(getString(R.string.status_publish_new));
                setDrawableStatus(R.mipmap.ic_boutique);
                break;
            case "EDIT":
                tv_status.setText(getString(R.string.status_edit));
                setDrawableStatus(R.mipmap.ic_edit);
                break;
            case "ON COMMAND":
                tv_status.setText(getString(R.string.status_on_command));
                setDrawableStatus(R.mipmap.ic_on_command);
                break;
            case "ARCHIVE":
                tv_status.setText(getString(R.string.status_archive));
                setDrawableStatus(R.mipmap.ic_archive);
                break;
            default:
                tv_status.setText(getString(R.string.status_edit));
                setDrawableStatus(R.mipmap.ic_edit);
                break;
        }
        edt_name.setText(Session._currentObjectBoutique.sName);
        edt_description.setText(Session._currentObjectBoutique.sDescription);
        tv_category.setText(Session._currentObjectBoutique.sCategories);
        // Stock is always shown, so zero appears as "0", unlike weight further down, which is left
        // blank.
        edt_stock.setText(String.format(Locale.getDefault(), "%d", Session._currentObjectBoutique.nStock));
        edt_price.setText(Session._currentObjectBoutique.sPrice);
        // A non-empty download link marks a downloadable product: the name after the last "/" is
        // shown with a remove button, and the shipping and gift sections are hidden. For example,
        // ".../files/manual.zip" shows "manual.zip", and a link with no "/" gives lastIndexOf -1,
        // so the whole link is shown.
        if(!Session._currentObjectBoutique.sDownloadLink.isEmpty()){
            // download file
            tv_downloaded_filename.setVisibility(View.VISIBLE);
            tv_remove_file.setVisibility(View.VISIBLE);
            int nPos = Session._currentObjectBoutique.sDownloadLink.lastIndexOf("/");
            tv_downloaded_filename.setText(Session._currentObjectBoutique.sDownloadLink.substring(nPos + 1));
            linearlayout_shipping.setVisibility(View.GONE);
            linearlayout_gift.setVisibility(View.GONE);
        }else{
            tv_downloaded_filename.setVisibility(View.GONE);
            tv_remove_file.setVisibility(View.GONE);
            linearlayout_shipping.setVisibility(View.VISIBLE);
            linearlayout_gift.setVisibility(View.VISIBLE);
        }
        tv_currency.setText(Session._sDefaultCurrency);
        tv_currency_promo.setText(Session._sDefaultCurrency);
        tv_currency_gift.setText(Session._sDefaultCurrency);
        tv_currency_shipping.setText(Session._sDefaultCurrency);
        // The promo and gift price fields are shown only when their flag is exactly "Y". INVISIBLE
        // instead of GONE keeps their space in the row, so the layout does not shift when a switch
        // is toggled.
        if (Session._currentObjectBoutique.sPromo.equals("Y")) {
            switch_promo.setChecked(true);
            edt_price_promo.setVisibility(View.VISIBLE);
            tv_currency_promo.setVisibility(View.VISIBLE);
        } else {
            switch_promo.setChecked(false);
            edt_price_promo.setVisibility(View.INVISIBLE);
            tv_currency_promo.setVisibility(View.INVISIBLE);
        }
        if (Session._currentObjectBoutique.sGift.equals("Y")) {
            switch_gift.setChecked(true);
            edt_price_gift.setVisibility(View.VISIBLE);
            tv_currency_gift.setVisibility(View.VISIBLE);
        } else {
            switch_gift.setChecked(false);
            edt_price_gift.setVisibility(View.INVISIBLE);
            tv_currency_gift.setVisibility(View.INVISIBLE);
        }
        // Prices are filled even while their switch is off, so switching on reveals the last
        // stored value.
        edt_price_promo.setText(Session._currentObjectBoutique.sPricePromo);
        edt_price_gift.setText(Session._currentObjectBoutique.sPriceGift);
        edt_price_shipping.setText(Session._currentObjectBoutique.sPriceShipping);
        int nWeight = Session._currentObjectBoutique.nWeight;
        // A weight of 0 shows an empty field, and updateObjectBoutiqueValues turns an empty field
        // back into 0 through its NumberFormatException branch.
        if(nWeight==0){
            edt_weight.setText("");
        }else {
            edt_weight.setText(String.format(Locale.getDefault(), "%d", nWeight));
        }
        tv_shipping_mode.setText(Session._currentObjectBoutique.sShippingMode);
        // An empty shipping mode means a fixed shipping price; any non-empty mode means a
        // calculated price driven by weight and mode. The radio-button branches in onClick apply
        // the same two visibility sets.
        if(Session._currentObjectBoutique.sShippingMode.isEmpty()){
            rb_fixed_price.setChecked(true);
            edt_price_shipping.setVisibility(View.VISIBLE);
            tv_currency_shipping.setVisibility(View.VISIBLE);
            edt_weight.setVisibility(View.GONE);
            tv_weight.setVisibility(View.GONE);
            tv_shipping_mode.setVisibility(View.GONE);
            img_view_shipping_prices.setVisibility(View.GONE);
        }else{
            rb_calculated_price.setChecked(true);
            edt_price_shipping.setVisibility(View.GONE);
            tv_currency_shipping.setVisibility(View.GONE);
            edt_weight.setVisibility(View.VISIBLE);
            tv_weight.setVisibility(View.VISIBLE);
            tv_shipping_mode.setVisibility(View.VISIBLE);
            img_view_shipping_prices.setVisibility(View.VISIBLE);
        }

        // Images
        linear_layout_images.removeAllViews();
        // sImages is a ";"-separated list of file names, each appended to http_object_folder to
        // form its URL. For example, "p1.jpg;p2.jpg;" yields two rows, since split drops the
        // trailing empty piece.
        if (Session._currentObjectBoutique.sImages.length() > 0) {
            String[] arr = Session._currentObjectBoutique.sImages.split(";");
            int len = arr.length;
            for (int i = 0; i < len; i++) {
                String sPictureURL = getString(R.string.http_object_folder) + arr[i];
                addPicture(sPictureURL, arr[i], linear_layout_images);
            }
        }

        // Params
        linear_layout_params.removeAllViews();
        // Only the first 20 entries of Session._paramBoutique are read, and slots with an empty
        // name get no row. i runs from 1 to 20 and i - 1 is the slot, so slots 0 to 19 are
        // covered, the same range updateObjectBoutiqueValues walks.
        for (int i = 1; i < 21; i++) {
            if (!Session._paramBoutique.get(i - 1).sName.isEmpty())
                addView(i - 1, linear_layout_params);
        }
    }

    /**
     * Copies the form back into the shared object; every exit, save, picker launch and state save
     * calls it first. Text is trimmed and decimal commas in prices become dots, so " 12,50 " is
     * stored as "12.50". sPromo and sGift are not read here; onClick sets them when the switches
     * change.
     */
    private void updateObjectBoutiqueValues() {
        // The status code is recovered by comparing the label text with the five status strings;
        // if none matches, sStatus keeps its previous value.
        if (tv_status.getText().toString().equals(getString(R.string.status_publish))) {
            Session._currentObjectBoutique.sStatus = "PUBLISH";
        } else if (tv_status.getText().toString().equals(getString(R.string.status_publish_new))) {
            Session._currentObjectBoutique.sStatus = "PUBLISH NEW";
        } else if (tv_status.getText().toString().equals(getString(R.string.status_edit))) {
            Session._currentObjectBoutique.sStatus = "EDIT";
        } else if (tv_status.getText().toString().equals(getString(R.string.status_on_command))) {
            Session._currentObjectBoutique.sStatus = "ON COMMAND";
        } else if (tv_status.getText().toString().equals(getString(R.string.status_archive))) {
            Session._currentObjectBoutique.sStatus = "ARCHIVE";
        }
        Session._currentObjectBoutique.sName = edt_name.getText().toString().trim();
        Session._currentObjectBoutique.sDescription = edt_description.getText().toString().trim();
        Session._currentObjectBoutique.sCategories = tv_category.getText().toString().trim();
        try {
            // A blank or non-numeric stock becomes 0 instead of failing; weight is handled the
            // same way below.
            Session._currentObjectBoutique.nStock = Integer.parseInt(edt_stock.getText().toString().trim());
        } catch (NumberFormatException nex) {
            Session._currentObjectBoutique.nStock = 0;
        }
        Session._currentObjectBoutique.sPrice = edt_price.getText().toString().trim().replace(",", ".");
        try {
            Session._currentObjectBoutique.nWeight = Integer.parseInt(edt_weight.getText().toString().trim());
        } catch (NumberFormatException nex) {
            Session._currentObjectBoutique.nWeight = 0;
        }
        Session._currentObjectBoutique.sShippingMode = tv_shipping_mode.getText().toString().trim();
        // Only one shipping input applies. With a shipping mode, the fixed price is cleared;
        // without one, the weight is forced to 0 and the fixed price is read from its field.
        if(!Session._currentObjectBoutique.sShippingMode.isEmpty()) {
            Session._currentObjectBoutique.sPriceShipping="";
        }else{
            Session._currentObjectBoutique.nWeight = 0;
            Session._currentObjectBoutique.sPriceShipping = edt_price_shipping.getText().toString().trim().replace(",", ".");
        }
        Session._currentObjectBoutique.sPricePromo = edt_price_promo.getText().toString().trim().replace(",", ".");
        Session._currentObjectBoutique.sPriceGift = edt_price_gift.getText().toString().trim().replace(",", ".");
        // Runs only after every price string above has been replaced with the form's values.
        Session._currentObjectBoutique.updatePriceCurrency();
        int nChildIndex = 0;
        // nChildIndex counts only named slots. For example, if slots 0 and 3 are named, child 0 maps
        // to slot 0 and child 1 maps to slot 3. This must match the loop in updateView.
        for (int i = 0; i < 20; i++) {
            if (!Session._paramBoutique.get(i).sName.isEmpty()) {
                LinearLayout v = (LinearLayout) linear_layout_params.getChildAt(nChildIndex);
                // A LIST slot stores only "Y" or "N" from its switch, and other types store the
                // trimmed text of the value field. set replaces the entry in place, so sParam must
                // already hold an entry at every named slot index.
                if (Session._paramBoutique.get(i).sType.equals("LIST")) {
                    SwitchMaterial sw = v.findViewById(R.id.switch_list);
                    if (sw.isChecked()) {
                        Session._currentObjectBoutique.sParam.set(i, "Y");
                    } else {
                        Session._currentObjectBoutique.sParam.set(i, "N");
                    }
                } else {
                    TextView edt_param_value = v.findViewById(R.id.edt_param_value);
                    Session._currentObjectBoutique.sParam.set(i, edt_param_value.getText().toString().trim());
                }
                nChildIndex++;
            }
        }
    }

    /**
     * Starts the save with the form's current values. An empty name is replaced by the no_name
     * string before saving. onSaveObjectDone finishes the activity whatever the result.
     */
    private void saveObject() {
        updateObjectBoutiqueValues();
        if (Session._currentObjectBoutique.sName.isEmpty()) Session._currentObjectBoutique.sName = getString(R.string.no_name);
        SaveObject.getInstance().startTask(Session._currentObjectBoutique);
        // As with every task here, the observer is attached right after startTask, and the form is
        // hidden until the done callback.
        SaveObject.getInstance().setObserver(this);
        progress_bar.setVisibility(View.VISIBLE);
        scroll_object.setVisibility(View.GONE);
    }

    //
    // View.OnClickListener
    //

    @Override
    public void onClick(View v) {
        // Single dispatcher for the fixed form controls and for the per-row views built in
        // addPicture and addView; those rows carry their data in a String[] tag.
        if (v.getId() == R.id.tv_status) {
            selectStatus();
        } else if (v.getId() == R.id.img_view_shipping_prices) {
            startActivity(new Intent(getApplicationContext(), ShippingPriceActivity.class));
        } else if (v.getId() == R.id.rb_fixed_price) {
            edt_price_shipping.setVisibility(View.VISIBLE);
            tv_currency_shipping.setVisibility(View.VISIBLE);
            edt_weight.setVisibility(View.GONE);
            tv_weight.setVisibility(View.GONE);
            tv_shipping_mode.setVisibility(View.GONE);
            img_view_shipping_prices.setVisibility(View.GONE);
            // Clearing the mode text is what makes updateObjectBoutiqueValues treat the object as
            // fixed-price shipping.
            tv_shipping_mode.setText("");
        } else if (v.getId() == R.id.rb_calculated_price) {
            edt_price_shipping.setVisibility(View.GONE);
            tv_currency_shipping.setVisibility(View.GONE);
            edt_weight.setVisibility(View.VISIBLE);
            tv_weight.setVisibility(View.VISIBLE);
            tv_shipping_mode.setVisibility(View.VISIBLE);
            img_view_shipping_prices.setVisibility(View.VISIBLE);
            // Switching to a calculated price preselects the first shipping name. This assumes
            // shippingNames holds at least one entry.
            tv_shipping_mode.setText(shippingNames.get(0));
        } else if (v.getId() == R.id.tv_category) {
            selectCategory();
        } else if (v.getId() == R.id.tv_shipping_mode) {
            selectShippingMode();
        } else if (v.getId() == R.id.switch_promo) {
            // updateObjectBoutiqueValues does not read the switches, so this branch is the only
            // place sPromo changes. That is why the flag is written to the shared object
            // immediately.
            if (switch_promo.isChecked()) {
                Session._currentObjectBoutique.sPromo = "Y";
                edt_price_promo.setVisibility(View.VISIBLE);
                tv_currency_promo.setVisibility(View.VISIBLE);
                edt_price_promo.setFocusableInTouchMode(true);
                edt_price_promo.requestFocus();
                // Turning the promo on focuses its price field and forces the keyboard up; turning
                // it off hides the keyboard for that field.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getSystemService(INPUT_METHOD_SERVICE));
                imm.showSoftInput(edt_price_promo, 0);
            } else {
                Session._currentObjectBoutique.sPromo = "N";
                edt_price_promo.setVisibility(View.INVISIBLE);
                tv_currency_promo.setVisibility(View.INVISIBLE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getSystemService(INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(edt_price_promo.getWindowToken(), 0);
            }
        } else if (v.getId() == R.id.switch_gift) {
            if (switch_gift.isChecked()) {
                // Same handling as the promo switch: the flag goes straight into the shared object
                // and the keyboard follows the switch state.
                Session._currentObjectBoutique.sGift = "Y";
                edt_price_gift.setVisibility(View.VISIBLE);
                tv_currency_gift.setVisibility(View.VISIBLE);
                edt_price_gift.setFocusableInTouchMode(true);
                edt_price_gift.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getSystemService(INPUT_METHOD_SERVICE));
                imm.showSoftInput(edt_price_gift, 0);
            } else {
                Session._currentObjectBoutique.sGift = "N";
                edt_price_gift.setVisibility(View.INVISIBLE);
                tv_currency_gift.setVisibility(View.INVISIBLE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getSystemService(INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(edt_price_gift.getWindowToken(), 0);
            }
        } else if (v.getId() == R.id.switch_list) {
            // The tag holds the parameter slot index as text, set in addView. The label next to
            // the switch is found through their shared parent, so it updates in step with the
            // stored "Y" or "N".
            String[] arr = (String[]) v.getTag();
            int nIndex = Integer.parseInt(arr[0]);
            SwitchMaterial sw = (SwitchMaterial) v;
            ViewGroup vg = (ViewGroup) sw.getParent();
            TextView tv = vg.findViewById(R.id.tv_switch_list);
            if (sw.isChecked()) {
                Session._currentObjectBoutique.sParam.set(nIndex, "Y");
                tv.setText(getString(R.string.list_show));
            } else {
                Session._currentObjectBoutique.sParam.set(nIndex, "N");
                tv.setText(getString(R.string.list_hide));
            }
        } else if (v.getId() == R.id.tv_add_picture) {
            // The form is synced before any picker opens, because the upload callbacks end in
            // updateView, which refills every field from the shared object.
            updateObjectBoutiqueValues();
            String[] mimeTypes = {"image/jpeg", "image/png"};
            Intent imageIntent = new Intent();
            imageIntent.setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            imageIntent.setAction(Intent.ACTION_GET_CONTENT);
            imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            uploadPictureLauncher.launch(imageIntent);
        } else if (v.getId() == R.id.tv_download_file) {
            updateObjectBoutiqueValues();
            String[] mimeTypes = {"*/*"};
            Intent fileIntent = new Intent();
            // Any type may be picked here; PickiTonCompleteListener then accepts only the listed
            // extensions for a download file.
            fileIntent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            fileIntent.setAction(Intent.ACTION_GET_CONTENT);
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            uploadFileLauncher.launch(fileIntent);
        } else if (v.getId() == R.id.tv_add_from_camera) {
            updateObjectBoutiqueValues();
            // No EXTRA_OUTPUT is given, so the camera app returns only a small Bitmap in the
            // "data" extra, which cameraRequestLauncher reads.
            Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
            cameraRequestLauncher.launch(intentCamera);
        } else if (v.getId() == R.id.tv_remove_file) {
            RemoveDownloadFile.getInstance().startTask(Session._currentObjectBoutique.sDownloadLink);
            RemoveDownloadFile.getInstance().setObserver(this);
            // If the task reports itself in progress, updateView shows the progress bar and
            // re-attaches the observer instead of filling the form.
            updateView();
        } else if (v.getId() == R.id.img_picture_remove) {
            String[] arr = (String[]) v.getTag();
            // The name is dropped from sImages before the remove task starts, so the redrawn list
            // no longer shows it. For example, removing "p2.jpg" from "p1.jpg;p2.jpg;" leaves
            // "p1.jpg;".
            Session._currentObjectBoutique.sImages = Session._currentObjectBoutique.sImages.replace(arr[0] + ";", "");
            String sPictureName = arr[0].replace(";", "");
            RemovePicture.getInstance().startTask(sPictureName);
            RemovePicture.getInstance().setObserver(this);
            updateView();
        } else if (v.getId() == R.id.img_picture_rotate) {
            String[] arr = (String[]) v.getTag();
            String sPictureName = arr[0].replace(";", "");
            // -90 and 90 are the angles passed for the two rotate buttons. onRotatePictureDone
            // redraws the list, and addPicture loads without cache, so the rotated file is fetched
            // again.
            RotatePicture.getInstance().startTask(sPictureName, -90);
            RotatePicture.getInstance().setObserver(this);
        } else if (v.getId() == R.id.img_picture_rotate2) {
            String[] arr = (String[]) v.getTag();
            String sPictureName = arr[0].replace(";", "");
            RotatePicture.getInstance().startTask(sPictureName, 90);
            RotatePicture.getInstance().setObserver(this);
        }
    }

    //
    // OptionsItemSelected
    //

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The save action mirrors the exit path: an object reporting itself empty is removed, and
        // anything else is saved. Other items, including Up, fall through to super.
        if (item.getItemId() == R.id.menu_save) {
            updateObjectBoutiqueValues();
            if (Session._currentObjectBoutique.isEmpty()) {
                String sFileName = getString(R.string.prefix_photo) + Session._currentObjectBoutique.id + "-";
                RemoveObject.getInstance().startTask(Session._currentObjectBoutique.id, sFileName);
                RemoveObject.getInstance().setObserver(this);
                progress_bar.setVisibility(View.VISIBLE);
                scroll_object.setVisibility(View.GONE);
            } else {
                saveObject();
                // The snapshot is replaced by a new object built from the current one right after
                // the save starts, so the object now counts as unchanged.
                Session._initialObjectBoutique = new ObjectBoutique(Session._currentObjectBoutique);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void setDrawableStatus(int nDrawable) {
        // setCompoundDrawables draws nothing without bounds, so they are set from the drawable's
        // intrinsic size before it is placed left of the status label. A missing drawable leaves
        // the previous icon in place.
        Drawable img = ResourcesCompat.getDrawable(getResources(), nDrawable, getTheme());
        if (img != null) {
            int height = img.getIntrinsicHeight();
            int width = img.getIntrinsicWidth();
            img.setBounds(0, 0, width, height);
            tv_status.setCompoundDrawables(img, null, null, null);
        }
    }

    /**
     * Builds a dialog listing each non-empty shipping name as a tappable row. Picking one writes
     * it into tv_shipping_mode, which updateObjectBoutiqueValues reads later. The dialog is
     * created before the rows so their click handlers can dismiss it.
     */
    private void selectShippingMode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AdminEditObjectActivity.this);
        builder.setIcon(R.mipmap.ic_logo);
        builder.setTitle(R.string.shipping_mode);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_shipping_mode, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        LinearLayout linear_layout = dialogView.findViewById(R.id.linear_layout_list);
        if (shippingNames.size() > 0) {
            for (String shippingName : shippingNames) {
                if (!shippingName.isEmpty()) {
                    View viewList = inflater.inflate(R.layout.view_list_shipping_mode, linear_layout, false);
                    linear_layout.addView(viewList);
                    TextView tv = viewList.findViewById(R.id.tv_title);
                    tv.setText(shippingName);
                    tv.setOnClickListener(v -> {
                        TextView txt = (TextView) v;
                        tv_shipping_mode.setText(txt.getText().toString());
                        dialog.dismiss();
                    });
                }
            }
        }
        dialog.show();
    }

    /**
     * Category dialog. Its text field starts with the current categories, and its confirm icon
     * copies the typed text into tv_category. Tapping a listed category replaces the selection
     * with that one. The icon beside a category appends it to the text field with ";" as
     * separator, so "Toys" plus "Books" gives "Toys;Books".
     */
    private void selectCategory() {
        ArrayList<String> listCategories = ObjectBoutique.getListCategory();
        AlertDialog.Builder builder = new AlertDialog.Builder(AdminEditObjectActivity.this);
        builder.setIcon(R.mipmap.ic_logo);
        builder.setTitle(R.string.app_name);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_list_category, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        LinearLayout linear_layout = dialogView.findViewById(R.id.linear_layout_list);
        EditText edt_new_category = dialogView.findViewById(R.id.edt_new_category);
        edt_new_category.setText(tv_category.getText().toString());
        ImageView img_new_category = dialogView.findViewById(R.id.img_new_category);
        img_new_category.setOnClickListener(v -> {
            tv_category.setText(edt_new_category.getText().toString());
            dialog.dismiss();
        });
        img_new_category.requestFocus();
        if (listCategories.size() > 0) {
            for (String listCategory : listCategories) {
                if (!listCategory.isEmpty()) {
                    View viewList = inflater.inflate(R.layout.view_list_categories, linear_layout, false);
                    linear_layout.addView(viewList);
                    TextView tv = viewList.findViewById(R.id.tv_title);
                    ImageView img_add_categorie = viewList.findViewById(R.id.img_add_categorie);
                    img_add_categorie.setTag(new String[]{listCategory});
                    tv.setText(listCategory);
                    tv.setOnClickListener(v -> {
                        TextView txt = (TextView) v;
                        tv_category.setText(txt.getText().toString());
                        dialog.dismiss();
                    });
                    img_add_categorie.setOnClickListener(v -> {
                        ImageView img = (ImageView) v;
                        String sCategory = edt_new_category.getText().toString();
                        if(!sCategory.isEmpty() && !sCategory.endsWith(";")) sCategory += ";";
                        String[] arr = (String[]) img.getTag();
                        // A plain substring test against the whole text: the category is not
                        // appended if its text already occurs anywhere in the field.
                        if (!sCategory.contains(arr[0])) {
                            edt_new_category.setText(sCategory + arr[0]);
                        }
                    });
                }
            }
        }
        dialog.show();
    }

    /**
     * Five fixed rows map to the five status codes. Each row sets the code, label and icon
     * together, so the label always matches a string that updateObjectBoutiqueValues can map back.
     */
    private void selectStatus() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AdminEditObjectActivity.this);
        builder.setIcon(R.mipmap.ic_logo);
        builder.setTitle(R.string.app_name);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_status
                , null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialogView.findViewById(R.id.tv_status_1).setOnClickListener(v -> {
            Session._currentObjectBoutique.sStatus = "PUBLISH";
            tv_status.setText(getString(R.string.status_publish));
            setDrawableStatus(R.mipmap.ic_boutique);
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.tv_status_2).setOnClickListener(v -> {
            Session._currentObjectBoutique.sStatus = "PUBLISH NEW";
            tv_status.setText(getString(R.string.status_publish_new));
            setDrawableStatus(R.mipmap.ic_boutique);
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.tv_status_3).setOnClickListener(v -> {
            Session._currentObjectBoutique.sStatus = "EDIT";
            tv_status.setText(getString(R.string.status_edit));
            setDrawableStatus(R.mipmap.ic_edit);
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.tv_status_4).setOnClickListener(v -> {
            Session._currentObjectBoutique.sStatus = "ON COMMAND";
            tv_status.setText(getString(R.string.status_on_command));
            setDrawableStatus(R.mipmap.ic_on_command);
            dialog.dismiss();
        });
        dialogView.findViewById(R.id.tv_status_5).setOnClickListener(v -> {
            Session._currentObjectBoutique.sStatus = "ARCHIVE";
            tv_status.setText(getString(R.string.status_archive));
            setDrawableStatus(R.mipmap.ic_archive);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Adds one picture row, with its image loaded from sURLImage and three action buttons. Each
     * button's tag holds the bare file name, so onClick knows which picture to remove or rotate.
     */
    private void addPicture(String sURLImage, String sImageName, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View viewImage = inflater.inflate(R.layout.view_object_picture, root, false);
        root.addView(viewImage);
        ImageView img_picture = viewImage.findViewById(R.id.img_picture);
        ImageView img_remove_picture = viewImage.findViewById(R.id.img_picture_remove);
        ImageView img_rotate_picture = viewImage.findViewById(R.id.img_picture_rotate);
        ImageView img_rotate_picture2 = viewImage.findViewById(R.id.img_picture_rotate2);
        // Update Picture size
        img_picture.getLayoutParams().height = UtilsApp.convertDpToPx(AdminEditObjectActivity.this, 120);
        // Update Picture
        Picasso.get()
                .load(sURLImage)
                .placeholder(R.drawable.ic_no_picture)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .error(R.drawable.ic_no_picture)
                .into(img_picture);
        // Update border
        UtilsApp.updateBorder(img_picture);
        // Delete Picture button and Rotate button
        img_remove_picture.setTag(new String[]{sImageName});
        img_remove_picture.setOnClickListener(this);
        img_rotate_picture.setTag(new String[]{sImageName});
        img_rotate_picture.setOnClickListener(this);
        img_rotate_picture2.setTag(new String[]{sImageName});
        img_rotate_picture2.setOnClickListener(this);
    }

    /**
     * Adds the edit row for parameter slot index. A LIST type shows a switch with its allowed
     * values, and the unit, in the title. Other types show a value field whose input type follows
     * INT, DOUBLE or STRING, and any other type keeps the layout's default input type.
     */
    private void addView(int index, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View newView = inflater.inflate(R.layout.view_edit_object, root, false);
        root.addView(newView);
        TextView tv_title_param = newView.findViewById(R.id.tv_title_param);
        EditText edt_param_value = newView.findViewById(R.id.edt_param_value);
        TextView tv_param_unit = newView.findViewById(R.id.tv_param_unit);
        edt_param_value.setSelectAllOnFocus(true);
        TextView tv_title_list = newView.findViewById(R.id.tv_title_list);
        SwitchMaterial switch_list = newView.findViewById(R.id.switch_list);
        TextView tv_switch_list = newView.findViewById(R.id.tv_switch_list);
        switch_list.setOnClickListener(this);
        // The slot index travels in the tag so onClick knows which sParam entry a switch changes.
        switch_list.setTag(new String[]{String.valueOf(index)});
        tv_title_param.setText(Session._paramBoutique.get(index).sName);
        tv_param_unit.setText(Session._paramBoutique.get(index).sUnit);
        if (Session._paramBoutique.get(index).sType.equals("LIST")) {
            tv_title_list.setVisibility(View.VISIBLE);
            switch_list.setVisibility(View.VISIBLE);
            tv_switch_list.setVisibility(View.VISIBLE);
            tv_param_unit.setVisibility(View.GONE);
            edt_param_value.setVisibility(View.GONE);
            if (Session._paramBoutique.get(index).sUnit.isEmpty())
                tv_title_list.setText(getString(R.string.list_detail, Session._paramBoutique.get(index).sValues));
            else
                tv_title_list.setText(getString(R.string.list_detail_unit, Session._paramBoutique.get(index).sUnit, Session._paramBoutique.get(index).sValues));
            // Anything other than exactly "Y", including an empty value, shows the switch off, and
            // the next sync then stores "N".
            if (Session._currentObjectBoutique.sParam.get(index).equals("Y")) {
                switch_list.setChecked(true);
                tv_switch_list.setText(getString(R.string.list_show));
            } else {
                switch_list.setChecked(false);
                tv_switch_list.setText(getString(R.string.list_hide));
            }
        } else {
            tv_title_list.setVisibility(View.GONE);
            switch_list.setVisibility(View.GONE);
            tv_switch_list.setVisibility(View.GONE);
            tv_param_unit.setVisibility(View.VISIBLE);
            edt_param_value.setVisibility(View.VISIBLE);
            // set edt_param_value
            switch (Session._paramBoutique.get(index).sType) {
                case "INT":
                    edt_param_value.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case "DOUBLE":
                    edt_param_value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                case "STRING":
                    edt_param_value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    // STRING fields become multi-line text with capitalised sentences, starting
                    // one line tall.
                    edt_param_value.setMinLines(1);
                    edt_param_value.setSingleLine(false);
            }
            edt_param_value.setText(Session._currentObjectBoutique.sParam.get(index));
        }
    }

    //
    // OptionsMenu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.admin_edit_object_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //
    // UploadPictureObservable
    //

    @Override
    public void onUploadPictureDone(boolean success) {
        // On success the form is redrawn from the shared object. On failure it is shown unchanged
        // with an error toast.
        if (success) {
            // Reload object boutique
            progress_bar.setVisibility(View.GONE);
            scroll_object.setVisibility(View.VISIBLE);
            updateView();
        } else {
            Toast.makeText(AdminEditObjectActivity.this, getString(R.string.error_while_upload_new_picture), Toast.LENGTH_LONG).show();
            progress_bar.setVisibility(View.GONE);
            scroll_object.setVisibility(View.VISIBLE);
        }
    }

    //
    // RemovePictureObservable
    //

    @Override
    public void onRemovePictureDone(boolean success) {
        // Redraws whatever the result; the name was already removed from sImages before the task
        // started.
        updateView();
    }

    //
    // SaveObjectObservable
    //

    @Override
    public void onSaveObjectDone(boolean success) {
        if (success) {
            Toast.makeText(AdminEditObjectActivity.this, R.string.save_object_done, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(AdminEditObjectActivity.this, R.string.save_object_not_done, Toast.LENGTH_LONG).show();
        }
        // The activity closes after both outcomes; only the toast differs.
        finish();
    }

    //
    // RotatePictureObservable
    //

    @Override
    public void onRotatePictureDone(boolean success) {
        // The redraw reloads each picture without cache, showing its new orientation.
        updateView();
    }

    //
    // RemoveObjectObservable
    //

    @Override
    public void onRemoveObjectDone(boolean success) {
        // When removal fails, the screen stays open and the form is shown again.
        if (success) {
            finish();
        } else {
            Toast.makeText(AdminEditObjectActivity.this, R.string.remove_object_not_done, Toast.LENGTH_LONG).show();
            updateView();
        }
    }

    //
    // PickiT
    //

    @Override
    public void PickiTonStartListener() {
        // Keeps the form hidden while PickiT resolves or copies the picked file; the progress
        // value is not used.
        progress_bar.setVisibility(View.VISIBLE);
        scroll_object.setVisibility(View.GONE);
    }

    @Override
    public void PickiTonProgressUpdate(int progress) {
        progress_bar.setVisibility(View.VISIBLE);
        scroll_object.setVisibility(View.GONE);
    }

    /**
     * Runs once PickiT has a local path. Picture mode accepts a path containing .png, .jpg or
     * .jpeg anywhere, ignoring case. File mode also accepts .raw, .psd, .exe, .zip, .7z and .tar.
     * Other paths show an error toast, and a null path or an out-of-memory error is caught and
     * only shows the form again.
     */
    @Override
    public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String Reason) {
        // There is a result
        if (nUploadType == Session.UPLOAD_PICTURE) {
            try {
                if (path.toLowerCase().contains(".png") || path.toLowerCase().contains(".jpg") || path.toLowerCase().contains(".jpeg")) {
                    renameAndUploadPicture(path);
                }else{
                    Toast.makeText(AdminEditObjectActivity.this, getString(R.string.error_while_upload_new_picture), Toast.LENGTH_LONG).show();
                    progress_bar.setVisibility(View.GONE);
                    scroll_object.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException | OutOfMemoryError e) {
                progress_bar.setVisibility(View.GONE);
                scroll_object.setVisibility(View.VISIBLE);
            }
        } else if (nUploadType == Session.UPLOAD_FILE) {
            try {
                if (path.toLowerCase().contains(".png") || path.toLowerCase().contains(".jpg") || path.toLowerCase().contains(".jpeg") || path.toLowerCase().contains(".raw") || path.toLowerCase().contains(".psd")
                    || path.toLowerCase().contains(".exe") || path.toLowerCase().contains(".zip") || path.toLowerCase().contains(".7z") || path.toLowerCase().contains(".tar")) {
                    uploadDownloadFile(path);
                }else{
                    Toast.makeText(AdminEditObjectActivity.this, getString(R.string.error_while_upload_new_file), Toast.LENGTH_LONG).show();
                    progress_bar.setVisibility(View.GONE);
                    scroll_object.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException | OutOfMemoryError e) {
                progress_bar.setVisibility(View.GONE);
                scroll_object.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Neither picker intent asks for multiple selection, so this callback is left empty.
     */
    @Override
    public void PickiTonMultipleCompleteListener(ArrayList<String> arrayList, boolean b, String s) {
    }

    /**
     * Uploads the file under its last path segment to the http_upload endpoint with rep=download;
     * for example, "/storage/x/manual.zip" is sent as "manual.zip". onUploadFileDone then switches
     * the object to download shipping.
     */
    private void uploadDownloadFile(String path) {
        int nPos = path.lastIndexOf("/");
        UploadFile.getInstance().startTask(getString(R.string.http_upload) + "?rep=download", new File(path), path.substring(nPos + 1));
        UploadFile.getInstance().setObserver(this);
        progress_bar.setVisibility(View.VISIBLE);
        scroll_object.setVisibility(View.GONE);
    }

    /**
     * Re-encodes the picture at path as a JPEG named pictureLocalFileName in the app folder. It
     * then picks the next free number for this object and uploads the file as prefix + id + "-" +
     * n + ".jpg", so PNG input is also uploaded as JPEG.
     */
    private void renameAndUploadPicture(String path) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(Uri.fromFile(new File(path)));
            File cacheDir = new File(Session.getAppfolder());
            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
            // The stream is closed right after decoding, since only the bitmap is used from here
            // on.
            if (inputStream != null) {
                inputStream.close();
            }
            File fPictureFile = new File(cacheDir, getString(R.string.pictureLocalFileName));
            FileOutputStream out = new FileOutputStream(fPictureFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            bmp.recycle();

            // Find unique picture filename
            String[] arrPictures = Session._currentObjectBoutique.sImages.split(";");
            int nIndex = 1;
            String sPicturePrefix = getString(R.string.prefix_photo) + Session._currentObjectBoutique.id + "-";
            for (String sPicture : arrPictures) {
                // Pieces of one character or less, such as the single empty piece from an empty
                // list, are skipped.
                if (sPicture.length() > 1) {
                    sPicture = sPicture.replace(".jpg", "").replace(".png", "").replace(sPicturePrefix, "");
                    try {
                        int nValue = Integer.parseInt(sPicture);
                        if (nValue >= nIndex) nIndex = nValue + 1;
                    } catch (NumberFormatException nex) {
                        nex.printStackTrace();
                    }
                }
            }
            String sPictureUniqueFileName = sPicturePrefix + nIndex + ".jpg";

            // Start task loading
            UploadPicture.getInstance().startTask(getString(R.string.http_upload) + "?rep=photos", fPictureFile, sPictureUniqueFileName);
            UploadPicture.getInstance().setObserver(this);
            progress_bar.setVisibility(View.VISIBLE);
            scroll_object.setVisibility(View.GONE);

        } catch (IOException e) {
            // A read or write failure shows the form again without a toast and starts no upload.
            e.printStackTrace();
            progress_bar.setVisibility(View.GONE);
            scroll_object.setVisibility(View.VISIBLE);
        }
    }

    //
    // UploadFileObservable
    //
    @Override
    public void onUploadFileDone(boolean success) {
        // A successful download-file upload turns the object into a download product: gift and
        // shipping fields are cleared and the shipping mode becomes "DOWNLOAD". updateView shows
        // the download section only when sDownloadLink is non-empty.
        progress_bar.setVisibility(View.GONE);
        scroll_object.setVisibility(View.VISIBLE);
        if (success) {
            Session._currentObjectBoutique.sGift = "";
            Session._currentObjectBoutique.sPriceGift = "";
            Session._currentObjectBoutique.sPriceShipping = "";
            Session._currentObjectBoutique.sShippingMode = "DOWNLOAD";
            Session._currentObjectBoutique.nWeight = 0;
            // Reload object boutique
            updateView();
        } else {
            Toast.makeText(AdminEditObjectActivity.this, getString(R.string.error_while_upload_new_file), Toast.LENGTH_LONG).show();
        }
    }

    //
    // RemoveDownloadFileObservable
    //
    @Override
    public void onRemoveDownloadFileDone(boolean success) {
        // Clearing the shipping mode on success makes updateView show fixed-price shipping again,
        // along with the shipping and gift sections.
        if (success) {
            Session._currentObjectBoutique.sDownloadLink = "";
            Session._currentObjectBoutique.sShippingMode = "";
        }
        // On failure the file stays and the form is shown again.
        updateView();
    }

    /**
     * Left empty; PickiTonCompleteListener carries the only result this screen uses.
     */
    @Override
    public void PickiTonUriReturned() {
    }
}
