/*
 * Lets an admin edit the shared CGV text and hand it to the SetParam task. Every text change
 * copies the trimmed text into Session._cgv, while Session._sInitialcgv holds the last saved
 * value. Back and up navigation compare the two to decide whether to offer a save. Saving sends
 * the single name/value pair "cgv" through SetParam and swaps the form for a progress bar. The
 * activity finishes once onSetParamDone reports the outcome. onResume reloads the field from
 * Session._cgv, so the session value, not the widget, is what survives recreation.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.setParam.SetParam;

import java.util.ArrayList;

public class AdminEditCGVActivity extends AppCompatActivity
	implements SetParam.SetParamObservable
{
	private EditText edt_cgv;
	private LinearLayout linear_layout_cgv;
	private ProgressBar progress_bar;


	// -------------------------------------------------------------------------
	// onCreate
	// -------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_edit_cgv);
		setTitle(R.string.cgv);

		// The action bar can be absent depending on the theme, so it is null-checked; the up arrow
		// it enables is routed to onSupportNavigateUp.
		try {
			ActionBar aB = getSupportActionBar();
			if (null != aB) {
				aB.setDisplayHomeAsUpEnabled(true);
				aB.setHomeButtonEnabled(true);
				aB.setElevation(2.0f);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		edt_cgv = findViewById(R.id.edt_cgv);
		linear_layout_cgv = findViewById(R.id.linear_layout_cgv);
		progress_bar = findViewById(R.id.progress_bar);

		// Keep the session CGV in sync with the edited text
		edt_cgv.addTextChangedListener(
			new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable s)
				{
					// The text is stored trimmed, so what checkAndAskToSaveParam compares and
					// saveParam sends never carries surrounding whitespace. This also fires when
					// updateView calls setText, so reloading the field rewrites Session._cgv in
					// trimmed form.
					Session._cgv = edt_cgv.getText().toString()
						.trim();
				}
			});
	}


	// -------------------------------------------------------------------------
	// OnSupportNavigateUp / onBackPressed
	// -------------------------------------------------------------------------
	@Override
	public boolean onSupportNavigateUp()
	{
		// Returning true marks up as handled; the screen closes only through
		// checkAndAskToSaveParam, either directly or from its dialog.
		checkAndAskToSaveParam();
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is not called, so back never closes the screen by itself; closing is
		// left to checkAndAskToSaveParam.
		checkAndAskToSaveParam();
	}


	// -------------------------------------------------------------------------
	// onResume
	// -------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();
		updateView();
	}


	// -------------------------------------------------------------------------
	// updateView
	// -------------------------------------------------------------------------
	private void updateView()
	{
		// Runs on every resume, so an edit kept in Session._cgv reappears after recreation.
		edt_cgv.setText(Session._cgv);
	}


	// -------------------------------------------------------------------------
	// onCreateOptionsMenu
	// -------------------------------------------------------------------------
	// ActionBar Settings
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.admin_edit_cgv, menu);
		return super.onCreateOptionsMenu(menu);
	}


	// -------------------------------------------------------------------------
	// onOptionsItemSelected
	// -------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.menu_save:
				// Moving the baseline first means a later comparison finds no pending change. The
				// screen is finished right after starting the task instead of waiting for its
				// callback.
				Session._sInitialcgv = Session._cgv;
				saveParam();
				finish();
				break;
		}

		// The save item also reaches this superclass call, and its return value is passed back.
		return super.onOptionsItemSelected(item);
	}


	// -------------------------------------------------------------------------
	// saveParam
	// -------------------------------------------------------------------------
	private void saveParam()
	{
		// The two lists are parallel: entry i of listName names the parameter whose value is entry
		// i of listValue. Here a single pair carries the CGV.
		ArrayList<String> listName = new ArrayList<>();
		ArrayList<String> listValue = new ArrayList<>();
		listName.add("cgv");
		listValue.add(Session._cgv);
		SetParam.getInstance().startTask(listName, listValue);
		// Registers this activity so onSetParamDone receives the task's result.
		SetParam.getInstance().setObserver(this);
		// Hides the form while the task runs so it cannot be edited or saved a second time.
		progress_bar.setVisibility(View.VISIBLE);
		linear_layout_cgv.setVisibility(View.GONE);
	}


	// -------------------------------------------------------------------------
	// checkAndAskToSaveParam
	// -------------------------------------------------------------------------
	private void checkAndAskToSaveParam()
	{
		// Session._sInitialcgv must be non-null here. If it equals the current text, including
		// both being empty, the screen finishes at once with no dialog.
		if (!Session._sInitialcgv.equals(Session._cgv)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_save_param);
			// Yes leaves closing to onSetParamDone, which finishes after the task reports.
			builder.setPositiveButton(R.string.dialog_yes, (dialog, which) -> saveParam());
			builder.setNegativeButton(
				R.string.dialog_no,
				(dialog, which) -> {
					dialog.dismiss();
					// No puts the baseline back so other screens reading Session._cgv see the
					// saved text, not the discarded edit.
					Session._cgv = Session._sInitialcgv;
					AdminEditCGVActivity.this.finish();
				});
			builder.create()
				.show();
		}
		else
			finish();
	}


	// -------------------------------------------------------------------------
	// onSetParamDone
	// -------------------------------------------------------------------------
	@Override
	public void onSetParamDone(boolean bSaveDone)
	{
		// A true bSaveDone shows the done toast and false the not-done toast.
		if (bSaveDone)
			Toast.makeText(this, R.string.save_object_done, Toast.LENGTH_LONG)
				.show();
		else
			Toast.makeText(this, R.string.save_object_not_done, Toast.LENGTH_LONG)
				.show();

		// Finishes in both cases, so the outcome is shown only by the toast.
		finish();
	}
}
