/*
 * Feeds a RecyclerView with shop items shown as image cards. onCreateViewHolder picks one of four
 * card layouts from the session's dark-mode and card-border settings, and the ViewHolder caches
 * the card's text and image views. onBindViewHolder fills those views from the item at the given
 * position, reading its display rules from static Session fields at bind time: names, sold-out
 * state, promotional prices and thumbnail height. A tap on a card is passed, with the adapter
 * position, to the one ClickListener set through setOnItemClickListener.
 */
package com.calmenia.mbc.adapters;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.BitmapTransform;
import com.calmenia.mbc.utils.UtilsApp;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageArticleAdapter extends RecyclerView.Adapter<ImageArticleAdapter.ViewHolder>
{
    /**
     * Static, so one listener is shared by every instance of this adapter and by all its view
     * holders; the last call to setOnItemClickListener on any instance wins.
     */
    private static ClickListener clickListener;

    // Data
    private List<ObjectBoutique> data;

    /**
     * Keeps a reference to the given list, which getItemCount and binding read directly, so
     * changes to that list appear once the adapter is notified.
     */
    public ImageArticleAdapter(List<ObjectBoutique> data)
    {
        this.data = data;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tv_name;
        private TextView tv_price;
        private TextView tv_sold;
        private TextView tv_price_promo;
        private ImageView img_picture;

        ViewHolder(View itemView)
        {
            super(itemView);
            // Each card's root view handles its own click, and onClick passes it on to the shared
            // listener.
            itemView.setOnClickListener(this);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_sold = itemView.findViewById(R.id.tv_sold);
            tv_price_promo = itemView.findViewById(R.id.tv_price_promo);
            img_picture = itemView.findViewById(R.id.img_picture);
        }

        @Override
        public void onClick(View v) {
            // getAbsoluteAdapterPosition gives the position at the moment of the click, which can
            // differ from the bound position if items have moved; it is RecyclerView.NO_POSITION
            // when the holder no longer belongs to an item.
            clickListener.onItemClick(getAbsoluteAdapterPosition(), v);
        }
    }

    @Override
    public ImageArticleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = null;
        // Dark mode and the border flag together select one of four layouts; any border value
        // other than "Y" gives the borderless variant.
        if( Session._isDarkMode )
        {
            if( Session._sCardBorder.equals("Y") ) {
                view = inflater.inflate(R.layout.view_object_boutique_border_dark, parent, false);
            }
            else
            {
                view = inflater.inflate(R.layout.view_object_boutique_dark, parent, false);
            }
        }
        else
        {
            if( Session._sCardBorder.equals("Y") ) {
                view = inflater.inflate(R.layout.view_object_boutique_border, parent, false);
            }
            else
            {
                view = inflater.inflate(R.layout.view_object_boutique, parent, false);
            }
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageArticleAdapter.ViewHolder holder, int position)
    {
        holder.tv_price.setText(data.get(position).sPriceCurrency);
        // An item counts as on promotion only when its promo flag is "Y" and its promo price is
        // non-empty; the regular price is then struck through and the promo price is shown beside
        // it.
        if( data.get(position).sPromo.equals("Y") && !data.get(position).sPricePromo.isEmpty() )
        {
            holder.tv_price.setPaintFlags(holder.tv_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tv_price_promo.setText(data.get(position).sPricePromoCurrency);
            holder.tv_price_promo.setVisibility(View.VISIBLE);
        }
        else
        {
            // The strike-through flag is cleared explicitly because holders are recycled and may
            // still carry it from a promoted item bound earlier.
            holder.tv_price.setPaintFlags(holder.tv_price.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            // INVISIBLE rather than GONE keeps the space of the promo line.
            holder.tv_price_promo.setVisibility(View.INVISIBLE);
        }
        if( Session._sShowNames.equals("Y") ) {
            holder.tv_name.setVisibility(View.VISIBLE);
            holder.tv_name.setText(data.get(position).sName);
        }
        else
        {
            holder.tv_name.setVisibility(View.GONE);
        }
        // The price is made visible first so the sold-out branch below can hide it again; this
        // resets a recycled holder last used for a sold-out item.
        holder.tv_price.setVisibility(View.VISIBLE);
        // Sold-out display needs both the session flag "Y" and a stock of exactly zero, and it
        // also removes the promo line.
        if( Session._sShowSold.equals("Y") && data.get(position).nStock == 0 ) {
            holder.tv_sold.setVisibility(View.VISIBLE);
            holder.tv_price.setVisibility(View.INVISIBLE);
            holder.tv_price_promo.setVisibility(View.GONE);
        }
        else
        {
            holder.tv_sold.setVisibility(View.GONE);
        }
        // Image URL
        String[] sImages = data.get(position).sImages.split(";");
        // Only the first entry of the semicolon-separated image list is appended to the folder
        // URL; an empty list gives just the folder URL, since splitting "" returns one empty
        // string.
        String sImageUrl = Session._context.getString(R.string.http_object_folder)+sImages[0];
        // The height in dp is the session maximum scaled by a percentage in integer arithmetic: a
        // maximum of "300" and a size of 50 give 300*50/100 = 150 dp. _sHeightMax must parse as an
        // int.
        holder.img_picture.getLayoutParams().height = UtilsApp.convertDpToPx(Session._context, Integer.parseInt(Session._sHeightMax)*Session._nThumbnailSize/100);
        // The placeholder shows while the image loads, and the error drawable shows if the load
        // fails.
        Picasso.get().load(sImageUrl)
            .placeholder(R.drawable.ic_no_picture)
            .transform(new BitmapTransform(200, 200))
            .error(R.drawable.ic_no_picture)
            .into(holder.img_picture);
        UtilsApp.updateBorder(holder.img_picture);
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    /**
     * Replaces the static listener that all instances share.
     */
    public void setOnItemClickListener(ClickListener clickListener)
    {
        ImageArticleAdapter.clickListener = clickListener;
    }

    public interface ClickListener
    {
        void onItemClick(int position, View v);
    }
}
