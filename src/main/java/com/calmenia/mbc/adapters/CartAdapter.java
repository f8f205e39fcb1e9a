/*
 * Shows the cart's order lines, one Order per row, with description, unit and line price,
 * quantity, gift marker, picture, and minus and plus buttons. newView applies the dark or light
 * mode colors and button icons when a row is inflated. bindView refreshes the per-item content and
 * tags both buttons with the line's id. Pricing and image loading follow the same steps as the
 * admin order rows, with cart wording for the quantity.
 */
package com.calmenia.mbc.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.UtilsApp;
import com.squareup.picasso.Picasso;

public class CartAdapter extends ArrayObjectAdapter<Order>
{
    public CartAdapter(Context context) {super(context, R.layout.row_cart);}

    static class ViewHolder
    {
        TextView tv_detail      = null;
        TextView tv_price       = null;
        TextView tv_total       = null;
        ImageView img_picture   = null;
        TextView tv_gift        = null;
        TextView tv_nb_item     = null;
        ImageView img_remove_1  = null;
        ImageView img_add_1     = null;

    }

    @Override
    protected View newView(Context context, ViewGroup parent, int position)
    {
        View v = super.newView(context, parent, position);
        ViewHolder newholder = new ViewHolder();
        newholder.tv_detail     = v.findViewById(R.id.tv_detail);
        newholder.tv_price      = v.findViewById(R.id.tv_price);
        newholder.tv_total      = v.findViewById(R.id.tv_total);
        newholder.tv_gift       = v.findViewById(R.id.tv_gift);
        newholder.img_picture   = v.findViewById(R.id.img_picture);
        newholder.tv_nb_item    = v.findViewById(R.id.tv_nb_item);
        newholder.img_remove_1  = v.findViewById(R.id.img_remove_1);
        newholder.img_add_1     = v.findViewById(R.id.img_add_1);

        // The theme is read from Session only when a row is inflated. Recycled rows keep the
        // colors they were created with even after _isDarkMode changes.
        if (Session._isDarkMode)
        {
            newholder.tv_detail.setTextColor(ContextCompat.getColor(context, R.color.color_white));
            newholder.tv_price.setTextColor(ContextCompat.getColor(context, R.color.color_white));
            newholder.tv_total.setTextColor(ContextCompat.getColor(context, R.color.color_white));
            newholder.tv_gift.setTextColor(ContextCompat.getColor(context, R.color.color_light_gray));
            newholder.tv_nb_item.setTextColor(ContextCompat.getColor(context, R.color.color_light_gray));
            newholder.img_remove_1.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_round_minus_white));
            newholder.img_add_1.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_round_plus_white));
        }
        else
        {
            // Light mode also sets every color and icon explicitly, overriding the layout's
            // defaults.
            newholder.tv_detail.setTextColor(ContextCompat.getColor(context, R.color.color_black));
            newholder.tv_price.setTextColor(ContextCompat.getColor(context, R.color.color_black));
            newholder.tv_total.setTextColor(ContextCompat.getColor(context, R.color.color_black));
            newholder.tv_gift.setTextColor(ContextCompat.getColor(context, R.color.color_black));
            newholder.tv_nb_item.setTextColor(ContextCompat.getColor(context, R.color.color_black));
            newholder.img_remove_1.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_round_minus_black));
            newholder.img_add_1.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_round_plus_black));
        }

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

        // The unit price is the line price divided by the quantity: "12.0" for 4 items gives 3.0.
        // The line total formats the price string as is.
        String sPrice       = UtilsApp.formatPrice(Double.parseDouble(order.sPrice) / order.nNbItem,  Session._sDefaultCurrency);
        String sTotalPrice  = UtilsApp.formatPrice(order.sPrice,  Session._sDefaultCurrency);
        holder.tv_detail.setText(order.sDescription);
        holder.tv_price.setText(context.getString(R.string.total_item_price, sPrice));
        holder.tv_total.setText(context.getString(R.string.total_price, sTotalPrice));

        // The quantity uses the cart-specific format string, with nNbItem as its argument.
        holder.tv_nb_item.setText(context.getString(R.string.nb_item_in_cart,order.nNbItem));

        // Only "Y" shows the gift marker; setting GONE otherwise clears a marker left on a
        // recycled row.
        if (order.sGift.equals("Y"))
        {
            holder.tv_gift.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.tv_gift.setVisibility(View.GONE);
        }

        // The image URL is the base folder string plus the image name. The height is forced to 80
        // dp in pixels, and the no-picture drawable shows during loading and on failure.
        String sImage = context.getString(R.string.http_object_folder) + order.sImage;

        holder.img_picture.getLayoutParams().height = UtilsApp.convertDpToPx(context, 80);
        Picasso.get().load(sImage).placeholder(R.drawable.ic_no_picture).error(R.drawable.ic_no_picture).into(holder.img_picture);

        UtilsApp.updateBorder(holder.img_picture);

        // The same one-element array holding the order id becomes the tag of both buttons, so a
        // tap on either identifies the cart line. It is rebuilt on each bind because recycled rows
        // move between lines.
        String[] sTagArray = {String.valueOf(order.id)};
        holder.img_remove_1.setTag(sTagArray);
        holder.img_add_1.setTag(sTagArray);

    }

}
