/*
 * Renders the lines of an order, one Order per row, inflating row_admin_order once and caching its
 * views in a ViewHolder tag. bindView shows the description, unit and line prices, quantity, a
 * gift marker and the delivery wording. It also sets a product picture that Picasso loads from a
 * URL.
 */
package com.calmenia.mbc.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.UtilsApp;
import com.squareup.picasso.Picasso;

public class AdminOrderAdapter extends ArrayObjectAdapter<Order>
{
    public AdminOrderAdapter (Context context) {super(context, R.layout.row_admin_order);}

    static class ViewHolder
    {
        TextView tv_detail      = null;
        TextView tv_price       = null;
        TextView tv_total       = null;
        ImageView img_picture   = null;
        TextView tv_gift        = null;
        TextView tv_nb_item     = null;
        TextView tv_shipping_mode     = null;

    }

    @Override
    protected View newView(Context context, ViewGroup parent, int position)
    {
        View v = super.newView(context, parent, position);
        ViewHolder newholder = new ViewHolder();
        newholder.tv_detail     = v.findViewById(R.id.tv_detail);
        newholder.tv_price      = v.findViewById(R.id.tv_price);
        newholder.tv_total      = v.findViewById(R.id.tv_total);
        newholder.img_picture   = v.findViewById(R.id.img_picture);
        newholder.tv_gift       = v.findViewById(R.id.tv_gift);
        newholder.tv_nb_item    = v.findViewById(R.id.tv_nb_item);
        newholder.tv_shipping_mode    = v.findViewById(R.id.tv_shipping_mode);

        v.setTag(newholder);
        return v;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        return super.getView(position, convertView, parent);
    }

    @Override
    protected void bindView(View view, Context context, Order order, int position)
    {
        super.bindView(view, context, order, position);

        ViewHolder holder = (ViewHolder) view.getTag();
        if (order==null)
        {
            return;
        }

        // The unit price is the line price divided by the quantity: "30.0" for 3 items gives 10.0.
        // The total formats the price string unchanged. Both use the session's default currency.
        String sPrice       = UtilsApp.formatPrice(Double.parseDouble(order.sPrice) /order.nNbItem,  Session._sDefaultCurrency);
        String sTotalPrice  = UtilsApp.formatPrice(order.sPrice,  Session._sDefaultCurrency);
        holder.tv_detail.setText(order.sDescription);
        holder.tv_price.setText(context.getString(R.string.total_item_price, sPrice));
        holder.tv_total.setText(context.getString(R.string.total_price, sTotalPrice));

        holder.tv_nb_item.setText(context.getString(R.string.nb_item, order.nNbItem));

        // Only the exact value "Y" shows the gift marker. Both branches set visibility, so a
        // recycled row drops a marker left from another order.
        if (order.sGift.equals("Y"))
        {
            holder.tv_gift.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.tv_gift.setVisibility(View.GONE);
        }

        // AT_STORE means pick-up and an empty mode means plain postal shipping. Any other mode is
        // appended after the postal text, separated by a slash.
        if (order.sShippingMode.equals("AT_STORE"))
        {
            holder.tv_shipping_mode.setText(R.string.pick_up_at_store_1);
        }
        else
            if (order.sShippingMode.isEmpty())
            {
                holder.tv_shipping_mode.setText(R.string.shipping_by_post);
            }
            else
            {
                String sShipping = context.getString(R.string.shipping_by_post) + " / " + order.sShippingMode;
                holder.tv_shipping_mode.setText(sShipping);
            }

        // A non-empty download link replaces whichever shipping text was set above.
        if (!order.sDownloadLink.isEmpty())
        {
            holder.tv_shipping_mode.setText(R.string.download_item);
        }

        // The image URL is the base folder string followed by the order's image name. The view
        // height is fixed at 80 dp in pixels before loading, and the no-picture drawable shows
        // while loading and on failure.
        String sImage = context.getString(R.string.http_object_folder) + order.sImage;
        holder.img_picture.getLayoutParams().height = UtilsApp.convertDpToPx(context, 80);
        Picasso.get().load(sImage).placeholder(R.drawable.ic_no_picture).error(R.drawable.ic_no_picture).into(holder.img_picture);
        UtilsApp.updateBorder(holder.img_picture);

    }

}
