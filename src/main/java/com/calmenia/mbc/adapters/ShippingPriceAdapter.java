/*
 * Lists shipping rates in a RecyclerView, one row per ShippingTable entry, showing the maximum
 * weight, the price in the session's default currency and the delivery time in days.
 */
package com.calmenia.mbc.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ShippingTable;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.UtilsApp;

import java.util.List;
import java.util.Locale;

public class ShippingPriceAdapter extends RecyclerView.Adapter<ShippingPriceAdapter.ViewHolder>
{
    // Data
    private List<ShippingTable> data;

    /**
     * Keeps a reference to the list, which rows read at bind time.
     */
    public ShippingPriceAdapter(List<ShippingTable> data)
    {
        this.data = data;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder    {
        private TextView tv_weight;
        private TextView tv_price;
        private TextView tv_time;

        ViewHolder(View itemView)
        {
            super(itemView);
            tv_weight = itemView.findViewById(R.id.tv_weight);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_time = itemView.findViewById(R.id.tv_time);
        }
    }

    @Override
    public ShippingPriceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_shipping_price, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShippingPriceAdapter.ViewHolder holder, int position)
    {
        // Weights under 1000 show as whole grams; from 1000 up they are divided by 1000 and shown
        // with one decimal as kilograms, so 1500 gives "1.5 Kg". Both use the default locale, so
        // the decimal separator may be a comma.
        if( data.get(position).nWeightMax < 1000 )
        {
            holder.tv_weight.setText(String.format(Locale.getDefault(), "%d gr", data.get(position).nWeightMax));
        }
        else
        {
            // Dividing by a float avoids integer division, which would turn 1500 into 1.
            double fKg = data.get(position).nWeightMax / 1000f;
            holder.tv_weight.setText(String.format(Locale.getDefault(), "%.1f Kg", fKg));
        }
        holder.tv_price.setText(UtilsApp.formatPrice(data.get(position).fPrice, Session._sDefaultCurrency));
        // nTime/24 is used as a day count, so nTime is in hours and integer division drops the
        // remainder: 50 gives 2 days. That count picks the plural form and also fills in the
        // number.
        String sDay = Session._context.getResources().getQuantityString(R.plurals.nb_days,  (data.get(position).nTime/24),  (data.get(position).nTime/24));
        holder.tv_time.setText(sDay);
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }
}
