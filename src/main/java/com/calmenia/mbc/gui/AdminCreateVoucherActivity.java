/*
 * Builds a discount voucher for one customer email passed by the caller, with a value, an amount
 * or percentage type, a validity date one year ahead by default, and a message rebuilt from string
 * templates whenever the value, type or date changes. Sending checks the value and starts
 * AddVoucher. Its callback chains GetAllVouchers and then GetVoucher for the logged-in account,
 * and only GetVoucher's success closes the screen. The selected date is kept in sDate as
 * dd/MM/yyyy and survives rotation through the instance state, while dDate holds the same day for
 * the date picker.
 */
package com.calmenia.mbc.gui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.addVoucher.AddVoucher;
import com.calmenia.mbc.task.getAllVouchers.GetAllVouchers;
import com.calmenia.mbc.task.getVoucher.GetVoucher;
import com.calmenia.mbc.utils.UtilsApp;
import com.calmenia.mbc.utils.UtilsDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

// ___________________________________________________============___
//   Create Discount Voucher for a customer account
// ___________________________________________________============___
public class AdminCreateVoucherActivity extends AppCompatActivity implements View.OnClickListener, AddVoucher.AddVoucherObservable, GetAllVouchers.GetAllVouchersObservable, GetVoucher.GetVoucherObservable{

	// IN
	private String sEmail; // customer account email
	/**
	 * Passed as the first argument of both message templates.
	 */
	private String sTitleMsg; // account civility

	// VAR
	private TextView tv_offer_voucher_to;
	private EditText edt_value, edt_title, edt_message;
	private RadioButton rb_amount, rb_percentage;
	private TextView tv_value, tv_unit, tv_validity_date;
	// DATE = display format "dd/MM/yyyy" / calendar base
	private String sDate;
	/**
	 * Holds the same day as sDate and seeds the date picker; its time of day is whatever
	 * Calendar.getInstance gave.
	 */
	private Calendar dDate;

