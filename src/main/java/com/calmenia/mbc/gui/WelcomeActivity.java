/*
 * Drives the start screen through a chain of background steps. It shows one of three states: an
 * offline error, the legal terms panel, or the welcome panel. Once the terms are accepted it
 * starts GetAllParams, whose callback starts InitApp, whose callback either starts GetOrder for an
 * activated account or loads the local cart. Each step is a shared singleton task that reports
 * back through the observer interfaces this activity implements, and any failed step shows a toast
 * and closes the screen. The enter button appears only after the chain succeeds, and it opens
 * MainActivity unless the admin lock is set.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.task.getAllParams.GetAllParams;
import com.calmenia.mbc.task.getOrder.GetOrder;
import com.calmenia.mbc.task.initApp.InitApp;
import com.calmenia.mbc.utils.UtilsWeb;
import com.squareup.picasso.Picasso;

/**
 * Listens to the four clickable views and observes all three startup tasks; each branch below that
 * sets the panels shows just one of legals, welcome and error.
 */
public class WelcomeActivity extends AppCompatActivity
                             implements View.OnClickListener, InitApp.InitAppObservable, GetOrder.GetOrderObservable,
                                        GetAllParams.GetAllParamsObservable {
    /*****************************************************************************************
     ***************************************** ATTRIBUTES ************************************
     *****************************************************************************************/

    private ProgressBar     progressBar;
    private LinearLayout    linearLayout_legals;
    private LinearLayout    linearLayout_welcome;
    private LinearLayout    linearlayout_content_welcome;
    private LinearLayout    linearlayout_error;
    private TextView        tv_slogan;
    private TextView        tv_error;
    private TextView        tv_enter_store;
    private TextView        tv_welcome_message;
    private ImageView       img_welcome_message;

    /*****************************************************************************************
     ***************************************** METHODES PUBLIQUES ***************************
     *****************************************************************************************/

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        /** Récupération des éléments graphiques et mise en place des écouteurs d'évenements **/

        TextView tv_ok = findViewById(R.id.tv_ok);
        TextView tv_legals = findViewById(R.id.tv_legals);
        linearLayout_legals = findViewById(R.id.linearLayout_legals);
        linearLayout_welcome = findViewById(R.id.linearlayout_welcome);
        linearlayout_content_welcome = findViewById(R.id.linearlayout_content_welcome);
        linearlayout_error = findViewById(R.id.linearlayout_error);
        progressBar  = findViewById(R.id.progressBar);
        tv_slogan = findViewById(R.id.tv_slogan);
        tv_error = findViewById(R.id.tv_error);
        tv_enter_store = findViewById(R.id.tv_enter_store);
        tv_welcome_message = findViewById(R.id.tv_welcome_message);
        img_welcome_message = findViewById(R.id.img_welcome_message);
        ImageView img_about = findViewById(R.id.img_about);
        tv_ok.setOnClickListener(this);
        tv_legals.setOnClickListener(this);
        tv_enter_store.setOnClickListener(this);
        img_about.setOnClickListener(this);

        // Gestion de la connexion internet //
        if (!UtilsWeb.isOnline()) {
            linearLayout_legals.setVisibility(View.GONE);
            linearLayout_welcome.setVisibility(View.GONE);
            linearlayout_error.setVisibility(View.VISIBLE);
            tv_error.setText(getString(R.string.internet_not_available));
        }
        else if (Session.getLegalsStatus()) {

            // Terms were accepted on an earlier run, so the legals panel is skipped and the
            // loading view is shown while parameters are fetched: spinner on, enter button and
            // content hidden.
            linearLayout_legals.setVisibility(View.GONE);
            linearlayout_error.setVisibility(View.GONE);
            linearLayout_welcome.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            tv_enter_store.setVisibility(View.GONE);
            linearlayout_content_welcome.setVisibility(View.GONE);

            // get all params //
            GetAllParams.getInstance().startTask();
            // The observer is attached after the task is started; its done callback continues the
            // chain with InitApp.
            GetAllParams.getInstance().setObserver(this);
        }
        else {
            // Terms not yet accepted: the user must tick the checkbox and press OK, which onClick
            // handles.
            linearLayout_legals.setVisibility(View.VISIBLE);
            linearlayout_error.setVisibility(View.GONE);
            linearLayout_welcome.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Reattaches this activity to a task that is still running, for example after the activity
        // was recreated, so the result reaches the current instance. Content is shown here because
        // the parameters were already loaded before InitApp started.
        if (InitApp.getInstance().isInProgress()) {
            InitApp.getInstance().setObserver(this);
            linearLayout_legals.setVisibility(View.GONE);
            linearlayout_error.setVisibility(View.GONE);
            linearLayout_welcome.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            tv_enter_store.setVisibility(View.GONE);
            linearlayout_content_welcome.setVisibility(View.VISIBLE);
        }

        // Checked after InitApp, so if both tasks report in progress, this layout with content
        // hidden is the one left on screen.
        if (GetAllParams.getInstance().isInProgress()) {
            GetAllParams.getInstance().setObserver(this);
            linearLayout_legals.setVisibility(View.GONE);
            linearlayout_error.setVisibility(View.GONE);
            linearLayout_welcome.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            tv_enter_store.setVisibility(View.GONE);
            linearlayout_content_welcome.setVisibility(View.GONE);
        }

        super.onResume();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                // Teste si le CB est valide : //
                CheckBox cb_agree_legals = findViewById(R.id.cb_agree_legals);
                // An unchecked box only shows a warning toast; the legals panel stays and nothing
                // is stored.
                if (cb_agree_legals.isChecked()) {
                    linearLayout_legals.setVisibility(View.GONE);
                    linearlayout_error.setVisibility(View.GONE);
                    linearLayout_welcome.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    tv_enter_store.setVisibility(View.GONE);
                    linearlayout_content_welcome.setVisibility(View.GONE);
                    // The slogan is shown from the current Session value now and set again when
                    // parameters arrive. The accepted status is stored before the fetch starts, so
                    // the next onCreate takes the second branch and skips the legals panel.
                    tv_slogan.setText(Session.getSlogan());

                    // Verrou legals //
                    Session.setLegalsStatus(true);

                    //get all params//
                    GetAllParams.getInstance().startTask();
                    GetAllParams.getInstance().setObserver(this);
                }
                else {
                    Toast.makeText(WelcomeActivity.this, R.string.warning_legals,
                                                                     Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.tv_legals:
                // Legals and About open on top without finishing this screen, so returning lands
                // here and onResume runs again.
                Intent intent = new Intent(WelcomeActivity.this, LegalsActivity.class);
                startActivity(intent);
                break;

            case R.id.img_about:
                intent = new Intent(WelcomeActivity.this, AboutActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_enter_store:
                // The enter button is only made visible after onInitAppDone or onGetOrderDone
                // succeeds.
                startApp();
                break;
        }
    }

    /*****************************************************************************************
     ***************************************** METHODES PRIVEES *****************************
     *****************************************************************************************/

    private void startApp() {
        // Admin vérouillé //
        if (Session._bLockSuperAdmin) {
            // Admin lock: the lock message, with the app name filled into the string, is shown in
            // the error panel instead of opening the store.
            String sTextError = getString(R.string.lock_admin, getString(R.string.app_name));
            tv_error.setText(sTextError);
            linearlayout_error.setVisibility(View.VISIBLE);
            linearLayout_legals.setVisibility(View.GONE);
            linearLayout_welcome.setVisibility(View.GONE);
        }
        else {
            // Lancement de l'application //
            Intent intent_main;
            intent_main = new Intent(WelcomeActivity.this, MainActivity.class);
            startActivity(intent_main);
            // Finishing removes this screen from the back stack, so Back from MainActivity does
            // not return to the welcome screen.
            finish();
        }
    }

    /*****************************************************************************************
     ***************************************** CALLBACKS ************************************
     *****************************************************************************************/

    @Override
    public void onInitAppDone(final boolean bResultOK) {
        // On success, an activated account needs its server order fetched before entering.
        // Otherwise the locally saved cart, if any, is loaded and the enter button is shown at
        // once.
        if (bResultOK) {
            // Est connecté, récupère la commande user //
            if (Session._account != null && Session._account.isActivated()) {
                GetOrder.getInstance().startTask();
                GetOrder.getInstance().setObserver(this);
            }
            else {
                // Récupère panier local s'il existe //
                Order.loadLocalCart();

                //affiche le bouton "entrer dans la boutique".//
                linearlayout_error.setVisibility(View.GONE);
                linearLayout_legals.setVisibility(View.GONE);
                linearLayout_welcome.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the spinner's space, so the layout does not
                // shift when the button appears.
                progressBar.setVisibility(View.INVISIBLE);
                tv_enter_store.setVisibility(View.VISIBLE);
                linearlayout_content_welcome.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Every failed step shows this same toast and closes the activity; there is no retry.
            Toast.makeText(WelcomeActivity.this, R.string.init_app_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onGetOrderDone(final boolean bResultOK) {

        // Last step for an activated account: the same ready layout as the no-account branch of
        // onInitAppDone.
        if (bResultOK) {
            linearlayout_error.setVisibility(View.GONE);
            linearLayout_legals.setVisibility(View.GONE);
            linearLayout_welcome.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            tv_enter_store.setVisibility(View.VISIBLE);
            linearlayout_content_welcome.setVisibility(View.VISIBLE);
        }
        else {
            Toast.makeText(WelcomeActivity.this, R.string.init_app_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onGetAllParamsDone(final boolean bResultOK) {
        // Content is revealed and the enter button kept hidden before the result is checked, since
        // InitApp must still run.
        linearlayout_content_welcome.setVisibility(View.VISIBLE);
        tv_enter_store.setVisibility(View.GONE);

        if (bResultOK) {
            tv_slogan.setText(Session.getSlogan());
            tv_welcome_message.setText((Session._sWelcomeMessage));

            // gestion de l'image d'accueil //
            final String picture = getString(R.string.http_logo_folder) + Session._sWelcomePicture;
            // The picture URL is the http_logo_folder string with Session._sWelcomePicture
            // appended, so a value of "a.png" is loaded from that folder; if loading fails,
            // Picasso shows R.drawable.logo instead.
            Picasso.get().load(picture).error(R.drawable.logo).
                                                into(img_welcome_message);

            // Next link of the chain: InitApp reports back through onInitAppDone.
            InitApp.getInstance().startTask();
            InitApp.getInstance().setObserver(this);
        }
        else {
            Toast.makeText(WelcomeActivity.this, R.string.init_app_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
