/*
 * Shows shipping prices grouped by shipping mode: each distinct name from Session.getShippingNames
 * gets a titled section holding a horizontal RecyclerView of that name's rows from
 * Session._shippingTables. The names are read once in onCreate, while the sections are rebuilt
 * from the current rows on every onResume. Row changes therefore appear on returning to the
 * screen, but new names appear only when the activity is created again.
 */
package com.calmenia.mbc.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.ShippingPriceAdapter;
import com.calmenia.mbc.data.ShippingTable;

import java.util.ArrayList;

public class ShippingPriceActivity extends AppCompatActivity {

    private LinearLayout linearlayout_list_shipping_prices;
    private ArrayList<String> sShippingNames;

    //region Event Overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_price);

        setTitle(R.string.shipping_mode_and_price);

        // A NullPointerException while configuring the action bar is swallowed, so the screen
        // still opens, just without the up button.
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setElevation(2.0f);
            }
        } catch (NullPointerException ignored) {
        }

        linearlayout_list_shipping_prices = findViewById(R.id.linearlayout_list_shipping_prices);

        // Snapshot taken once; updateView and addShippingPriceList index into it by position.
        sShippingNames = Session.getShippingNames();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes this screen; returning true marks the event handled.
        finish();
        return true;
    }

    @Override
    public void onResume() {
        updateView();
        super.onResume();
    }
    //endregion

    private void updateView() {
        // Clearing first keeps repeated resumes from stacking duplicate sections.
        linearlayout_list_shipping_prices.removeAllViews();
        for (int i = 0; i < sShippingNames.size(); i++)
            addShippingPriceList(i, linearlayout_list_shipping_prices);
    }

    private void addShippingPriceList(int nPos, final ViewGroup group) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View listShippingPrice = layoutInflater.inflate(R.layout.view_list_shipping_price, group, false);

        ((TextView) listShippingPrice.findViewById(R.id.tv_title)).setText(sShippingNames.get(nPos));

        // Each matching row is copied into a new ShippingTable, so the adapter works on its own
        // objects rather than the Session ones; rows keep their table order.
        ArrayList<ShippingTable> shippingTables = new ArrayList<>();
        for (ShippingTable shipping : Session._shippingTables)
            if (shipping.sName.equals(sShippingNames.get(nPos)))
                shippingTables.add(new ShippingTable(shipping.sName, shipping.nWeightMax, shipping.fPrice, shipping.nTime));

        RecyclerView lvShippingPrice = listShippingPrice.findViewById(R.id.lv_shipping_price);
        lvShippingPrice.setAdapter(new ShippingPriceAdapter(shippingTables));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        lvShippingPrice.setLayoutManager(layoutManager);

        group.addView(listShippingPrice);
    }
}
