/*
 * Shows twenty editable rows, one per boutique parameter slot, filled from Session._paramBoutique,
 * where the admin sets a name, a unit, a type and, for lists, the allowed values. Edits stay in
 * the widgets until updateParamValues copies them back into Session._paramBoutique by row
 * position. On leaving, that working list is compared element by element with
 * Session._initialParamBoutique to decide whether to ask about saving. Saving hands the list to
 * the SetParamBoutique singleton task, which reports back through onSetParamBoutiqueDone.
 * Declining restores the working list from fresh copies of the initial list.
 */
package com.calmenia.mbc.gui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ParamBoutique;
import com.calmenia.mbc.task.setParamBoutique.SetParamBoutique;

import java.util.ArrayList;

// ___________________________________________________================___
//    Edit BOUTIQUE PARAMS
//    Dialog to add/remove/edit customized parameters (size/thickness/colors...) for selection when user add product to Shopping Cart
// ___________________________________________________============___
public class AdminBoutiqueParamActivity extends AppCompatActivity implements View.OnClickListener,
												SetParamBoutique.SetParamBoutiqueObservable {

	// VAR
	private ProgressBar progress_bar;
	/**
	 * Holds one inflated row per slot; the child at position i is written to
	 * Session._paramBoutique element i by updateParamValues.
	 */
	private LinearLayout linear_layout_params;
	private TextView tv_help;

	// ___________________________________________________===================___
	// GET READY
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_boutique_param);
		// Set up the title & toolbar
		setTitle(R.string.config_boutique);
		// Action bar setup is wrapped so a NullPointerException here is ignored; the up arrow it
		// enables is handled by onSupportNavigateUp.
		try {
			ActionBar supportActionBar = getSupportActionBar();
			if(supportActionBar != null) {
				supportActionBar.setDisplayHomeAsUpEnabled(true);
				supportActionBar.setHomeButtonEnabled(true);
				supportActionBar.setElevation(2);
			}
		} catch(NullPointerException e) {};

		// Init the view
		linear_layout_params = findViewById(R.id.linear_layout_params);
		progress_bar = findViewById(R.id.progress_bar);
		tv_help = findViewById(R.id.tv_help);
		// First touch = clearFocus
		linear_layout_params.clearFocus();
		// Display views : get info from Session._paramBoutique
		updateView();
	}

	// ___________________________________________________===================___
	// ACTIONBAR : GESTION BOUTON BACK
	public boolean onSupportNavigateUp() {
		// The up arrow goes through the same unsaved-changes check as Back, and returns true so
		// there is no separate navigation; the check calls finish itself.
		checkAndAskToSaveParamBoutique();
		return true;
	}

	// ___________________________________________________===================___
	// ACTIONBAR : GESTION BOUTON BACK
	public void onBackPressed() {
		// super.onBackPressed is not called, so the activity closes only when
		// checkAndAskToSaveParamBoutique calls finish, directly or from the dialog.
		checkAndAskToSaveParamBoutique();
	}

	// ___________________________________________________===================___
	// Update view
	// usefull to get back from SetParamBoutique.getInstance()
	public void onResume() {
		// Rows are rebuilt from Session._paramBoutique on every resume, so text typed but not yet
		// copied by updateParamValues is replaced by the stored values.
		updateView();
		super.onResume();
	}

	// ___________________________________________________===================___
	// UPDATE VIEW
	private void updateView() {
		// Clearing first keeps repeated calls from stacking rows; the loop then adds slots 1 to
		// 20, numbered from 1.
		linear_layout_params.removeAllViews();
		// Add some views
		for (int iLoop = 1; iLoop < 21; iLoop++) addView(iLoop, linear_layout_params);
	}

	// ___________________________________________________===================___
	// ADD VIEW
	private void addView(int iLoop, ViewGroup viewGroup) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Add the new view
		View v = inflater.inflate(R.layout.view_param_boutique,viewGroup, false);
		// Inflated with attachToRoot false so the parent's layout params apply, then attached
		// explicitly here.
		viewGroup.addView(v);

		// Get the view items
		EditText edt_param_name = v.findViewById(R.id.edt_param_name);
		EditText edt_param_unit = v.findViewById(R.id.edt_param_unit);
		TextView tv_param_type = v.findViewById(R.id.tv_param_type);
		EditText edt_param_values = v.findViewById(R.id.edt_param_values);

		// Select whole text when getting the focus
		edt_param_name.setSelectAllOnFocus(true);
		edt_param_unit.setSelectAllOnFocus(true);
		edt_param_values.setSelectAllOnFocus(true);

		// Check if the view is in use
		edt_param_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			// When the name becomes blank after trimming, the unit is cleared too; typing only
			// spaces in the name therefore empties the unit field.
			@Override
			public void afterTextChanged(Editable s) {
				// if empty, clear unit field
				if (edt_param_name.getText().toString().trim().isEmpty()) edt_param_unit.setText("");
			}});

		// Display content depending of List Type
		if (iLoop < Session._paramBoutique.size() + 1) {
			// iLoop is 1-based, so slot iLoop reads element iLoop - 1; with 3 parameters, rows 1
			// to 3 are filled and rows 4 to 20 keep the layout's default content.
			edt_param_name.setText(Session._paramBoutique.get(iLoop - 1).sName);
			edt_param_unit.setText(Session._paramBoutique.get(iLoop - 1).sUnit);
			edt_param_values.setText(Session._paramBoutique.get(iLoop - 1).sValues);

			// Set type
			String sType = getString(R.string.param_type_text);
			// The label defaults to the text type, so an unknown type code shows as text; only
			// LIST shows the values field, and the default case leaves visibility as inflated.
			switch (Session._paramBoutique.get(iLoop - 1).sType) {
				case "STRING":
					sType = getString(R.string.param_type_text);
					edt_param_values.setVisibility(View.GONE);
					break;
				case "DOUBLE":
					sType = getString(R.string.param_type_double);
					edt_param_values.setVisibility(View.GONE);
					break;
				case "INT":
					sType = getString(R.string.param_type_integer);
					edt_param_values.setVisibility(View.GONE);
					break;
				case "LIST":
					sType = getString(R.string.param_type_list);
					edt_param_values.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
			tv_param_type.setText(sType);
		}
		// Else, new item = do nothing


		// Add tag which we could use on click event to find the param component!
		String[] tag = new String[1];
		// One single-element array holding the 1-based slot number is shared as the tag of all
		// four widgets of the row; onClick parses it back to find the parameter.
		tag[0] = Integer.toString(iLoop);
		edt_param_name.setTag(tag);
		edt_param_unit.setTag(tag);
		edt_param_values.setTag(tag);
		tv_param_type.setTag(tag);
		// Set listeners
		tv_param_type.setOnClickListener(this);
	}

	// ___________________________________________________===================___
	// SAVE IS DONE = NO LONGER NEED TO SAVE
	// If update, ensure it has been saved ! Alert dialog if necessary
	private void checkAndAskToSaveParamBoutique() {
		// Do we need to save param ?
		updateParamValues();
		// Widget text is copied into the working list first, so the comparison sees the latest
		// edits; the first index whose elements are not equal marks the screen as changed.
		boolean bVoidSave = true;
		for (int iLoop = 0; iLoop < Session._paramBoutique.size(); iLoop++) {
			if(!Session._initialParamBoutique.get(iLoop).equals(Session._paramBoutique.get(iLoop))) {
				bVoidSave = false;
				break;
			}
		}
		// -----> go back, nothing to save
		if (bVoidSave) finish();

		// -----> save before leaving ?
		else {
			// dialog to be sure saving is intentional & meaningful
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Yes calls saveParamBoutique, which does not finish by itself; the activity closes
			// from onSetParamBoutiqueDone.
			builder.setMessage(R.string.confirm_save_param);
			// On ajoute les boutons oui / non
			builder.setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
				// "yes" -> create
				saveParamBoutique();
			});

			// No discards the edits by rebuilding the working list from new ParamBoutique objects
			// made from each initial element, so the two lists never share objects.
			builder.setNegativeButton(R.string.dialog_no, (dialog, which) -> {
				// "no" -> cancel
				dialog.dismiss();
				// restore init
				Session._paramBoutique = new ArrayList<>();
				for (ParamBoutique paramBoutique : Session._initialParamBoutique) {
					Session._paramBoutique.add(new ParamBoutique(paramBoutique));
				}
				finish();
			});

			// On crée la boite de dialogue
			builder.create().show();
		}
	}

	// ___________________________________________________============___
	// GET NEW PARAM VALUES
	private void updateParamValues() {
		// Rows are matched to parameters by child position only, so row order must match list
		// order as built by updateView.
		int count = linear_layout_params.getChildCount();
		for (int iLoop = 0; iLoop < count; iLoop++) {
			View v = linear_layout_params.getChildAt(iLoop);
			if (v instanceof ViewGroup) {
				EditText edt_param_name = v.findViewById(R.id.edt_param_name);
				EditText edt_param_unit = v.findViewById(R.id.edt_param_unit);
				EditText edt_param_values = v.findViewById(R.id.edt_param_values);
				TextView tv_param_type = v.findViewById(R.id.tv_param_type);

				// Update name
				Session._paramBoutique.get(iLoop).sName = edt_param_name.getText().toString();
				// Update unit
				Session._paramBoutique.get(iLoop).sUnit = edt_param_unit.getText().toString();
				// Update type
				String sType = "STRING";
				// The type code is recovered by comparing the visible label with the four
				// localized strings; a label matching none of them is stored as STRING.
				if (tv_param_type.getText().equals(getString(R.string.param_type_text))) sType = "STRING";
				else if (tv_param_type.getText().equals(getString(R.string.param_type_double))) sType = "DOUBLE";
				else if (tv_param_type.getText().equals(getString(R.string.param_type_integer))) sType = "INT";
				else if (tv_param_type.getText().equals(getString(R.string.param_type_list))) sType = "LIST";
				Session._paramBoutique.get(iLoop).sType = sType;
				// Update Values
				if (sType.equals("LIST")) {
					// LIST values are trimmed, runs of two to five spaces shrink to one, and
					// spaces around semicolons are dropped; for example "S ;  M;L" becomes "S ;
					// M;L", then "S ;M;L", then "S;M;L". Other types store an empty value string.
					String sVal = edt_param_values.getText().toString().trim();
					sVal = sVal.replaceAll(" {5}", " ");
					sVal = sVal.replaceAll(" {4}", " ");
					sVal = sVal.replaceAll(" {3}", " ");
					sVal = sVal.replaceAll(" {2}", " ");
					sVal = sVal.replaceAll("; ", ";");
					sVal = sVal.replaceAll(" ;", ";");
					Session._paramBoutique.get(iLoop).sValues = sVal;
				} else Session._paramBoutique.get(iLoop).sValues = "";
			}
		}
	}

	// ___________________________________________________===================___
	// SAVE
	private void saveParamBoutique() {
		// Widget text is copied first so the task sees it; the task is started, then this activity
		// is registered as its observer, and the rows are rebuilt from the list.
		updateParamValues();
		// Save through background task
		SetParamBoutique.getInstance().startTask();
		SetParamBoutique.getInstance().setObserver(this);
		updateView();
	}

	// ___________________________________________________===================___
	// CLICK GESTION
	@Override
	public void onClick(View v) {
		// ANSWER TO CHANGE PARAMETER TYPE
		if (v.getId() == R.id.tv_param_type) {
			// get the param item position
			int iParam = Integer.parseInt(((String[]) v.getTag())[0]);
			// Get the type field
			TextView tv_param_type = (TextView) v;
			// Coming from <linear_layout_param> -> getParent -> item
			LinearLayout viewParent = (LinearLayout) v.getParent();
			// The values field is found through the row that holds the clicked label, as the tag
			// gives only the slot number.
			EditText edt_param_values = viewParent.findViewById(R.id.edt_param_values);

			// Change param type
			switch (Session._paramBoutique.get(iParam - 1).sType) {
				// Each tap cycles STRING to INT to DOUBLE to LIST and back to STRING, changing the
				// stored code and the label together so updateParamValues later derives the same
				// code; any unknown code falls to the default and becomes STRING.
				case "STRING":
					Session._paramBoutique.get(iParam - 1).sType = "INT";
					edt_param_values.setVisibility(View.GONE);
					tv_param_type.setText(getString(R.string.param_type_integer));
					break;
				case "INT":
					Session._paramBoutique.get(iParam - 1).sType = "DOUBLE";
					edt_param_values.setVisibility(View.GONE);
					tv_param_type.setText(getString(R.string.param_type_double));
					break;
				case "DOUBLE":
					Session._paramBoutique.get(iParam - 1).sType = "LIST";
					edt_param_values.setVisibility(View.VISIBLE);
					tv_param_type.setText(getString(R.string.param_type_list));
					break;
				default: // "LIST"
					Session._paramBoutique.get(iParam - 1).sType = "STRING";
					edt_param_values.setVisibility(View.GONE);
					tv_param_type.setText(getString(R.string.param_type_text));
			}
		}
	}

	// ___________________________________________________===================___
	// ACTION MENU BAR
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// -----> SAVE
		if (menuItem.getItemId() == R.id.menu_save) {
			// After starting the save, the working list is copied into a new initial list of
			// separate objects, so later change checks compare against what was just saved; the
			// activity then closes.
			saveParamBoutique();
			// Param OK, get rid of this view
			Session._initialParamBoutique = new ArrayList<ParamBoutique>();
			for (ParamBoutique paramSource : Session._paramBoutique) {
				Session._initialParamBoutique.add(new ParamBoutique(paramSource));
			}
			finish();
		}
		return(super.onOptionsItemSelected(menuItem));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the save action handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.admin_param_boutique_actions, menu);
		return(super.onCreateOptionsMenu(menu));
	}

	// ___________________________________________________===================___
	// CALLBACK - AdminSetParamBoutique Done
	@Override
	public void onSetParamBoutiqueDone(boolean bSetParamBoutiqueDone) {
		// On success a toast is shown, the rows and help are hidden and the progress bar is shown;
		// on failure only a toast is shown. Both paths close the activity.
		if (bSetParamBoutiqueDone) {
			// parameters saved = tell user and move forward to next view
			Toast.makeText(this, R.string.save_object_done, Toast.LENGTH_LONG).show();
			// hide to avoid options selection in the meantime
			progress_bar.setVisibility(View.VISIBLE);
			linear_layout_params.setVisibility(View.GONE);
			tv_help.setVisibility(View.GONE);
		} else {
			Toast.makeText(this, R.string.save_param_not_done, Toast.LENGTH_LONG).show();
		}
		finish();
	}

}
