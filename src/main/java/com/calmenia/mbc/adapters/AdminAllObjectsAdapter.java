/*
 * Fills each product row of the admin list and wires its three image buttons to the hosting
 * activity. newView inflates the row, caches its views in a ViewHolder tag and makes the context
 * the click listener of the minus, plus and menu buttons. bindView writes the name, the id with
 * the status, the price, the stock and the first picture, then refreshes the buttons' tags. The
 * context must implement View.OnClickListener, and bindView relies on the tag that newView set.
 */
package com.calmenia.mbc.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.UtilsApp;
import com.squareup.picasso.Picasso;

/**
 * Admin product rows with stock minus/plus and a contextual menu. The three buttons are handled by
 * the hosting activity's onClick: the menu button carries {id} in its tag, the stock buttons
 * {id, stock}.
 */
public class AdminAllObjectsAdapter extends ArrayObjectAdapter<ObjectBoutique>
{
    public AdminAllObjectsAdapter(Context context) {super(context, R.layout.row_admin_object);}

    static class ViewHolder
    {
        ImageView img_picture           = null;
        TextView tv_name                = null;
        TextView tv_status              = null;
        TextView tv_price               = null;
        TextView tv_stock               = null;
        ImageView img_minus_1           = null;
        ImageView img_plus_1            = null;
        ImageView img_contextual_menu   = null;
    }

    @Override
    protected View newView(Context context, ViewGroup parent, int position)
    {
        View v = super.newView(context, parent, position);
        ViewHolder newholder = new ViewHolder();
        newholder.img_picture           = v.findViewById(R.id.img_picture);
        newholder.tv_name               = v.findViewById(R.id.tv_name);
        newholder.tv_status             = v.findViewById(R.id.tv_status);
        newholder.tv_price              = v.findViewById(R.id.tv_price);
        newholder.tv_stock              = v.findViewById(R.id.tv_stock);
        newholder.img_minus_1           = v.findViewById(R.id.img_minus_1);
        newholder.img_plus_1            = v.findViewById(R.id.img_plus_1);
        newholder.img_contextual_menu   = v.findViewById(R.id.img_contextual_menu);
        // The cast throws ClassCastException if the context is not a View.OnClickListener. One
        // listener serves every row, so the product a click belongs to is known only from the tags
        // bindView sets.
        View.OnClickListener listener = (View.OnClickListener) context;
        newholder.img_minus_1.setOnClickListener(listener);
        newholder.img_plus_1.setOnClickListener(listener);
        newholder.img_contextual_menu.setOnClickListener(listener);
        v.setTag(newholder);
        return v;
    }

    @Override
    protected void bindView(View view, Context context, ObjectBoutique object, int position)
    {
        super.bindView(view, context, object, position);

        ViewHolder holder = (ViewHolder) view.getTag();
        if (object == null)
        {
            return;
        }

        holder.tv_name.setText(object.sName);
        holder.tv_status.setText(context.getString(R.string.object_id_status, object.id, object.sStatus));
        holder.tv_price.setText(UtilsApp.formatPrice(object.sPrice, Session._sDefaultCurrency));
        // The plural form is chosen by nStock, and nStock is also the format argument, so 1 and 4
        // can pick different wordings.
        holder.tv_stock.setText(context.getResources().getQuantityString(R.plurals.quantity_nb_stock, object.nStock, object.nStock));

        // sImages lists file names separated by ';' and only the first is shown. "a.jpg;b.jpg"
        // gives "a.jpg", while "" or ";b.jpg" gives "" and so the placeholder.
        String sImage = object.sImages.split(";")[0];
        if (sImage.isEmpty())
        {
            holder.img_picture.setImageResource(R.drawable.ic_no_picture);
        }
        else
        {
            // The URL is the object folder string with the file name appended; Picasso shows the
            // placeholder while loading and on error.
            Picasso.get().load(context.getString(R.string.http_object_folder) + sImage)
                    .placeholder(R.drawable.ic_no_picture).error(R.drawable.ic_no_picture).into(holder.img_picture);
        }

        // Tags are set on every bind because a row view is reused for other products; without
        // this, a click would carry the id of the product bound before.
        holder.img_contextual_menu.setTag(new String[]{object.id});
        // Both stock buttons share one array holding the id and the stock at bind time as text,
        // e.g. {"7", "4"} for product 7 with 4 in stock.
        String[] sStockTag = {object.id, String.valueOf(object.nStock)};
        holder.img_minus_1.setTag(sStockTag);
        holder.img_plus_1.setTag(sStockTag);
    }
}
