/*
 * Shows the shopping cart kept in Session and lets the user change quantities and start checkout.
 * The adapter shows the local cart when it has any order and the server cart otherwise, while the
 * total counts both lists. Local-cart changes are edited in place and saved with
 * Order.saveLocalCart. Server-cart changes go through the RemoveOrder singleton task, which
 * reports back in onRemoveOrderDone. Validation checks login, address fields and the terms
 * checkbox, then runs CheckStockBeforePayment, whose callback opens AddressActivity.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.CartAdapter;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.task.checkStockBeforePayment.CheckStockBeforePayment;
import com.calmenia.mbc.task.removeOrder.RemoveOrder;
import com.calmenia.mbc.utils.UtilsApp;

/*
This class performs the mobile shopping cart management
 */

public class CartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        CheckStockBeforePayment.CheckStockBeforePaymentObservable, RemoveOrder.RemoveOrderObservable {
    /**
     * Shows one list at a time, Session._local_cart when it is non-empty and Session._cart
     * otherwise; onCreate, updateView and the callbacks re-point it with setItems before each
     * notifyDataSetChanged.
     */
    private CartAdapter adapter;

    private ProgressBar progressBar;
    private ListView lv_cart;
    private TextView tv_total;
    private TextView tv_nb_article;
    private LinearLayout toolbar_cart;
    private TextView tv_validate_as_anonymous;
    private CheckBox checkbox_cgv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        setTitle(R.string.my_cart);

