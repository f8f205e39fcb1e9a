/*
 * Lists one row per payment reference string. Each row folds every entry of the session's order
 * list that carries that reference into one summary: buyer name, payment date, item count with
 * total amount, and a status line. newView inflates a row once and caches its four text views in a
 * ViewHolder tag. bindView fills the row each time it is shown, scanning Session._all_orders in
 * full for matching lines. The status text and the color of every view depend on the shipping mode
 * and on which of the end, cancel and expedition dates are filled in.
 */
package com.calmenia.mbc.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;

public class AdminAllOrdersAdapter extends ArrayObjectAdapter<String>
{
    public AdminAllOrdersAdapter (Context context) {super(context, R.layout.row_order);}

    /**
     * Caches the row's text views so they are looked up once per inflated view rather than on
     * every display.
     */
    static class ViewHolder
    {
        TextView tv_name                = null;
        TextView tv_date                = null;
        TextView tv_amount              = null;
        TextView tv_date_expedition     = null;
    }

    @Override
    protected View newView(Context context, ViewGroup parent, int position)
    {
        // The base class inflates row_order here. bindView casts the tag set below back to
        // ViewHolder, so every row view must come from this method.
        View v = super.newView(context, parent, position);
        ViewHolder newholder = new ViewHolder();
        newholder.tv_name               = v.findViewById(R.id.tv_name);
        newholder.tv_date               = v.findViewById(R.id.tv_date);
        newholder.tv_amount             = v.findViewById(R.id.tv_amount);
        newholder.tv_date_expedition    = v.findViewById(R.id.tv_date_expedition);
        v.setTag(newholder);
        return v;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        return super.getView(position, convertView, parent);
    }

