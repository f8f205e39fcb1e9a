/*
 * Shows subscription bills through ArrayObjectAdapter. newView caches a row's views in a
 * ViewHolder stored as the view's tag, and bindView shows the requested month and the amount, then
 * picks one of three states. A bill with a PayPal id and a positive amount shows as paid, with its
 * payment date and id. A bill with no PayPal id and a zero amount shows as free, and any other
 * combination shows the amount with the unpaid bill icon.
 */
package com.calmenia.mbc.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Subscription;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;

public class SubscriptionAdapter extends ArrayObjectAdapter<Subscription> {
	/**
	 * Constructor
	 * @param context
	 */
	public SubscriptionAdapter(Context context)
	{
		super(context, R.layout.view_subscription);
	}

	/**
	 * Class ViewHolder
	 */
	static class ViewHolder {
		private TextView tv_requested_date;
		private TextView tv_amount;
		private TextView tv_amount_paid;
		private ImageView img_bill;
		private ImageView img_bill_done;
	}

	/**
	 * Create view
	 */
	@Override
	protected View newView(Context context, ViewGroup parent, int position) {
		View view = super.newView(context, parent, position);
		ViewHolder holder = new ViewHolder();
		holder.tv_requested_date = view.findViewById(R.id.tv_requested_date);
		holder.tv_amount = view.findViewById(R.id.tv_amount);
		holder.tv_amount_paid = view.findViewById(R.id.tv_amount_paid);
		holder.img_bill = view.findViewById(R.id.img_bill);
		holder.img_bill_done = view.findViewById(R.id.img_bill_done);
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
	protected void bindView(View view, Context context, Subscription item, int position) {
		super.bindView(view, context, item, position);
		ViewHolder holder = (ViewHolder) view.getTag();
		if (item == null) {
			return;
		}
		// Converts the "yyyy-MM-dd" request date into the month name and year, all in capitals.
		holder.tv_requested_date.setText(UtilsDate.timeStampConverter(item.sDateRequested, "yyyy-MM-dd", "MMMM yyyy").toUpperCase());
		holder.tv_amount.setText(UtilsApp.formatPrice(item.fAmount.doubleValue(), Session._sDefaultCurrency));
		// fAmount is a boxed number, unboxed here for the comparison; a PayPal id with a zero
		// amount does not count as paid and falls through to the last branch.
		if( !item.sPaypalId.isEmpty() && item.fAmount > 0 )
		{
			holder.tv_amount.setVisibility(View.GONE);
			holder.tv_amount_paid.setVisibility(View.VISIBLE);
			holder.img_bill_done.setVisibility(View.VISIBLE);
			holder.img_bill.setVisibility(View.GONE);
			// The amount_paid string takes three values in order: the formatted amount, the
			// payment date as day, month name and year with its first letter capitalised, and the
			// PayPal id.
			holder.tv_amount_paid.setText(context.getString(R.string.amount_paid,
				UtilsApp.formatPrice(item.fAmount.doubleValue(), Session._sDefaultCurrency),
				UtilsApp.capitalize(UtilsDate.timeStampConverter(item.sDatePayment, "yyyy-MM-dd", "dd MMMM yyyy")),
				item.sPaypalId));
		}
		else if( item.sPaypalId.isEmpty() && item.fAmount.doubleValue() == 0 )
		{
			holder.tv_amount.setVisibility(View.GONE);
			holder.tv_amount_paid.setVisibility(View.VISIBLE);
			holder.img_bill_done.setVisibility(View.VISIBLE);
			holder.img_bill.setVisibility(View.GONE);
			holder.tv_amount_paid.setText(context.getString(R.string.amount_free));
		}
		else
		{
			// Every branch sets all four views, so a recycled row never keeps the paid or free
			// state of an earlier bill.
			holder.tv_amount.setVisibility(View.VISIBLE);
			holder.tv_amount_paid.setVisibility(View.GONE);
			holder.img_bill_done.setVisibility(View.GONE);
			holder.img_bill.setVisibility(View.VISIBLE);
		}
	}
}
