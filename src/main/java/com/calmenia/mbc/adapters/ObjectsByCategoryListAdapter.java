/*
 * Binds shop items to list rows through ArrayObjectAdapter. newView caches a row's child views in
 * a ViewHolder stored as the view's tag, and bindView fills them. Unlike the grid adapter, a
 * promoted item shows only its promo price. Images load through BitmapTransform(800, 800) with no
 * height set here, and sold-out and name visibility follow session flags.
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
import com.calmenia.mbc.utils.BitmapTransform;
import com.calmenia.mbc.utils.UtilsApp;
import com.squareup.picasso.Picasso;

public class ObjectsByCategoryListAdapter extends ArrayObjectAdapter<ObjectBoutique> {
	/**
	 * Constructor
	 * @param context
	 */
	public ObjectsByCategoryListAdapter(Context context) {
		super(context, R.layout.view_object_in_list);
	}

	/**
	 * Class ViewHolder
	 */
	static class ViewHolder {
		TextView tv_name;
		TextView tv_price;
		TextView tv_sold;
		ImageView img_picture;
	}

	/**
	 * Create view
	 */
	@Override
	protected View newView(Context context, ViewGroup parent, int position) {
		// The holder is set as the tag here because bindView casts the tag back to ViewHolder.
		View view = super.newView(context, parent, position);
		ViewHolder holder = new ViewHolder();
		holder.tv_name = view.findViewById(R.id.tv_name);
		holder.tv_price = view.findViewById(R.id.tv_price);
		holder.tv_sold = view.findViewById(R.id.tv_sold);
		holder.img_picture = view.findViewById(R.id.img_picture);
		view.setTag(holder);
		return view;
	}

	/**
	 * Draw the item
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}

	/**
	 * Update the item
	 */
	@Override
	protected void bindView(View view, Context context, ObjectBoutique item, int position) {
		super.bindView(view, context, item, position);
		ViewHolder holder = (ViewHolder) view.getTag();
		// A null item returns after super.bindView, leaving a recycled row's old content in place.
		if (item == null) {
			return;
		}
		// When the item is on promotion (flag "Y" and a non-empty promo price), the promo price
		// replaces the regular one in the same view, so no strike-through is used.
		if( item.sPromo.equals("Y") && !item.sPricePromo.isEmpty() ) {
			holder.tv_price.setText(item.sPricePromoCurrency);
		}
		else
		{
			holder.tv_price.setText(item.sPriceCurrency);
		}
		// Image URL
		if( !item.sImages.isEmpty() )
		{
			// Extract the first image
			String[] sImages = item.sImages.split(";");
			// Only the first entry of the semicolon-separated image list is loaded.
			String sImageUrl = context.getString(R.string.http_object_folder) +sImages[0];
			Picasso.get().load(sImageUrl)
				.transform(new BitmapTransform(800, 800))
				.placeholder(R.drawable.ic_no_picture)
				.error(R.drawable.ic_no_picture)
				.into(holder.img_picture);
			UtilsApp.updateBorder(holder.img_picture);
		}
		else
		{
			// No image: load the folder URL, the error drawable is shown
			String sImageUrl = context.getString(R.string.http_object_folder);
			Picasso.get().load(sImageUrl)
				.transform(new BitmapTransform(800, 800))
				.placeholder(R.drawable.ic_no_picture)
				.error(R.drawable.ic_no_picture)
				.into(holder.img_picture);
			UtilsApp.updateBorder(holder.img_picture);
		}
		// Both views are set in each branch, so a recycled row never keeps a hidden price or a
		// sold label from its previous item; GONE removes the price's space entirely.
		if( Session._sShowSold.equals("Y") && item.nStock == 0 )
		{
			holder.tv_sold.setVisibility(View.VISIBLE);
			holder.tv_price.setVisibility(View.GONE);
		}
		else
		{
			holder.tv_sold.setVisibility(View.GONE);
			holder.tv_price.setVisibility(View.VISIBLE);
		}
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
		// Readers of this tag must cast it back to a String[] holding the id as text.
		holder.img_picture.setTag(tag);
	}
}