    @Override
    protected void bindView(View view, Context context, String sPayPalRef, int position)
    {
        super.bindView(view, context, sPayPalRef, position);

        ViewHolder holder = (ViewHolder) view.getTag();
        // getItem yields null for an out-of-range position, and nothing is bound then.
        if (sPayPalRef==null)
        {
            return;
        }

        // Accumulators for the scan below. Each flag turns true once any matching line has that
        // date set, and stays true.
        double total_amount=0;
        int nb_item=0;
        String sName = "";
        String date_payment = "";
        String shipping_mode="";
        String date_expedition ="";
        String date_cancelation ="";
        boolean is_end = false;
        boolean is_cancel = false;
        boolean is_exp = false;

        // aggregate every order line sharing this PayPal reference
        for (Order order : Session._all_orders)
        {
            if (order.sPaypalRef.equals(sPayPalRef))
            {
                // The shipping mode is taken while the running item count is still zero. That is
                // the first matching line, unless that line carries zero items.
                if (nb_item==0)
                {
                    shipping_mode = order.sShippingMode;
                }

                nb_item = nb_item + order.nNbItem;
                // Each match overwrites the name and payment date, so the last matching line in
                // list order wins. The payment date is converted from yyyy-MM-dd to a
                // weekday-day-month-year form and upper-cased.
                sName = order.sName;
                date_payment = UtilsDate.timeStampConverter(order.sDatePayment,"yyyy-MM-dd","EEEE d MMM yyyy").toUpperCase();

                // Empty price fields are written back into the shared Order as "0.0", so later
                // readers of the same object see the zero too. A non-numeric value still makes
                // parseDouble throw NumberFormatException.
                if (order.sPrice.isEmpty())
                {
                    order.sPrice ="0.0";
                }
                if (order.sShippingPrice.isEmpty())
                {
                    order.sShippingPrice ="0.0";
                }
                if (order.sDiscountPrice.isEmpty())
                {
                    order.sDiscountPrice ="0.0";
                }

                // Each line adds price plus shipping minus discount. Example: lines (10.0, 2.0,
                // "") and (5.0, "", 1.0) give 10+2-0 + 5+0-1 = 16.0.
                total_amount = total_amount + Double.parseDouble(order.sPrice)+ Double.parseDouble(order.sShippingPrice) - Double.parseDouble(order.sDiscountPrice) ;

                // Expedition and cancelation dates keep the last non-empty value found. They use
                // the same format as the payment date but are not upper-cased.
                if (!order.sDateExpedition.isEmpty())
                {
                    date_expedition = UtilsDate.timeStampConverter(order.sDateExpedition,"yyyy-MM-dd","EEEE d MMM yyyy");
                    is_exp = true;
                }

                if (!order.sDateCancelation.isEmpty())
                {
                    date_cancelation = UtilsDate.timeStampConverter(order.sDateCancelation,"yyyy-MM-dd","EEEE d MMM yyyy");
                    is_cancel = true;
                }

                if (!order.sDateEnd.isEmpty())
                {
                    is_end=true;
                }
            }
        }

        // Chooses the plural form of the article text for nb_item and also passes nb_item as its
        // format argument.
        String sNbitem = context.getResources().getQuantityString(R.plurals.nb_article, nb_item, nb_item);

        holder.tv_name.setText(sName);
        holder.tv_date.setText(date_payment);
        // The currency comes from the session-wide default, not from the orders.
        holder.tv_amount.setText(context.getString(R.string.nb_article_amount, sNbitem, UtilsApp.formatPrice(total_amount, Session._sDefaultCurrency)));

        // Precedence is end, then cancel, then expedition, then still to deliver. Each branch sets
        // the text and color of all four views, because a recycled row would otherwise keep the
        // colors of the order it showed before. Dark gray marks finished, dark red cancelled, blue
        // open.
        if (shipping_mode.equals("AT_STORE"))
        {
            if (is_end)
            {
                // The pick-up-done text shows the expedition date, which is empty if no matching
                // line had one.
                holder.tv_date_expedition.setText(context.getString(R.string.pick_up_at_store_done_on,date_expedition));
                holder.tv_date_expedition.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
                holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
                holder.tv_date.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
                holder.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            else
                if (is_cancel)
                {
                    holder.tv_date_expedition.setText(context.getString(R.string.cancelled,date_cancelation));
                    holder.tv_date_expedition.setTextColor(ContextCompat.getColor(context, R.color.color_dark_red));
                    holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.color_dark_red));
                    holder.tv_date.setTextColor(ContextCompat.getColor(context, R.color.color_dark_red));
                    holder.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.color_dark_red));
                }
                else
                    if (is_exp)
                    {
                        holder.tv_date_expedition.setText(context.getString(R.string.available_at_store_on,date_expedition));
                        holder.tv_date_expedition.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                        holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                        holder.tv_date.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                        holder.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                    }
                    else
                    {
                        holder.tv_date_expedition.setText(context.getString(R.string.to_deliver));
                        holder.tv_date_expedition.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                        holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                        holder.tv_date.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                        holder.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                    }
        }
        else
        {
            // Shipped orders follow the same precedence with delivery wording; the end text again
            // shows the expedition date.
            if (is_end)
            {
                holder.tv_date_expedition.setText(context.getString(R.string.end_on, date_expedition));
                holder.tv_date_expedition.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
                holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
                holder.tv_date.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
                holder.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
            }
            else if (is_cancel)
            {
                holder.tv_date_expedition.setText(context.getString(R.string.cancelled, date_cancelation));
                holder.tv_date_expedition.setTextColor(ContextCompat.getColor(context, R.color.color_dark_red));
                holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.color_dark_red));
                holder.tv_date.setTextColor(ContextCompat.getColor(context, R.color.color_dark_red));
                holder.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.color_dark_red));
            }
            else if (is_exp)
            {
                holder.tv_date_expedition.setText(context.getString(R.string.deliver_on, date_expedition));
                holder.tv_date_expedition.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                holder.tv_date.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                holder.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            }
            else
            {
                holder.tv_date_expedition.setText(context.getString(R.string.to_deliver));
                holder.tv_date_expedition.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                holder.tv_date.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
                holder.tv_amount.setTextColor(ContextCompat.getColor(context, R.color.color_blue));
            }
        }

    }

}
