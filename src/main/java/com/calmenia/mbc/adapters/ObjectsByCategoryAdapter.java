/*
 * Binds shop items to grid cells through ArrayObjectAdapter. newView looks up a cell's child views
 * once and stores them in a ViewHolder as the view's tag, and bindView reads that holder back to
 * fill the cell for one item. Text colours follow the session's dark mode, and a promoted item
 * shows its price struck through next to its promo price. The first image loads at a fixed 100 dp
 * height, sold-out and name visibility follow session flags, and the item id is stored on the
 * image view.
 */
package com.calmenia.mbc.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.BitmapTransform;
import com.calmenia.mbc.utils.UtilsApp;
import com.squareup.picasso.Picasso;

public class ObjectsByCategoryAdapter extends ArrayObjectAdapter<ObjectBoutique> {
	/**
	 * Constructor
	 * @param context
	 */
	public ObjectsByCategoryAdapter(Context context) {
		super(context, R.layout.view_object_in_grid);
	}

	/**
	 * Class ViewHolder
	 */
	static class ViewHolder {
		/**
		 * Holds the cell's child views so each bind avoids repeated findViewById calls;
		 * linearlayout_picture is the layout whose height is set along with the image.
		 */
		TextView tv_name;
		TextView tv_price;
		TextView tv_sold;
		TextView tv_price_promo;
		ImageView img_picture;
		LinearLayout linearlayout_picture;
	}

	/**
	 * Create view
	 */
	@Override
	protected View newView(Context context, ViewGroup parent, int position)
	{
		// The holder must be set as the tag here because bindView casts the tag back to
		// ViewHolder.
		View view = super.newView(context, parent, position);
		ViewHolder holder = new ViewHolder();
		holder.tv_name = view.findViewById(R.id.tv_name);
		holder.tv_price = view.findViewById(R.id.tv_price);
		holder.tv_sold = view.findViewById(R.id.tv_sold);
		holder.tv_price_promo = view.findViewById(R.id.tv_price_promo);
		holder.img_picture = view.findViewById(R.id.img_picture);
		holder.linearlayout_picture = view.findViewById(R.id.linearlayout_picture);
		view.setTag(holder);
		return view;
	}

	/**
	 * Draw the item
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only delegates to the base class.
		return super.getView(position, convertView, parent);
	}

	/**
	 * Update the item
	 */
	@Override
	protected void bindView(View view, Context context, ObjectBoutique item, int position) {
		// super.bindView runs and the holder is fetched before the null check; a null item leaves
		// a recycled cell's previous content as it was.
		super.bindView(view, context, item, position);
		ViewHolder holder = (ViewHolder) view.getTag();
		if (item == null) {
			return;
		}
		// Colours are set on every bind, so a recycled cell always matches the current dark-mode
		// setting.
		if( Session._isDarkMode )
		{
			holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.color_white));
			holder.tv_price.setTextColor(ContextCompat.getColor(context, R.color.color_light_gray));
			holder.tv_price_promo.setTextColor(ContextCompat.getColor(context, R.color.color_light_gray));
			holder.tv_sold.setTextColor(ContextCompat.getColor(context, R.color.color_yellow));
		}
		else
		{
			holder.tv_name.setTextColor(ContextCompat.getColor(context, R.color.color_black));
			holder.tv_price.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
			holder.tv_price_promo.setTextColor(ContextCompat.getColor(context, R.color.color_dark_gray));
			holder.tv_sold.setTextColor(ContextCompat.getColor(context, R.color.color_red));
		}
		holder.tv_price.setText(item.sPriceCurrency);
		// Promotion needs both the flag "Y" and a non-empty promo price; otherwise the
		// strike-through flag is cleared, since a recycled cell may still carry it.
		if( item.sPromo.equals("Y") && !item.sPricePromo.isEmpty() )
		{
			holder.tv_price.setPaintFlags(holder.tv_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.tv_price_promo.setText(item.sPricePromoCurrency);
			holder.tv_price_promo.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.tv_price.setPaintFlags(holder.tv_price.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
			holder.tv_price_promo.setVisibility(View.INVISIBLE);
		}
		// Image URL
		if( !item.sImages.isEmpty() )
		{
			// Extract the first image
			String[] sImages = item.sImages.split(";");
			// sImages[0] is the first entry of the semicolon-separated list, so "a.jpg;b.jpg"
			// gives "a.jpg".
			String sImageUrl = context.getString(R.string.http_object_folder) +sImages[0];
			// Set size image
			holder.linearlayout_picture.getLayoutParams().height = UtilsApp.convertDpToPx(context, 100);
			// The container and the image both get a fixed 100 dp height, converted to pixels by
			// UtilsApp.convertDpToPx.
			holder.img_picture.getLayoutParams().height = UtilsApp.convertDpToPx(context, 100);
			// BitmapTransform(200, 200) is applied before display; the placeholder shows while
			// loading and the error drawable on failure.
			Picasso.get().load(sImageUrl)
				.transform(new BitmapTransform(200, 200))
				.placeholder(R.drawable.ic_no_picture)
				.error(R.drawable.ic_no_picture)
				.into(holder.img_picture);
			UtilsApp.updateBorder(holder.img_picture);
		}
		else
		{
			// No image: load the folder URL, the error drawable is shown
			String sImageUrl = context.getString(R.string.http_object_folder);
			// These are the same fixed heights as in the image branch, so cells with and without a
			// picture are the same height.
			holder.linearlayout_picture.getLayoutParams().height = UtilsApp.convertDpToPx(context, 100);
			holder.img_picture.getLayoutParams().height = UtilsApp.convertDpToPx(context, 100);
			Picasso.get().load(sImageUrl)
				.transform(new BitmapTransform(200, 200))
				.placeholder(R.drawable.ic_no_picture)
				.error(R.drawable.ic_no_picture)
				.into(holder.img_picture);
			UtilsApp.updateBorder(holder.img_picture);
		}
		// Price visibility is reset before the sold-out check, which may hide it again along with
		// the promo price.
		holder.tv_price.setVisibility(View.VISIBLE);
		// Sold out means the session flag is "Y" and the stock is exactly zero; a negative stock
		// does not count.
		if( Session._sShowSold.equals("Y") && item.nStock == 0 ) {
			holder.tv_sold.setVisibility(View.VISIBLE);
			holder.tv_price.setVisibility(View.INVISIBLE);
			holder.tv_price_promo.setVisibility(View.GONE);
		}
		else
		{
			holder.tv_sold.setVisibility(View.GONE);
		}
		// Names appear only when the session flag is exactly "Y".
		if( Session._sShowNames.equals("Y") )
		{
			holder.tv_name.setVisibility(View.VISIBLE);
			holder.tv_name.setText(item.sName);
		}
		else
		{
			holder.tv_name.setVisibility(View.GONE);
		}
		// Set tag in order to get the id
		String[] tag = {String.valueOf(item.id)};
		// The id is wrapped in a one-element String array, so readers of this tag must cast it
		// back to String[].
		holder.img_picture.setTag(tag);
	}
}
