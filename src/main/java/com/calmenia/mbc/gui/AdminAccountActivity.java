/*
 * Shows one customer account to an admin and offers removal, email, voucher creation and order
 * history. The account is chosen by the email passed in the intent extra. On each resume,
 * updateView finds the first Session account with that email, fills the fields, and lists that
 * account's vouchers from Session._all_vouchers. Removal is a chain: RemoveAccount reports to
 * onRemoveAccountDone, which starts GetAllAccounts, and onGetAllAccountsDone closes the screen
 * whether or not either task succeeded.
 */
package com.calmenia.mbc.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.civ.CircleImageView;
import com.calmenia.mbc.data.Account;
import com.calmenia.mbc.data.Voucher;
import com.calmenia.mbc.task.getAllAccounts.GetAllAccounts;
import com.calmenia.mbc.task.removeAccount.RemoveAccount;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;
import com.squareup.picasso.Picasso;

public class AdminAccountActivity extends AppCompatActivity implements
		View.OnClickListener,
		RemoveAccount.RemoveAccountObservable,
		GetAllAccounts.GetAllAccountsObservable
{
	/**
	 * Set by updateView from the Session entry whose email matches sEmail, and used by every click
	 * handler.
	 */
	private Account account;
	private TextView tv_vouchers, tv_remove, tv_voucher;
	private TextView tv_email;
	private TextView tv_first_name;
	private TextView tv_family_name;
	private TextView tv_street_address;
	private TextView tv_zip_code_address;
	private TextView tv_city_address;
	private TextView tv_country_address;
	private CircleImageView civ_avatar;
	/**
	 * Lookup key read once from the EXTRA_MGG_EMAIL extra in onCreate.
	 */
	private String sEmail;
	
	// PUBLIC FUNCTION
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{			
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_account);
		setTitle(R.string.app_name);
		
		sEmail = getIntent().getStringExtra("EXTRA_MGG_EMAIL");
		
		try
		{
			ActionBar actionbar = getSupportActionBar();
			if (actionbar != null) 
			{
				actionbar.setDisplayHomeAsUpEnabled(true);
				actionbar.setHomeButtonEnabled(true);
				actionbar.setElevation(2);
				UtilsApp.setSubTitle(actionbar);
			}
		}
		catch (NullPointerException e) {}
		
		tv_email = findViewById(R.id.tv_email);
		tv_first_name = findViewById(R.id.tv_first_name);
		tv_family_name = findViewById(R.id.tv_family_name);
		tv_street_address = findViewById(R.id.tv_street_address);
		tv_zip_code_address = findViewById(R.id.tv_zip_code_address);
		tv_city_address = findViewById(R.id.tv_city_address);
		tv_country_address = findViewById(R.id.tv_country_address);

		civ_avatar = findViewById(R.id.civ_avatar);

		tv_remove = findViewById(R.id.tv_remove);
		TextView tv_send = findViewById(R.id.tv_send);
		tv_voucher = findViewById(R.id.tv_voucher);
		tv_vouchers = findViewById(R.id.tv_vouchers);
		TextView tv_his_orders = findViewById(R.id.tv_his_orders);

		tv_remove.setOnClickListener(this);
		tv_send.setOnClickListener(this);
		tv_voucher.setOnClickListener(this);
		tv_his_orders.setOnClickListener(this);
	}

	@Override
	public boolean onSupportNavigateUp() 
	{
		finish();
		return true;
	}
	
	@Override
	public void onResume() 
	{
		// Runs on every resume, so the screen is rebuilt from Session's current lists each time
		// the admin returns from another screen.
		updateView();
		super.onResume();
	}

	private void updateView()
	{
		for(Account account : Session._accounts)
		{
			// Only the first account with this email is used; any later duplicates are ignored.
			if(account.sEmail.equals(sEmail))
			{
				this.account = new Account(account);
				break;
			}
		}

		// From here on, the plain name account refers to the field, since the loop variable is out
		// of scope.
		tv_email.setText(this.account.sEmail);
		tv_first_name.setText(this.account.sFirstName);
		tv_family_name.setText(this.account.sFamilyName);
		tv_street_address.setText(this.account.sStreetAddress);
		tv_zip_code_address.setText(this.account.sZipCodeAddress);
		tv_city_address.setText(this.account.sCityAddress);
		tv_country_address.setText(this.account.sCountryAddress);

		StringBuilder sVouchers = new StringBuilder();
		String sDate, sPrice, sVoucherDescription;
		double value;
		for(Voucher voucher : Session._all_vouchers)
		{
			if(voucher.sEmail.equals(account.sEmail))
			{
				// The voucher date is read as yyyy-MM-dd and shown as dd MMM yyyy.
				sDate = UtilsDate.timeStampConverter(voucher.sDate, "yyyy-MM-dd", "dd MMM yyyy");
				// Only AMOUNT and PERCENTAGE vouchers are described; a voucher of any other type
				// adds nothing.
				if(voucher.sType.equals("AMOUNT"))
				{
					sPrice = UtilsApp.formatPrice(voucher.sValue, Session._sDefaultCurrency);
					sVoucherDescription = getString(R.string.voucher_description, sPrice, sDate);
					sVouchers.append(sVoucherDescription);
				}
				else if(voucher.sType.equals("PERCENTAGE"))
				{
					// Commas become dots before parsing, so a stored "12,5" is read as 12.5.
					value = Double.parseDouble(voucher.sValue.replace(",", "."));
					sVoucherDescription = getString(R.string.voucher_description_percent,
							value,
							getString(R.string.voucher_percent),
							sDate);
					sVouchers.append(sVoucherDescription);
				}
			}
		}
		// With no matching vouchers, tv_vouchers is left as it was rather than cleared.
		if(sVouchers.length()>0){tv_vouchers.setText(sVouchers.toString());}

		// The avatar URL is the avatar folder resource, the account email and ".jpg"; no_avatar
		// shows while loading and if loading fails.
		String sPath = getString(R.string.http_avatar_folder) + account.sEmail + ".jpg";
		Picasso.get().load(sPath)
				.placeholder(R.drawable.no_avatar)
				.error(R.drawable.no_avatar)
				.into(civ_avatar);

		// A WAITING account can be removed but gets no voucher button; any other status shows the
		// reverse.
		if(account.sStatus.equals("WAITING"))
		{
			tv_remove.setVisibility(View.VISIBLE);
			tv_voucher.setVisibility(View.GONE);
		}
		else
		{
			tv_remove.setVisibility(View.GONE);
			tv_voucher.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.tv_remove)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.mipmap.ic_logo);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.confirm_remove_account);
			builder.setPositiveButton(R.string.dialog_yes, (dialog, which) ->
			{
				// Removal takes the email and the account type, and this activity is then
				// registered to receive the result in onRemoveAccountDone.
				RemoveAccount.getInstance().startTask(account.sEmail, account.sType);
				RemoveAccount.getInstance().setObserver(this);
				dialog.dismiss();
			});
			builder.setNegativeButton(R.string.dialog_no, (dialog, which) ->
			{
				dialog.dismiss();
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		else if(v.getId() == R.id.tv_send)
		{
			Intent intent = new Intent(this, EmailActivity.class);
			// An empty reference extra and the CONTACT_NO_COMMAND type go to EmailActivity along
			// with the email and a greeting title built from the full name.
			intent.putExtra("EXTRA_MGG_PAYPAL_REF", "");
			intent.putExtra("EXTRA_MGG_EMAIL", account.sEmail);
			intent.putExtra("EXTRA_MGG_TITLE", getString(R.string.hello, account.sFirstName + " " + account.sFamilyName));
			intent.putExtra("EXTRA_MGG_EMAIL_TYPE", "CONTACT_NO_COMMAND");
			startActivity(intent);
		}
		else if(v.getId() == R.id.tv_voucher)
		{
			Intent intent = new Intent(this, AdminCreateVoucherActivity.class);
			intent.putExtra("EXTRA_MGG_EMAIL", account.sEmail);
			intent.putExtra("EXTRA_MGG_TITLE", getString(R.string.hello, account.sFirstName + " " + account.sFamilyName));
			startActivity(intent);
		}
		else if(v.getId() == R.id.tv_his_orders)
		{
			Intent intent = new Intent(this, AdminAllOrdersActivity.class);
			// HIS_COMMANDS, the email and the full name are passed so AdminAllOrdersActivity can
			// list this account's orders.
			intent.putExtra("EXTRA_MGG_COMMAND_LIST_TYPE", "HIS_COMMANDS");
			intent.putExtra("EXTRA_MGG_COMMAND_EMAIL", account.sEmail);
			intent.putExtra("EXTRA_MGG_COMMAND_NAME", account.sFirstName + " " + account.sFamilyName);
			startActivity(intent);
		}
	}

	@Override
	public void onRemoveAccountDone(boolean isSuccess)
	{
		// The account list is reloaded even after a failed removal, so Session._accounts matches
		// what the task left.
		if(!isSuccess){Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();}
		GetAllAccounts.getInstance().startTask();
		GetAllAccounts.getInstance().setObserver(this);
	}

	@Override
	public void onGetAllAccountsDone(boolean isSuccess)
	{
		if(!isSuccess){Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_LONG).show();}
		// The screen closes after the reload whether it succeeded or not.
		finish();
	}
}