        // The null check covers a missing action bar; the catch only logs a NullPointerException
        // raised inside this block.
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null ) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setElevation(2);
            }
        }catch(NullPointerException e) {
            e.printStackTrace();
        }

        UtilsApp.updateBackground(findViewById(R.id.constraint_layout_main));
        progressBar = findViewById(R.id.progressBar);

        lv_cart = findViewById(R.id.lv_cart);
        tv_total = findViewById(R.id.tv_total);
        tv_nb_article = findViewById(R.id.tv_nb_article);
        toolbar_cart = findViewById(R.id.toolbar_cart);
        TextView tv_validate = findViewById(R.id.tv_validate);
        tv_validate_as_anonymous = findViewById(R.id.tv_validate_as_anonymous);
        TextView tv_cgv = findViewById(R.id.tv_cgv);
        checkbox_cgv = findViewById(R.id.checkbox_cgv);

        adapter = new CartAdapter(this);
        lv_cart.setAdapter(adapter);
        lv_cart.setOnItemClickListener(this);
        // The local cart takes priority here, so a non-empty local cart hides the server cart's
        // rows even though updateView still adds both into the total.
        if(Session._local_cart.size() > 0) {
            adapter.setItems(Session._local_cart);
        }
        else {
            adapter.setItems(Session._cart);
        }
        adapter.notifyDataSetChanged();

        tv_validate.setOnClickListener(this);
        tv_validate_as_anonymous.setOnClickListener(this);
        tv_cgv.setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With both carts empty there is nothing to show, so the screen closes; otherwise it is
        // refreshed each time it returns to the foreground, for example back from the login or
        // address screens.
        if(Session._cart.size() + Session._local_cart.size() == 0) {
            finish();
        }
        else {
            updateView();
        }
    }

    private void updateView() {
        // Anonymous validation is offered only to a logged-in account whose isAdmin is true.
        if(Session._account != null && Session._account.isAdmin()) {
            tv_validate_as_anonymous.setVisibility(View.VISIBLE);
        }
        else {
            tv_validate_as_anonymous.setVisibility(View.GONE);
        }

        // While a RemoveOrder task is running, even one started before this activity was
        // recreated, the list and toolbar stay hidden behind the spinner so no second quantity
        // change can be launched.
        if(RemoveOrder.getInstance().isInProgress()){
            progressBar.setVisibility(View.VISIBLE);
            lv_cart.setVisibility(View.GONE);
            toolbar_cart.setVisibility(View.GONE);
        }
        else {
            progressBar.setVisibility(View.GONE);
            lv_cart.setVisibility(View.VISIBLE);
            // The validate toolbar appears only when both the PayPal client id and return URL are
            // non-empty.
            if(Session._sPaypalClientId.isEmpty() == false && Session._sPaypalReturnUrl.isEmpty() == false) {
                toolbar_cart.setVisibility(View.VISIBLE);
            }
            else {
                toolbar_cart.setVisibility(View.GONE);
            }

            // sPrice scales with the quantity (see the rescaling in onClick), so the total is the
            // plain sum of sPrice over both carts. Example: orders priced "20.0" with 2 items and
            // "5.5" with 1 item give a total of 25.5 and 3 articles; shipping prices are not
            // added.
            double total = 0;
            int nb_article = 0;
            for(Order order : Session._cart) {
                total += Double.parseDouble(order.sPrice);
                nb_article += order.nNbItem;
            }
            for(Order order : Session._local_cart) {
                total += Double.parseDouble(order.sPrice);
                nb_article += order.nNbItem;
            }

            String sTotal = UtilsApp.formatPrice(Double.toString(total), Session._sDefaultCurrency);
            tv_total.setText(getString(R.string.total_price, sTotal));
            // The quantity string picks its plural form from nb_article and also formats that
            // number into the text.
            tv_nb_article.setText(getResources().getQuantityString(R.plurals.nb_article, nb_article, nb_article));

            if(Session._local_cart.size() > 0) {
                adapter.setItems(Session._local_cart);
            }
            else {
                adapter.setItems(Session._cart);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row taps do nothing; quantity changes arrive through onClick from the row buttons.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.img_remove_1) {
            // The button's tag is a String[] whose first entry is the id of the order to change.
            String[] tab = (String[]) v.getTag();
            if(Session._local_cart.size() > 0) {
                for(Order order : Session._local_cart) {
                    if(order.id.equals(tab[0])) {
                        if(order.nNbItem > 1) {
                            double price = Double.parseDouble(order.sPrice);
                            double shipping_price = Double.parseDouble(order.sShippingPrice);
                            // Unit price times the new quantity. Example: "30.0" for 3 items
                            // becomes 30 / 3 * 2 = "20.0"; shipping is rescaled the same way.
                            price = (price / order.nNbItem) * (order.nNbItem - 1);
                            shipping_price = (shipping_price / order.nNbItem) * (order.nNbItem - 1);
                            order.sPrice = Double.toString(price);
                            order.sShippingPrice = Double.toString(shipping_price);
                        }

                        // An order with one item skips the rescale, drops to 0 and is removed; the
                        // break right after the removal stops the for-each before it would throw
                        // ConcurrentModificationException.
                        order.nNbItem--;
                        if(order.nNbItem == 0) {
                            Session._local_cart.remove(order);
                        }
                        break;
                    }
                }

                // An emptied local cart closes the screen, but the code below still runs and saves
                // the empty list.
                if(Session._local_cart.size() == 0) {
                    finish();
                }

                adapter.setItems(Session._local_cart);
                adapter.notifyDataSetChanged();
                Order.saveLocalCart();

                updateView();
            }
            else {
                // These strings stay empty when the matched order has a single item or no order
                // matches, and are then sent as they are to the task.
                String sNewPrice = "";
                String sNewPriceShipping = "";
                for(Order order : Session._cart) {
                    if(order.id.equals(tab[0])) {
                        if(order.nNbItem > 1) {
                            double price = Double.parseDouble(order.sPrice);
                            double shipping_price = Double.parseDouble(order.sShippingPrice);
                            price = (price / order.nNbItem) * (order.nNbItem - 1);
                            shipping_price = (shipping_price / order.nNbItem) * (order.nNbItem - 1);
                            sNewPrice = Double.toString(price);
                            sNewPriceShipping = Double.toString(shipping_price);

                            order.sPrice = sNewPrice;
                            order.sShippingPrice = sNewPriceShipping;
                        }
                        break;
                    }
                }

                // A delta of -1 asks the task to remove one unit; the spinner replaces the list
                // until onRemoveOrderDone restores the view.
                RemoveOrder.getInstance().startTask(tab[0], -1, sNewPrice, sNewPriceShipping);
                RemoveOrder.getInstance().setObserver(this);
                progressBar.setVisibility(View.VISIBLE);
                lv_cart.setVisibility(View.GONE);
                toolbar_cart.setVisibility(View.GONE);
            }
        }
        // Add is checked separately from remove; only one branch acts because each view has a
        // single id.
        if(v.getId() == R.id.img_add_1) {
            String[] tab = (String[]) v.getTag();
            if(Session._local_cart.size() > 0) {
                for (Order order : Session._local_cart) {
                    if (order.id.equals(tab[0])) {
                        // The stock check runs unless the setting is exactly "Y". An order whose
                        // reference has no matching boutique object is not checked at all.
                        if(Session._sShowObjectIfNoStock.equals("Y") == false) {
                            for (ObjectBoutique objectBoutique : Session._objectsBoutique) {
                                if (objectBoutique.id.equals(order.sIdRefObject)) {
                                    // Example: stock 3 with 3 items already in the cart needs 4,
                                    // which is more than 3, so a toast is shown and nothing
                                    // changes.
                                    if (objectBoutique.nStock < order.nNbItem + 1) {
                                        Toast.makeText(this, getString(R.string.error_no_stock_2), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    break;
                                }
                            }
                        }

                        double price = Double.parseDouble(order.sPrice);
                        double shipping_price = Double.parseDouble(order.sShippingPrice);
                        // Example: "20.0" for 2 items becomes 20 / 2 * 3 = "30.0", with shipping
                        // scaled alike.
                        price = (price / order.nNbItem) * (order.nNbItem + 1);
                        shipping_price = (shipping_price / order.nNbItem) * (order.nNbItem + 1);
                        order.sPrice = Double.toString(price);
                        order.sShippingPrice = Double.toString(shipping_price);

                        order.nNbItem++;
                        break;
                    }
                }

                adapter.setItems(Session._local_cart);
                adapter.notifyDataSetChanged();
                Order.saveLocalCart();

                updateView();
            }
            else {
                // Same rescale as the local branch, but the new prices are also sent to the server
                // task.
                String sNewPrice = "";
                String sNewPriceShipping = "";
                for(Order order : Session._cart) {
                    if(order.id.equals(tab[0])) {
                        if(Session._sShowObjectIfNoStock.equals("Y") == false) {
                            for (ObjectBoutique objectBoutique : Session._objectsBoutique) {
                                if (objectBoutique.id.equals(order.sIdRefObject)) {
                                    if (objectBoutique.nStock < order.nNbItem + 1) {
                                        Toast.makeText(this, getString(R.string.error_no_stock_2), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    break;
                                }
                            }
                        }

                        double price = Double.parseDouble(order.sPrice);
                        double shipping_price = Double.parseDouble(order.sShippingPrice);
                        price = (price / order.nNbItem) * (order.nNbItem + 1);
                        shipping_price = (shipping_price / order.nNbItem) * (order.nNbItem + 1);
                        sNewPrice = Double.toString(price);
                        sNewPriceShipping = Double.toString(shipping_price);

                        order.sPrice = sNewPrice;
                        order.sShippingPrice = sNewPriceShipping;
                        break;
                    }
                }

                // A delta of +1 asks the same RemoveOrder task to add one unit.
                RemoveOrder.getInstance().startTask(tab[0], 1, sNewPrice, sNewPriceShipping);
                RemoveOrder.getInstance().setObserver(this);
                progressBar.setVisibility(View.VISIBLE);
                lv_cart.setVisibility(View.GONE);
                toolbar_cart.setVisibility(View.GONE);
            }
        }
        else if(v.getId() == R.id.tv_validate_as_anonymous) {
            startActivity(new Intent(this, AdminAnonymousOrderActivity.class));
        }
        else if(v.getId() == R.id.tv_validate) {
            // Without an account the user gets a toast and is sent to LoginActivity.
            if(Session._account == null) {
                Toast.makeText(this, getString(R.string.account_not_logged_in), Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
            }
            else {
                // Checkout needs all six name and address fields to be non-empty; otherwise only a
                // toast is shown.
                if(Session._account.sFirstName.isEmpty() == true ||
                        Session._account.sFamilyName.isEmpty() == true ||
                        Session._account.sStreetAddress.isEmpty() == true ||
                        Session._account.sZipCodeAddress.isEmpty() == true ||
                        Session._account.sCityAddress.isEmpty() == true ||
                        Session._account.sCountryAddress.isEmpty() == true) {
                    Toast.makeText(this, getString(R.string.account_address_not_defined), Toast.LENGTH_LONG).show();
                }
                else {
                    if(checkbox_cgv.isChecked() == true) {
                        // Builds two parallel lists from the server cart only, each entry ending
                        // with a semicolon. Example: orders "a" with 2 items and "b" with 1 item
                        // give ids "a;b;" and quantities "2;1;".
                        StringBuilder sIdRefObjects = new StringBuilder();
                        StringBuilder sQuantity = new StringBuilder();


                        for (Order order : Session._cart) {
                            sIdRefObjects.append(order.sIdRefObject);
                            sIdRefObjects.append(";");
                            sQuantity.append(order.nNbItem);
                            sQuantity.append(";");
                        }

                        CheckStockBeforePayment.getInstance().startTask(sIdRefObjects.toString(), sQuantity.toString());
                        CheckStockBeforePayment.getInstance().setObserver(this);
                    }
                    else {
                        Toast.makeText(this, getString(R.string.confirm_cgv), Toast.LENGTH_LONG).show();
                        // The red text marks the unchecked terms box; nothing in this class sets
                        // the colour back.
                        checkbox_cgv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_red));
                    }
                }
            }
        }
        else if(v.getId() == R.id.tv_cgv) {
            try {
                // Opens the terms screen; a missing activity is only logged.
                startActivity(new Intent(this, CGVActivity.class));
            }catch(ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRemoveOrderDone(boolean bSucceed) {
        // A failure only adds a toast. The view is rebuilt from Session._cart either way, since
        // the task may have changed it.
        if(bSucceed == false) {
            Toast.makeText(this, R.string.remove_command_failed, Toast.LENGTH_LONG).show();
        }

        // An empty server cart closes the screen, though the adapter and view are still refreshed
        // below.
        if(Session._cart.size() == 0) {
            finish();
        }

        adapter.setItems(Session._cart);
        adapter.notifyDataSetChanged();

        updateView();
    }

    @Override
    public void onCheckStockBeforePaymentDone(boolean bStockOK) {
        // A failed stock check only shows a toast. On success the PayPal reference is reset to an
        // empty string before AddressActivity opens.
        if(bStockOK == false) {
            Toast.makeText(this, getString(R.string.error_no_stock), Toast.LENGTH_LONG).show();
        }
        else {
            Session._sPaypalRef = "";
            startActivity(new Intent(this, AddressActivity.class));
        }
    }
}
