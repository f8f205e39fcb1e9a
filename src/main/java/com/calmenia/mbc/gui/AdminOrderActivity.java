/*
 * Shows every order line that shares one PayPal payment reference, taken from the shared
 * Session._all_orders list, and lets the viewer act on that payment as a whole. onCreate reads the
 * list type and the reference from the intent, selects the matching orders and wires the views.
 * updateView fills the summary from those orders, and updateButtonsVisibility chooses which action
 * buttons appear. Each action in onClick stamps a date on the matching Order objects, passes them
 * to the SetOrder singleton and, except for closing, opens EmailActivity. onSetOrderDone then
 * starts the GetAllOrders singleton, and onGetAllOrdersDone rebuilds the list and reruns both
 * update methods; while either task runs, the list and toolbar stay hidden behind the progress
 * bar.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.AdminOrderAdapter;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.task.getAllOrders.GetAllOrders;
import com.calmenia.mbc.task.setOrder.SetOrder;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;

import java.util.ArrayList;

/**
 * Registers itself as observer of both singleton tasks, so their completion callbacks
 * (onSetOrderDone, onGetAllOrdersDone) arrive on this activity.
 */
public class AdminOrderActivity
		extends AppCompatActivity
		implements View.OnClickListener, SetOrder.SetOrderObservable, GetAllOrders.GetAllOrdersObservable
	{
	private ProgressBar 	progressBar;
	private ListView 		lv_command;
	/**
	 * Shows listOrders; it is given the list again after every successful reload.
	 */
	private AdminOrderAdapter	adapter;
	
	/**
	 * Orders whose sPaypalRef matches this screen's reference, in the order they appear in
	 * Session._all_orders; filled in onCreate and rebuilt only after a successful reload.
	 */
	private ArrayList<Order> 	listOrders;

	/**
	 * These summary values are overwritten for each matching order in updateView, so when several
	 * orders match, the last one in Session._all_orders decides them; sEmail is also the recipient
	 * handed to EmailActivity.
	 */
	private String sName 			= "";
	private String sExpeditionName 	= "";
	private String sEmail 			= "";
	private String sDatePayment 	= "";
	private String sAddress1 		= "";
	private String sAddress2 		= "";
	/**
	 * Key that selects this screen's orders: each loop in the class compares an order's sPaypalRef
	 * against it with equals.
	 */
	private String sPaypalRef 		= "";
	
	private LinearLayout	toolbar_command;
	/**
	 * These four flags come from the list-type extra, and updateButtonsVisibility applies them as
	 * overrides after the status-based choice of buttons.
	 */
	private boolean			bCancelledAndArchive;
	private boolean			bInProgress;
	private boolean			bUserCommand;
	private boolean			bHisCommands;
	/**
	 * True unless some matching order has an empty sDownloadLink; it is computed once in onCreate
	 * and stays true when no order matches.
	 */
	private boolean 		bAllDownload;
	
	private ImageView		img_open_close;

	private TextView 	tv_name;
	private TextView    tv_expedition_name;
	private TextView    tv_shipping_address;
	private TextView    tv_pick_up_at_store;
	private TextView    tv_address1;
	private TextView    tv_address2;
	private TextView    tv_title_google_maps;
	private TextView    tv_name_store;
	private TextView    tv_address_store;
	
	private TextView    tv_nb_article;
	private TextView    tv_total;
	private TextView    tv_shipping_price;
	private TextView    tv_price;
	private TextView    tv_discount_price;
	
	private TextView 	tv_paypal_ref;
	
	private TextView 	tv_contact;
	private TextView 	tv_contact_from_user;
	private TextView 	tv_send;
	private TextView 	tv_confirm_available_at_store;
	private TextView 	tv_cancel;
	private TextView 	tv_close;
	private TextView 	tv_close_pick_up;
	
	/**
	 * Stored in the saved-state bundle and restored in onCreate, so they survive activity
	 * recreation.
	 */
	private boolean 	bIsGetAllOrdersDone;
	private boolean 	bIsSetOrderDone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_order);

		// The action bar may be absent, so it is null-checked; any NullPointerException while
		// setting it up is only logged.
		try
			{
			ActionBar ab = getSupportActionBar();
			if (ab!=null)
				{
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setHomeButtonEnabled(true);
				ab.setElevation(2);
				UtilsApp.setSubTitle(ab);
				}

			}
		catch (NullPointerException e)
			{
			e.printStackTrace();
			}

		// The list type says which list opened this screen, and it decides which buttons are
		// allowed.
		String sListType=getIntent().getStringExtra("EXTRA_MGG_COMMAND_LIST_TYPE");
		bCancelledAndArchive=false;
		bInProgress=false;
		bUserCommand=false;
		bHisCommands=false;
		if (sListType!=null)
			{
			// At most one of these can be true, because each compares the same string to a
			// different literal; an absent or unknown type leaves all four false, so the
			// status-based buttons apply unchanged.
			bCancelledAndArchive=sListType.equals("CANCEL_ARCHIVE");
			bInProgress=sListType.equals("IN_PROGRESS");
			bUserCommand=sListType.equals("USER_COMMAND");
			bHisCommands=sListType.equals("HIS_COMMANDS");
			}
		sPaypalRef=getIntent().getStringExtra("EXTRA_MGG_PAYPAL_REF");
		listOrders=new ArrayList<>();
		bAllDownload = true;
		// Example: with three orders in the session, two of them carrying this reference and one
		// of those having an empty download link, listOrders gets 2 entries and bAllDownload
		// becomes false.
		for (Order order : Session._all_orders)
			{
			if (order.sPaypalRef.equals(sPaypalRef))
				{
				listOrders.add(order);
				if (order.sDownloadLink.isEmpty())
					{
					bAllDownload = false;
					}
				}
			}

		bIsGetAllOrdersDone=false;
		bIsSetOrderDone=false;
		// On recreation, the flags saved by onSaveInstanceState replace the false defaults set
		// just above.
		if (savedInstanceState!=null)
			{
			bIsGetAllOrdersDone=savedInstanceState.getBoolean("bIsGetAllOrdersDone");
			bIsSetOrderDone=savedInstanceState.getBoolean("bIsSetOrderDone");
			}

		progressBar=findViewById(R.id.progressBar);
		lv_command=findViewById(R.id.lv_command);
		tv_total=findViewById(R.id.tv_total);
		tv_shipping_price=findViewById(R.id.tv_shipping_price);
		tv_price=findViewById(R.id.tv_price);
		tv_discount_price=findViewById(R.id.tv_discount_price);
		tv_nb_article=findViewById(R.id.tv_nb_article);
		tv_contact=findViewById(R.id.tv_contact);
		tv_contact_from_user=findViewById(R.id.tv_contact_from_user);
		tv_send=findViewById(R.id.tv_send);
		tv_confirm_available_at_store=findViewById(R.id.tv_confirm_available_at_store);
		tv_cancel=findViewById(R.id.tv_cancel);
		tv_close=findViewById(R.id.tv_close);
		tv_close_pick_up=findViewById(R.id.tv_close_pick_up);
		tv_name=findViewById(R.id.tv_name);
		tv_expedition_name=findViewById(R.id.tv_expedition_name);
		tv_shipping_address=findViewById(R.id.tv_shipping_address);
		tv_pick_up_at_store =findViewById(R.id.tv_pick_up_at_store);
		tv_address1=findViewById(R.id.tv_address1);
		tv_address2=findViewById(R.id.tv_address2);
		tv_title_google_maps=findViewById(R.id.tv_title_google_maps);
		tv_name_store=findViewById(R.id.tv_name_store);
		tv_address_store=findViewById(R.id.tv_address_store);
		toolbar_command=findViewById(R.id.toolbar_command);
		tv_paypal_ref=findViewById(R.id.tv_paypal_ref);

		img_open_close=findViewById(R.id.img_open_close);
		
		// The adapter is attached before it gets items, so the list is populated as soon as the
		// layout draws.
		adapter=new AdminOrderAdapter(this);
		lv_command.setAdapter(adapter);
		adapter.setItems(listOrders);
		adapter.notifyDataSetChanged();

		tv_contact.setOnClickListener(this);
		tv_send.setOnClickListener(this);
		tv_confirm_available_at_store.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		tv_close.setOnClickListener(this);
		tv_close_pick_up.setOnClickListener(this);
		tv_contact_from_user.setOnClickListener(this);
		img_open_close.setOnClickListener(this);
		
		tv_title_google_maps.setOnClickListener(this);
		tv_name_store.setOnClickListener(this);
		tv_address_store.setOnClickListener(this);
		
		// An update started by an earlier instance of this screen may still be running;
		// re-registering makes its result reach this instance.
		if (SetOrder.getInstance().isInProgress())
			{
			SetOrder.getInstance().setObserver(this);
			}
		// The summary is filled before the buttons are chosen; both read the same matching orders.
		updateView();
		updateButtonsVisibility();
		}

	@Override
	public boolean onSupportNavigateUp()
		{
		// Up navigation just closes this screen and returns true to mark the event as handled.
		finish();
		return true;
		}

	@Override
	public void onResume()
		{
		super.onResume();
		// Both singletons may have been started while this activity was paused or recreated, so
		// each one still running is reattached before the view is refreshed.
		if (GetAllOrders.getInstance().isInProgress())
			{
			GetAllOrders.getInstance().setObserver(this);
			}
		if (SetOrder.getInstance().isInProgress())
			{
			SetOrder.getInstance().setObserver(this);
			}

		updateView();
		}
	
	private void updateView()
		{
		// While either task is running, the progress bar replaces the list and the action toolbar
		// so no second action can be started.
		if (SetOrder.getInstance().isInProgress() || GetAllOrders.getInstance().isInProgress())
			{
			progressBar.setVisibility(View.VISIBLE);
			lv_command.setVisibility(View.GONE);
			toolbar_command.setVisibility(View.GONE);
			}
		else
			{
			toolbar_command.setVisibility(View.VISIBLE);
			lv_command.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			}
		
		int nNbArticle=0;
		String sArg0="";
		String sShippingMode="";
		double dTotalPrice=0;
		double dTotalPriceItem=0;
		double dTotalPriceShipping=0;
		double dTotalPriceDiscount=0;
		String sTime="";
		String sCancelationTime="";
		String sDateEnd="";

		// Reads Session._all_orders directly instead of listOrders, so the summary reflects
		// whatever the shared list holds at call time.
		for (Order order : Session._all_orders)
			{
			if (order.sPaypalRef.equals(sPaypalRef))
				{
				// Item counts add up across orders; for example, lines of 2 and 3 items show 5
				// articles.
				nNbArticle+=order.nNbItem;

				sName=order.sName;
				sExpeditionName=order.sFirstName+" "+order.sFamilyName;
				sEmail=order.sEmail;
				sAddress1=order.sStreetAddress;
				// Example: zip "1000" and city "Town" give "1000 Town" with no country, or "1000
				// Town, Land" when the country is "Land".
				if (order.sCountryAddress.isEmpty())
					{
					sAddress2=order.sZipCodeAddress+" "+order.sCityAddress;
					}
				else
					{
					sAddress2=order.sZipCodeAddress+" "+order.sCityAddress+", "+order.sCountryAddress;
					}

				// Each order adds price plus shipping minus discount. For example, orders (10, 2,
				// 1) and (5, 0, 0) give a total of 16, items 15, shipping 2 and discount 1. A
				// non-numeric string makes parseDouble throw NumberFormatException, and nothing
				// here catches it.
				dTotalPrice+=Double.parseDouble(order.sPrice) + Double.parseDouble(order.sShippingPrice)- Double.parseDouble(order.sDiscountPrice);
				dTotalPriceItem+=Double.parseDouble(order.sPrice);
				dTotalPriceShipping+=Double.parseDouble(order.sShippingPrice);
				dTotalPriceDiscount+=Double.parseDouble(order.sDiscountPrice);

				// Dates are stored as yyyy-MM-dd and turned into display text here; later, a
				// non-empty converted string marks that stage as reached.
				sDatePayment= UtilsDate.timeStampConverter(order.sDatePayment, "yyyy-MM-dd", "d MMMM yyyy");

				sTime= UtilsDate.timeStampConverter(order.sDateExpedition, "yyyy-MM-dd", "EEEE d MMM yyyy");
				sCancelationTime= UtilsDate.timeStampConverter(order.sDateCancelation, "yyyy-MM-dd", "EEEE d MMM yyyy");
				sDateEnd= UtilsDate.timeStampConverter(order.sDateEnd, "yyyy-MM-dd", "EEEE d MMM yyyy");

				// Like the other summary fields, the shipping mode comes from the last matching
				// order.
				sShippingMode=order.sShippingMode;
				}
			}
		
		// The payer line combines account name and email; both stay empty when no order matched.
		sArg0=sName +" / "+ sEmail;
		tv_name.setText(getString(R.string.payment_done_by, sArg0));
		
		// Store pickup hides the delivery address and shows the store name and address instead,
		// which are tappable to open a map.
		if (sShippingMode.equals("AT_STORE"))
			{
			tv_shipping_address.setVisibility(View.GONE);
			tv_expedition_name.setVisibility(View.GONE);
			tv_address1.setVisibility(View.GONE);
			tv_address2.setVisibility(View.GONE);
			tv_title_google_maps.setVisibility(View.VISIBLE);
			tv_name_store.setVisibility(View.VISIBLE);
			tv_address_store.setVisibility(View.VISIBLE);

			tv_name_store.setText(Session._sStoreName);
			tv_address_store.setText(Session._sStoreAddress);
			
			// Status precedence is end date, then cancellation, then expedition date, then
			// pending, so a finished order shows as finished even if it also has a cancellation
			// date.
			if (!sDateEnd.isEmpty())
				{
				tv_pick_up_at_store.setText(getString(R.string.pick_up_at_store_done_on, sDateEnd));
				}
			else if (!sCancelationTime.isEmpty())
				{
				// A cancelled pickup hides every price line and the store details, leaving only
				// the status and the item list.
				tv_pick_up_at_store.setText(getString(R.string.cancelled, sCancelationTime));
				tv_nb_article.setVisibility(View.GONE);
				tv_price.setVisibility(View.GONE);
				tv_total.setVisibility(View.GONE);
				tv_shipping_price.setVisibility(View.GONE);
				tv_discount_price.setVisibility(View.GONE);
				tv_title_google_maps.setVisibility(View.GONE);
				tv_name_store.setVisibility(View.GONE);
				tv_address_store.setVisibility(View.GONE);
				}
			else if (!sTime.isEmpty())
				{
				tv_pick_up_at_store.setText(getString(R.string.available_at_store_on, sTime));
				}
			else 
				{
				tv_pick_up_at_store.setText(getString(R.string.to_deliver_for_pick_up_at_store));
				}
			}
		else if (sShippingMode.equals("DOWNLOAD") && bAllDownload)
			{
			// This branch is taken only when the mode is DOWNLOAD and every matching line has a
			// download link; otherwise a DOWNLOAD payment falls through to the address layout
			// below.
			tv_shipping_address.setVisibility(View.GONE);
			tv_expedition_name.setVisibility(View.GONE);
			tv_address1.setVisibility(View.GONE);
			tv_address2.setVisibility(View.GONE);
			tv_title_google_maps.setVisibility(View.GONE);
			tv_name_store.setVisibility(View.GONE);
			tv_address_store.setVisibility(View.GONE);
			tv_pick_up_at_store.setText(R.string.download_item);
			}
		else
			{
			// Visibility is set explicitly in every branch, so repeated calls after a reload leave
			// no views from a previous layout showing.
			tv_shipping_address.setVisibility(View.VISIBLE);
			tv_expedition_name.setVisibility(View.VISIBLE);
			tv_address1.setVisibility(View.VISIBLE);
			tv_address2.setVisibility(View.VISIBLE);
			tv_title_google_maps.setVisibility(View.GONE);
			tv_name_store.setVisibility(View.GONE);
			tv_address_store.setVisibility(View.GONE);

			tv_expedition_name.setText(sExpeditionName.toUpperCase());
			tv_address1.setText(sAddress1);
			tv_address2.setText(sAddress2);
			
			// The same precedence as the pickup branch applies, with delivery wording instead.
			if (!sDateEnd.isEmpty())
				{
				tv_pick_up_at_store.setText(getString(R.string.end_on, sDateEnd));
				}
			else if (!sCancelationTime.isEmpty())
				{
				// Cancellation hides the address and all price lines, and these views stay hidden
				// until another branch sets them visible again.
				tv_pick_up_at_store.setText(getString(R.string.cancelled, sCancelationTime));
				tv_shipping_address.setVisibility(View.GONE);
				tv_expedition_name.setVisibility(View.GONE);
				tv_address1.setVisibility(View.GONE);
				tv_address2.setVisibility(View.GONE);
				tv_title_google_maps.setVisibility(View.GONE);
				tv_name_store.setVisibility(View.GONE);
				tv_address_store.setVisibility(View.GONE);
				tv_nb_article.setVisibility(View.GONE);
				tv_price.setVisibility(View.GONE);
				tv_total.setVisibility(View.GONE);
				tv_shipping_price.setVisibility(View.GONE);
				tv_discount_price.setVisibility(View.GONE);
				}
			else if (!sTime.isEmpty())
				{
				tv_pick_up_at_store.setText(getString(R.string.deliver_on, sTime));
				}
			else 
				{
				tv_pick_up_at_store.setText(getString(R.string.to_deliver));
				}
			}

		// The count selects the plural form and is also the format argument, so 1 and 5 pick
		// different wordings.
		tv_nb_article.setText(getResources().getQuantityString(R.plurals.nb_article, nNbArticle, nNbArticle));

		// Every amount is formatted in the session's default currency, whatever currency the
		// orders were paid in.
		sArg0= UtilsApp.formatPrice(dTotalPriceItem, Session._sDefaultCurrency);
		tv_price.setText(getString(R.string.total_item_price, sArg0));

		sArg0=UtilsApp.formatPrice(dTotalPriceShipping, Session._sDefaultCurrency);
		tv_shipping_price.setText(getString(R.string.total_shipping_price, sArg0));

		sArg0=UtilsApp.formatPrice(dTotalPriceDiscount, Session._sDefaultCurrency);
		tv_discount_price.setText(getString(R.string.total_discount_price, sArg0));
		
		sArg0=UtilsApp.formatPrice(dTotalPrice, Session._sDefaultCurrency);
		// The total line also carries the payment date, taken from the last matching order.
		tv_total.setText(getString(R.string.total_price_paid, sArg0, sDatePayment));
		
		tv_paypal_ref.setText(sPaypalRef);
		}
	
	private void updateButtonsVisibility()
		{
		// These flags are true if any matching order meets the condition, not all of them; for
		// example, one shipped line out of three is enough to treat the whole payment as shipped.
		boolean bIsShipped=false;
		// true as soon as one order of this payment is found
		boolean bFound=false;
		boolean bAtStore=false;
		boolean bIsEnd=false;
		boolean bIsCancel=false;
		for (Order order : Session._all_orders)
			{
			if (order.sPaypalRef.equals(sPaypalRef))
				{
				if (!order.sDateExpedition.isEmpty())
					{
					bIsShipped = true;
					}
				if (!order.sDateCancelation.isEmpty())
					{
					bIsCancel = true;
					}
				if (!order.sDateEnd.isEmpty())
					{
					bIsEnd = true;
					}
				bFound = true;
				if (order.sShippingMode.equals("AT_STORE"))
					{
					bAtStore = true;
					}
				}
			}
		
		// A shipped payment can only be contacted or closed; the close button variant depends on
		// whether any line is store pickup.
		if (bIsShipped)
			{
			tv_contact.setVisibility(View.VISIBLE);
			tv_send.setVisibility(View.GONE);
			tv_confirm_available_at_store.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
			tv_contact_from_user.setVisibility(View.GONE);

			if (bAtStore)
				{
				tv_close_pick_up.setVisibility(View.VISIBLE);
				tv_close.setVisibility(View.GONE);
				}
			else
				{
				tv_close_pick_up.setVisibility(View.GONE);
				tv_close.setVisibility(View.VISIBLE);
				}
			}
		else if (!bFound)
			{
			// No order matched this reference, so only the contact button stays visible.
			tv_contact.setVisibility(View.VISIBLE);
			tv_send.setVisibility(View.GONE);
			tv_confirm_available_at_store.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
			tv_contact_from_user.setVisibility(View.GONE);
			tv_close.setVisibility(View.GONE);
			tv_close_pick_up.setVisibility(View.GONE);
			}
		else
			{
			// A payment that is not yet shipped can be confirmed or sent (store pickup or
			// delivery), or cancelled.
			tv_contact.setVisibility(View.VISIBLE);
			
			if (bAtStore)
				{
				tv_confirm_available_at_store.setVisibility(View.VISIBLE);
				tv_send.setVisibility(View.GONE);
				}
			else
				{
				tv_confirm_available_at_store.setVisibility(View.GONE);
				tv_send.setVisibility(View.VISIBLE);
				}

			tv_cancel.setVisibility(View.VISIBLE);
			tv_contact_from_user.setVisibility(View.GONE);
			tv_close.setVisibility(View.GONE);
			tv_close_pick_up.setVisibility(View.GONE);
			}
		
		// The list-type overrides run after the status choice, and later ones win: an archived
		// list hides every action except contact.
		if (bCancelledAndArchive)
			{
			tv_send.setVisibility(View.GONE);
			tv_confirm_available_at_store.setVisibility(View.GONE);
			tv_contact_from_user.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
			tv_close.setVisibility(View.GONE);
			tv_close_pick_up.setVisibility(View.GONE);
			}
		
		// A customer viewing their own orders sees only the button to contact the shop, whatever
		// the status.
		if (bUserCommand)
			{
			tv_contact_from_user.setVisibility(View.VISIBLE);
			tv_contact_from_user.setText(getString(R.string.user_contact_boutique, getString(R.string.app_name)));

			tv_contact.setVisibility(View.GONE);
			tv_send.setVisibility(View.GONE);
			tv_confirm_available_at_store.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
			tv_close.setVisibility(View.GONE);
			tv_close_pick_up.setVisibility(View.GONE);
			}
		
		// For one customer's order list, a finished or cancelled payment loses its action buttons
		// but keeps contact.
		if (bHisCommands && (bIsEnd || bIsCancel))
			{
			tv_send.setVisibility(View.GONE);
			tv_confirm_available_at_store.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
			tv_close.setVisibility(View.GONE);
			tv_close_pick_up.setVisibility(View.GONE);
			}
		}
	
	@Override
	public void onClick(View v)
		{
		// Buttons are told apart by view id; a click on any unmatched view does nothing.
		int nId=v.getId();
		
		if (nId==R.id.tv_title_google_maps ||
				nId==R.id.tv_name_store ||
				nId==R.id.tv_address_store)
			{
			try
				{
				// The store address is URL-encoded into a geo query, and the intent is limited to
				// the Google Maps package. If that app is missing, startActivity throws
				// ActivityNotFoundException, which is only logged, so the tap has no visible
				// effect.
				Uri gmmIntentUri = Uri.parse("geo:0,0?q="+ Uri.encode(Session._sStoreAddress));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.setPackage("com.google.android.apps.maps");
				startActivity(mapIntent);
				}
			catch (ActivityNotFoundException e) 
				{
				e.printStackTrace();
				}
			}
		else if (nId== R.id.tv_contact)
			{
			// Opens the email screen addressed to the payer, tagged as a plain contact.
			Intent intent = new Intent(this, EmailActivity.class);
			intent.putExtra("EXTRA_MGG_PAYPAL_REF", sPaypalRef);
			intent.putExtra("EXTRA_MGG_EMAIL", sEmail);
			intent.putExtra("EXTRA_MGG_TITLE", getString(R.string.contact_customer));
			intent.putExtra("EXTRA_MGG_EMAIL_TYPE", "CONTACT");
			startActivity(intent);
			}
		else if (nId==img_open_close.getId())
			{
			// Toggles the toolbar between its natural height and a fixed 80 dp, with the arrow
			// icon switched to match.
			if (toolbar_command.getLayoutParams().height==ViewGroup.LayoutParams.WRAP_CONTENT)
				{
				toolbar_command.getLayoutParams().height= UtilsApp.convertDpToPx(getApplicationContext(),80);
				img_open_close.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_up));
				}
			else
				{
				toolbar_command.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
				img_open_close.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_down));
				}
			
			// The layout params are changed in place, so requestLayout is needed for the new
			// height to take effect.
			toolbar_command.requestLayout();
			}
		else if (nId==tv_contact_from_user.getId())
			{
			// Here the recipient is the shop's contact address from the session, not the payer.
			Intent intent = new Intent(this, EmailActivity.class);
			intent.putExtra("EXTRA_MGG_PAYPAL_REF", sPaypalRef);
			intent.putExtra("EXTRA_MGG_EMAIL", Session._sEmailContact);
			intent.putExtra("EXTRA_MGG_TITLE", getString(R.string.question_about_my_command));
			intent.putExtra("EXTRA_MGG_EMAIL_TYPE", "USER_CONTACT");
			startActivity(intent);
			}
		else if (nId==tv_confirm_available_at_store.getId())
			{
			// Confirming store availability marks every line of this payment as shipped today and
			// sends them all in one update.
			ArrayList<Order> newListOrders=new ArrayList<>();
			ArrayList<Integer> nNbItems=new ArrayList<>();
			double dTotalPriceDiscount=0;
			double dTotalPriceShipping=0;
			String sShippingName="";
			boolean bAtStore=false;
			
			for (Order order : Session._all_orders)
				{
				if (order.sPaypalRef.equals(sPaypalRef))
					{
					// The shared Order objects are changed before the server call, so
					// Session._all_orders already shows the new date even if the update later
					// fails.
					order.sDateExpedition= UtilsDate.getCurrentDate("yyyy-MM-dd");
					newListOrders.add(order);
					dTotalPriceShipping+=Double.parseDouble(order.sShippingPrice);
					dTotalPriceDiscount+=Double.parseDouble(order.sDiscountPrice);
					sShippingName=order.sShippingMode;
					// nNbItems runs parallel to newListOrders, one entry per order; 0 here means
					// no item-count change.
					nNbItems.add(0);
					if (order.sShippingMode.equals("AT_STORE"))
						{
						bAtStore=true;
						}
					}

				}
			
			// The store flag comes from the last matching order's mode, while the local bAtStore
			// below is true if any line is store pickup.
			SetOrder.getInstance().startTask(newListOrders, sPaypalRef, nNbItems, "", dTotalPriceDiscount, dTotalPriceShipping, sShippingName.equals("AT_STORE"));
			SetOrder.getInstance().setObserver(this);

			// The buttons are switched to the shipped state right away, matching what
			// updateButtonsVisibility will choose after the reload.
			progressBar.setVisibility(View.VISIBLE);
			toolbar_command.setVisibility(View.GONE);
			lv_command.setVisibility(View.GONE);
			tv_contact.setVisibility(View.VISIBLE);
			tv_send.setVisibility(View.GONE);
			tv_confirm_available_at_store.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
			
			if (bAtStore)
				{
				tv_close_pick_up.setVisibility(View.VISIBLE);
				tv_close.setVisibility(View.GONE);
				}
			else
				{
				tv_close_pick_up.setVisibility(View.GONE);
				tv_close.setVisibility(View.VISIBLE);
				}

			// The customer email screen opens at once, while the update task runs in the
			// background.
			Intent intent = new Intent(this, EmailActivity.class);
			intent.putExtra("EXTRA_MGG_PAYPAL_REF", sPaypalRef);
			intent.putExtra("EXTRA_MGG_EMAIL", sEmail);
			intent.putExtra("EXTRA_MGG_TITLE", getString(R.string.information_for_customer));
			intent.putExtra("EXTRA_MGG_EMAIL_TYPE", "AVAILABLE_AT_STORE");
			startActivity(intent);
			}
		else if (nId==tv_send.getId())
			{
			// The same steps as the store confirmation, differing only in the email type passed
			// on.
			ArrayList<Order> newListOrders=new ArrayList<>();
			ArrayList<Integer> nNbItems=new ArrayList<>();
			double dTotalPriceDiscount=0;
			double dTotalPriceShipping=0;
			String sShippingName="";
			boolean bAtStore=false;
			
			for (Order order : Session._all_orders)
				{
				if (order.sPaypalRef.equals(sPaypalRef))
					{
					order.sDateExpedition= UtilsDate.getCurrentDate("yyyy-MM-dd");
					newListOrders.add(order);
					dTotalPriceShipping+=Double.parseDouble(order.sShippingPrice);
					dTotalPriceDiscount+=Double.parseDouble(order.sDiscountPrice);
					sShippingName=order.sShippingMode;
					nNbItems.add(0);
					if (order.sShippingMode.equals("AT_STORE"))
						{
						bAtStore=true;
						}
					}
				}
			
			SetOrder.getInstance().startTask(newListOrders, sPaypalRef, nNbItems, "", dTotalPriceDiscount, dTotalPriceShipping, sShippingName.equals("AT_STORE"));
			SetOrder.getInstance().setObserver(this);

			progressBar.setVisibility(View.VISIBLE);
			toolbar_command.setVisibility(View.GONE);
			lv_command.setVisibility(View.GONE);
			tv_contact.setVisibility(View.VISIBLE);
			tv_send.setVisibility(View.GONE);
			tv_confirm_available_at_store.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
			
			if (bAtStore)
				{
				tv_close_pick_up.setVisibility(View.VISIBLE);
				tv_close.setVisibility(View.GONE);
				}
			else
				{
				tv_close_pick_up.setVisibility(View.GONE);
				tv_close.setVisibility(View.VISIBLE);
				}

			Intent intent = new Intent(this, EmailActivity.class);
			intent.putExtra("EXTRA_MGG_PAYPAL_REF", sPaypalRef);
			intent.putExtra("EXTRA_MGG_EMAIL", sEmail);
			intent.putExtra("EXTRA_MGG_TITLE", getString(R.string.information_for_customer));
			intent.putExtra("EXTRA_MGG_EMAIL_TYPE", "SEND");
			startActivity(intent);
			}
		else if (nId==tv_cancel.getId())
			{
			// Cancelling stamps today's cancellation date on every line of this payment.
			ArrayList<Order> newListOrders=new ArrayList<>();
			ArrayList<Integer> nNbItems=new ArrayList<>();
			double dTotalPriceDiscount=0;
			double dTotalPriceShipping=0;
			String sShippingName="";
			
			for (Order order : Session._all_orders)
				{
				if (order.sPaypalRef.equals(sPaypalRef))
					{
					order.sDateCancelation= UtilsDate.getCurrentDate("yyyy-MM-dd");
					newListOrders.add(order);
					dTotalPriceShipping+=Double.parseDouble(order.sShippingPrice);
					dTotalPriceDiscount+=Double.parseDouble(order.sDiscountPrice);
					sShippingName=order.sShippingMode;
					// Each entry is the negated item count of its order; for example, an order of
					// 3 items adds -3.
					nNbItems.add(order.nNbItem*-1);
					}
				}
			
			SetOrder.getInstance().startTask(newListOrders, sPaypalRef, nNbItems, "", dTotalPriceDiscount, dTotalPriceShipping, sShippingName.equals("AT_STORE"));
			SetOrder.getInstance().setObserver(this);

			progressBar.setVisibility(View.VISIBLE);
			toolbar_command.setVisibility(View.GONE);
			lv_command.setVisibility(View.GONE);
			// All actions, including contact, are hidden until the reload decides the buttons
			// again.
			tv_contact.setVisibility(View.GONE);
			tv_send.setVisibility(View.GONE);
			tv_confirm_available_at_store.setVisibility(View.GONE);
			tv_cancel.setVisibility(View.GONE);
			tv_close.setVisibility(View.GONE);
			tv_close_pick_up.setVisibility(View.GONE);

			Intent intent = new Intent(this, EmailActivity.class);
			intent.putExtra("EXTRA_MGG_PAYPAL_REF", sPaypalRef);
			intent.putExtra("EXTRA_MGG_EMAIL", sEmail);
			intent.putExtra("EXTRA_MGG_TITLE", getString(R.string.app_do_not_monney_back, getString(R.string.app_name)));
			intent.putExtra("EXTRA_MGG_EMAIL_TYPE", "CANCEL");
			startActivity(intent);
			}
		else if (nId==tv_close.getId() || nId==tv_close_pick_up.getId())
			{
			// Closing stamps today's end date on each line and sends the update, without opening
			// an email screen.
			ArrayList<Order> newListOrders=new ArrayList<>();
			ArrayList<Integer> nNbItems=new ArrayList<>();
			double dTotalPriceDiscount=0;
			double dTotalPriceShipping=0;
			String sShippingName="";
			
			for (Order order : Session._all_orders)
				{
				if (order.sPaypalRef.equals(sPaypalRef))
					{
					order.sDateEnd= UtilsDate.getCurrentDate("yyyy-MM-dd");
					newListOrders.add(order);
					dTotalPriceShipping+=Double.parseDouble(order.sShippingPrice);
					dTotalPriceDiscount+=Double.parseDouble(order.sDiscountPrice);
					sShippingName=order.sShippingMode;
					nNbItems.add(0);
					}
				}
			
			SetOrder.getInstance().startTask(newListOrders, sPaypalRef, nNbItems, "", dTotalPriceDiscount, dTotalPriceShipping, sShippingName.equals("AT_STORE"));
			SetOrder.getInstance().setObserver(this);

			progressBar.setVisibility(View.VISIBLE);
			toolbar_command.setVisibility(View.GONE);
			lv_command.setVisibility(View.GONE);
			}
		}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
		{
		// Only the two completion flags are saved; the order list is rebuilt from the session in
		// onCreate.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("bIsGetAllOrdersDone", bIsGetAllOrdersDone);
		savedInstanceState.putBoolean("bIsSetOrderDone", bIsSetOrderDone);
		}
	
	/**
	 * Any update result, success or not, triggers a full reload of the list this screen was opened
	 * from (one customer's orders for "HIS_COMMANDS"), so the screen always reflects the server state.
	 */
	@Override
	public void onSetOrderDone(boolean bSuccess)
		{
		// The flags record that an update finished and that a reload is now pending.
		bIsSetOrderDone=true;
		bIsGetAllOrdersDone=false;
		// For one customer's list, the reload uses the customer email from the intent with
		// bHisCommands as the third argument; otherwise it uses bUserCommand and the signed-in
		// account's email.
		if (bHisCommands) GetAllOrders.getInstance().startTask(bInProgress, bCancelledAndArchive, bHisCommands, getIntent().getStringExtra("EXTRA_MGG_COMMAND_EMAIL"));
		else
		GetAllOrders.getInstance().startTask(bInProgress, bCancelledAndArchive, bUserCommand, Session._account.sEmail);
		GetAllOrders.getInstance().setObserver(this);
		progressBar.setVisibility(View.VISIBLE);
		toolbar_command.setVisibility(View.GONE);
		lv_command.setVisibility(View.GONE);
		}

	@Override
	public void onGetAllOrdersDone(boolean bSuccess)
		{
		// This is set before checking bSuccess, so a failed reload also counts as done.
		bIsGetAllOrdersDone=true;
		if (bSuccess)
			{
			// Only a successful reload refreshes the summary, the list and the buttons; on failure
			// an error toast is shown and the screen comes back as it was before the action.
			listOrders.clear();
			for (Order order : Session._all_orders)
				{
				if (order.sPaypalRef.equals(sPaypalRef))
					{
					listOrders.add(order);
					}
				}

			// finish is called when no order with this reference remains, but the rest of this
			// method still runs on the finishing activity.
			if (listOrders.size()==0)
				{
				finish();
				}

			// The summary and buttons are recomputed from the reloaded orders; bAllDownload is not
			// recalculated here.
			updateView();
			updateButtonsVisibility();
			adapter.setItems(listOrders);
			adapter.notifyDataSetChanged();
			}
		else
			{
			Toast.makeText(this, R.string.error_try_again, Toast.LENGTH_LONG).show();
			}

		// The progress bar is hidden and the list and toolbar are shown whether the reload
		// succeeded or failed.
		progressBar.setVisibility(View.GONE);
		toolbar_command.setVisibility(View.VISIBLE);
		lv_command.setVisibility(View.VISIBLE);
		}
	}