	// ___________________________________________________============___
	// GET READY - START AND MANAGE DISPLAY
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_create_voucher);
		// Set up the Up button & title
		setTitle(R.string.offer_voucher);
		try {
			ActionBar supportActionBar = getSupportActionBar();
			if(supportActionBar != null) {
				supportActionBar.setDisplayHomeAsUpEnabled(true);
				supportActionBar.setHomeButtonEnabled(true);
				supportActionBar.setElevation(2);
			}
		} catch(NullPointerException e) {};

		// GET INSTRUCTIONS FROM CallerActivity
		sEmail = getIntent().getStringExtra("EXTRA_MGG_EMAIL");
		// Both extras are read once here and reused in every updateView call.
		sTitleMsg = getIntent().getStringExtra("EXTRA_MGG_TITLE");

		// Init View
		tv_offer_voucher_to = findViewById(R.id.tv_offer_voucher_to);
		edt_value = findViewById(R.id.edt_value);
		edt_title = findViewById(R.id.edt_title);
		edt_message = findViewById(R.id.edt_message);
		rb_amount = findViewById(R.id.rb_amount);
		rb_percentage = findViewById(R.id.rb_percentage);
		tv_value = findViewById(R.id.tv_value);
		tv_unit = findViewById(R.id.tv_unit);
		tv_validity_date = findViewById(R.id.tv_validity_date);
		// Set Date
		sDate= UtilsDate.getCurrentDate("yyyy-MM-dd");
		// The current date comes as yyyy-MM-dd, so the year sits at characters 0 to 3, the month
		// at 5 to 6 and the day at 8 to 9.
		int iYear = Integer.parseInt(sDate.substring(0, 4));
		int iMonth = Integer.parseInt(sDate.substring(5, 7)) - 1; // Calendar.MONTH start at O, not 1
		int iDay = Integer.parseInt(sDate.substring(8, 10));
		dDate = Calendar.getInstance();
		// One year is added for the default validity, then the result is written as dd/MM/yyyy.
		dDate.set(iYear + 1, iMonth, iDay); // default = + 1 year
		sDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(dDate.getTime());
		// After recreation the saved date replaces the default.
		if (savedInstanceState != null) {
			// Restore selected date after recreation
			sDate = savedInstanceState.getString("sDate");
		}
		// sDate is read back in dd/MM/yyyy positions (day 0 to 1, month 3 to 4, year 6 to 9); if
		// the saved string was null the earlier fields are kept.
		if (sDate != null) {
			iYear = Integer.parseInt(sDate.substring(6, 10));
			iMonth = Integer.parseInt(sDate.substring(3, 5)) - 1; // Calendar.MONTH start at O, not 1
			iDay = Integer.parseInt(sDate.substring(0, 2));
		}
		dDate = Calendar.getInstance();
		dDate.set(iYear, iMonth, iDay);

		// Listeners
		edt_value.setSelectAllOnFocus(true);
		rb_amount.setOnClickListener(this);
		rb_percentage.setOnClickListener(this);
		tv_validity_date.setOnClickListener(this);

		// Init content
		// Default title joins the app name and the voucher-offered label.
		edt_title.setText(getString(R.string.app_name) + " / " + getString(R.string.voucher_offered));

		// Check text changes
		edt_value.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			// Every change to the value rebuilds the whole message, so manual edits to the message
			// field are replaced on the next keystroke.
			@Override
			public void afterTextChanged(Editable s) {
				// change unit & display according to value
				updateView();
			}
		});
	}
	// ___________________________________________________============___
	// ON CLICK GESTION RETOUR MENU
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	// Update view
	// usefull to get back from AddVoucher.getInstance()
	@Override
	public void onResume() {
		super.onResume();
		updateView();
	}

	private void updateView() {
		// Init msg / text
		rb_amount.setText(R.string.voucher_amount);
		// Recipient and date lines are rebuilt from sEmail and sDate, the date shown as d MMM
		// yyyy.
		tv_offer_voucher_to.setText(getString(R.string.offer_voucher_to, sEmail));
		tv_validity_date.setText(getString(R.string.voucher_validity_date, UtilsDate.timeStampConverter(sDate, "dd/MM/yyyy", "d MMM yyyy")));
		// Amount mode uses the session currency as unit and formats the value as a price;
		// otherwise the percent unit is shown and the raw value is used.
		if (rb_amount.isChecked()) {
			tv_value.setText(R.string.voucher_amount);
			tv_unit.setText(Session._sDefaultCurrency);
			// IMPORTANT PAY ATTENTION TO THESE PARAMETERS WHILE CHANGING MESSAGE :
			// Check each are usefull. Use a diff parameter name for each
			// Ensure there is no repetition / dissonance
			edt_message.setText(getString(R.string.offer_voucher_msg_amount, sTitleMsg,
					getString(R.string.app_name),
					UtilsApp.formatPrice(edt_value.getText().toString(),tv_unit.getText().toString()),
					getString(R.string.app_name),
					UtilsDate.timeStampConverter(sDate, "dd/MM/yyyy", "d MMM yyyy"),
					Session._sEmailContact));
		}
		else {
			tv_value.setText(getString(R.string.voucher_percentage));
			tv_unit.setText(getString(R.string.voucher_percent));
			// The percentage template takes the raw value and unit as separate arguments, unlike
			// the amount template.
			edt_message.setText(getString(R.string.offer_voucher_msg, sTitleMsg,
					getString(R.string.app_name),
					edt_value.getText().toString(),
					tv_unit.getText().toString(),
					getString(R.string.app_name),
					UtilsDate.timeStampConverter(sDate, "dd/MM/yyyy", "d MMM yyyy"),
					Session._sEmailContact));
		};
	}

	// ___________________________________________________============___
	// SETINGS MENU
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.admin_voucher_actions, menu);
		return(super.onCreateOptionsMenu(menu));
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Only the send action is handled; the message has its newlines turned into <BR> before
		// sending.
		if (menuItem.getItemId() == R.id.menu_send) {
			boolean bVoucherValueOK = true;
			// get the voucher details
			String sTitle = edt_title.getText().toString();
			String sMessage = edt_message.getText().toString().replace("\n", "<BR>");
			String sType = "AMOUNT";
			if (rb_percentage.isChecked()) sType = "PERCENTAGE";
			// The dd/MM/yyyy date is rearranged into yyyy-MM-dd by position for the task.
			String sDateCRM = sDate.substring(6, 10) + "-" + sDate.substring(3, 5) + "-" + sDate.substring(0, 2);
			String sTxtValue = edt_value.getText().toString();
			double dVoucher = 0;
			// An empty or non-numeric value throws NumberFormatException and a value of zero is
			// rejected; for example "0.0" and "abc" fail, while "10" passes and is sent as "10.0"
			// through Double.toString.
			try {
				dVoucher = Double.parseDouble(sTxtValue);
				if (sTxtValue.length() == 0 || dVoucher == 0) bVoucherValueOK = false;
			} catch(NumberFormatException e) {
				bVoucherValueOK = false;
			}
			if (bVoucherValueOK) {
				// send the new voucher
				AddVoucher.getInstance().startTask(sEmail, sType, sDateCRM, Double.toString(dVoucher), Session._sEmailContact, sTitle, sMessage);
				// The task is started first and this activity then set as its observer.
				AddVoucher.getInstance().setObserver(this);
			} else {
				Toast.makeText(this, getString(R.string.voucher_not_ok), Toast.LENGTH_LONG).show();
			};
		}
		return(super.onOptionsItemSelected(menuItem));
	}

	// ___________________________________________________============___
	// ON CLICK ACTIONS
	@Override
	public void onClick(View v) {
		// Both radio buttons only rebuild the texts, as updateView reads which one is checked.
		int id = v.getId();
		if (id == R.id.rb_amount) {
			updateView();
		} else if (id == R.id.rb_percentage) {
			updateView();
		} else if (id == R.id.tv_validity_date) {
			selectDate();
		}
	}

	// ___________________________________________________============___
	// SELECT DATE DIALOG
	private void selectDate() {
		// Initialize with the currently selected date
		int year = dDate.get(Calendar.YEAR);
		// Calendar months start at 0, matching what DatePickerDialog expects.
		int month = dDate.get(Calendar.MONTH); // first month is "0"
		int day = dDate.get(Calendar.DAY_OF_MONTH);
		// Create the date picker dialog
		DatePickerDialog datePicker = new DatePickerDialog(this, (view, selectedYear, monthOfYear, dayOfMonth) -> {
			// Update the calendar instance with the selected date
			dDate.set(Calendar.YEAR, selectedYear);
			// The picked day is written into dDate and then reformatted into sDate, which drives
			// the display and the send.
			dDate.set(Calendar.MONTH, monthOfYear); // first month is "0" in JAVA
			dDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// Also make sure the time of day is reset to 12 AM
			dDate.set(Calendar.HOUR, 0);
			dDate.set(Calendar.MINUTE, 0);
			// all done
			// Convert date to fr format + update text
			sDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(dDate.getTime());
			updateView();
		}, year, month, day);
		// The picker opens on the day currently held in dDate.
		datePicker.show();
	}

	// ___________________________________________________============___
	// Allows to keep the selected date while rotating screen
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only sDate is saved; onCreate rebuilds dDate from it.
		super.onSaveInstanceState(outState);
		// Save selected date
		outState.putString("sDate", sDate);
	}

	// ___________________________________________________============___
	// CALLBACK - AddVoucher Done
	@Override
	public void onAddVoucherDone(boolean bAddVoucherDone) {
		// A failed send shows a toast and stops here: the screen stays open and nothing is
		// refreshed.
		if (bAddVoucherDone == false) {
			Toast.makeText(this, getString(R.string.voucher_not_created), Toast.LENGTH_LONG).show();
			return;
		}
		// Refresh voucher account info (Session)
		GetAllVouchers.getInstance().startTask();
		GetAllVouchers.getInstance().setObserver(this);
	}

	// ___________________________________________________============___
	// CALLBACK - GetAllVouchers Done
	@Override
	public void onGetAllVouchersDone(boolean bGetAllVouchersDone) {

		// Refresh voucher account info (using GetVoucher)
		if (bGetAllVouchersDone) {
			// The refresh targets Session._account.sEmail, the logged-in account, not the customer
			// in sEmail; if GetAllVouchers fails, the chain stops here.
			GetVoucher.getInstance().startTask(Session._account.sEmail);
			GetVoucher.getInstance().setObserver(this);
		}
	}

	// ___________________________________________________============___
	// CALLBACK - GetVoucher Done
	@Override
	public void onGetVoucherDone(boolean bGetVoucherDone) {
		// Only a successful refresh shows the sent toast and closes the screen; on failure the
		// screen stays open with no message.
		if (bGetVoucherDone) {
			Toast.makeText(this, getString(R.string.voucher_sent), Toast.LENGTH_LONG).show();
			finish();
		}
	}

}
