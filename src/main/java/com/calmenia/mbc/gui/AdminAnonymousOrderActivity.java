/*
 * Records a cart sold without a customer account. It sums the prices in Session._cart, lets the
 * user override the total, pick a date and enter a name, then sends everything through the shared
 * SetOrderAnonymous task. Any difference between the entered price and the computed total is added
 * to the last cart line before sending. The name and displayed date are kept in Session to prefill
 * the next anonymous order. updateView reattaches to a running send and switches between the
 * progress bar and the form; a successful send closes the screen.
 */
package com.calmenia.mbc.gui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.task.setOrderAnonymous.SetOrderAnonymous;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AdminAnonymousOrderActivity extends AppCompatActivity implements
        View.OnClickListener,
        SetOrderAnonymous.SetOrderAnonymousObservable
{
    /**
     * Sum of the sPrice of every cart line; it is computed in onCreate and recomputed after a
     * price override.
     */
    private double                                        fTotal;
    /**
     * Quantity of each cart line, in cart order, sent to the task alongside the cart.
     */
    private ArrayList<Integer>                            nNbItem;
    /**
     * Date in the default locale's "EEEE d MMMM yyyy" display pattern; this text form is what the
     * saved-state bundle keeps across recreation.
     */
    private String                                        sDate;
    /**
     * Selected day; its yyyy-MM-dd form is what gets sent.
     */
    private Calendar                                      dDate;
    private ProgressBar                                   progressBar;
    private EditText                                      edt_new_price, edt_order_name;
    private ScrollView                                    scrollview;
    private TextView                                      tv_date;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_anonymous_order);
        setTitle(R.string.order_as_anonymous);

        // On affiche la flèche de retour sur l'appbar
        try {
            ActionBar actionbar = this.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setHomeButtonEnabled(true);
                actionbar.setElevation(2f);
            }
        } catch (NullPointerException ignored) {}

        progressBar                         = findViewById(R.id.progressBar);
        scrollview                          = findViewById(R.id.scrollview);
        TextView         tv_total           = findViewById(R.id.tv_total);
        TextView         tv_nb_article      = findViewById(R.id.tv_nb_article);
                         edt_new_price      = findViewById(R.id.edt_new_price);
                         tv_date            = findViewById(R.id.tv_date);
        TextView         tv_validate        = findViewById(R.id.tv_validate);
                         edt_order_name     = findViewById(R.id.edt_order_name);

        dDate = Calendar.getInstance();
        tv_date.setOnClickListener(this);
        tv_validate.setOnClickListener(this);

        // Calcul des quantités finales
        {
            // Example: two lines priced "12.5" and "7.5" with quantities 2 and 1 give fTotal 20.0,
            // nNbItem [2, 1] and an article count of 3.
            fTotal  = 0.0f;
            nNbItem = new ArrayList<>();
            int nTotalItem = 0;
            for (Order order : Session._cart)
            {
                fTotal += Double.parseDouble(order.sPrice);
                nNbItem.add(order.nNbItem);
                nTotalItem += order.nNbItem;
            }
            String sTotal = UtilsApp.formatPrice(Double.toString(fTotal), Session._sDefaultCurrency);
            tv_total.setText(getString(R.string.total_price, sTotal));

            // Prefilled with the computed total at two decimals in the default locale. In a locale
            // with a decimal comma it reads "20,00", which onClick accepts by turning the comma
            // into a dot.
            edt_new_price.setText(String.format(Locale.getDefault(), "%.2f", fTotal));
            tv_nb_article.setText(getResources().getQuantityString(R.plurals.nb_article, nTotalItem, nTotalItem));
        }

        edt_order_name.setText(Session._sLastAnonymousOrderName);
        {
            // The last saved display date is converted to yyyy-MM-dd so setCalendarFromString can
            // set dDate. After recreation, the saved sDate, which uses the same display pattern,
            // takes its place.
            sDate = UtilsDate.timeStampConverter(Session._sLastAnonymousOrderDate, "EEEE d MMMM yyyy", "yyyy-MM-dd");
            // Si on a déjà un date on l'affiche
            if (savedInstanceState != null)
            {
                sDate = savedInstanceState.getString("sDate");
                sDate = UtilsDate.timeStampConverter(sDate, "EEEE d MMMM yyyy", "yyyy-MM-dd");
            }
            UtilsDate.setCalendarFromString(dDate, sDate);
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault());
            // Reformatted from dDate so the label matches the calendar's value rather than the
            // stored text.
            sDate = dateFormat.format(dDate.getTime());
            tv_date.setText(sDate);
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
        updateView();

        super.onResume();
    }

    private void updateView()
    {
        if(SetOrderAnonymous.getInstance().isInProgress())
        {
            // Re-observed, so the result of an order sent before a rotation reaches this screen
            SetOrderAnonymous.getInstance().setObserver(this);
            progressBar.setVisibility(View.VISIBLE);
            scrollview.setVisibility(View.GONE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            scrollview.setVisibility(View.VISIBLE);
        }
    }

    /**********************************************************************************************
     * View.OnClickListener
     **********************************************************************************************/
    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.tv_date)
        {
            selectDate();
        }
        else
        if(id == R.id.tv_validate)
        {
            // On récupère le nouveau prix
            double fNewPrice;
            try
            {
                // Accepts a comma as the decimal separator; text that still can't be parsed, or an
                // empty field, is refused and nothing is sent.
                fNewPrice = Double.parseDouble(edt_new_price.getText().toString().replace(",", "."));
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.price_not_valid), Toast.LENGTH_LONG).show();
                return;
            }

            // on applique la différence à la dernière commande
            if(fTotal != fNewPrice)
            {
                double fDiffPrice = fNewPrice - fTotal;
                double fLastPrice = Double.parseDouble(Session._cart.get(Session._cart.size() - 1).sPrice);
                double fSum       = fLastPrice + fDiffPrice;
                String sPrice     = String.valueOf(fSum);
                Session._cart.get(Session._cart.size() - 1).sPrice = sPrice;
            }
            // On recalcule le total des commandes
            fTotal = 0.0;
            for (Order order : Session._cart)
            {
                fTotal += Double.parseDouble(order.sPrice);
            }

            String sName = edt_order_name.getText().toString();
            // A blank name falls back to the localized anonymous label, which is also stored below
            // as the next default.
            if(sName.isEmpty()) sName = getString(R.string.anonymous);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The date is sent as yyyy-MM-dd, independent of the display pattern shown on screen.
            String sSendDate = dateFormat.format(dDate.getTime());
            SetOrderAnonymous.getInstance().startTask(Session._cart, nNbItem, sName, sSendDate);
            SetOrderAnonymous.getInstance().setObserver(this);
            // On enregistre le nom et la date
            Session._sLastAnonymousOrderName = sName;
            Session._sLastAnonymousOrderDate = tv_date.getText().toString();
            // The form is hidden right away because updateView runs again only on resume or when
            // the result arrives.
            progressBar.setVisibility(View.VISIBLE);
            scrollview.setVisibility(View.GONE);
        }
    }

    private void selectDate()
    {
        // The picker opens on the currently selected day. Calendar months and DatePickerDialog
        // months are both zero-based, so the month passes through unchanged.
        final int year  = dDate.get(Calendar.YEAR);
        final int month = dDate.get(Calendar.MONTH);
        final int day   = dDate.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (view, selectedYear, monthOfYear, dayOfMonth) -> {
                    dDate.set(Calendar.YEAR, selectedYear);
                    dDate.set(Calendar.MONTH, monthOfYear);
                    dDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // Both formats used here only read the date parts, so these time fields change
                    // neither what is shown nor what is sent.
                    dDate.set(Calendar.HOUR, 0);
                    dDate.set(Calendar.MINUTE, 0);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault());
                    sDate = dateFormat.format(dDate.getTime());
                    tv_date.setText(sDate);
                }, year, month, day);
        datePickerDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Holds the display-format date that onCreate converts back when it restores the screen.
        savedInstanceState.putString("sDate", sDate);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**********************************************************************************************
     * SetOrderAnonymous.SetOrderAnonymousObservable
     **********************************************************************************************/
    @Override
    public void onSetOrderAnonymousDone(boolean bSuccess)
    {
        // On failure the screen stays open and the form is shown again.
        if(bSuccess) finish();
        else updateView();
    }
}
