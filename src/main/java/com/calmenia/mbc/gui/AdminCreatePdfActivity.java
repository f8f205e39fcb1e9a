/*
 * Runs the CreatePdf singleton task, shows a progress bar until it reports, then reveals a panel
 * whose link opens the catalogue PDF URL, read from resources, in a viewer the user picks. Because
 * the task is a singleton that outlives the activity, onCreate and updateView re-register this
 * activity as observer while it runs. bIsPdfDone, saved in the instance state, keeps a recreated
 * activity from starting a second run after the first has reported. onCreatePdfDone sets that flag
 * and refreshes the display.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.createPdf.CreatePdf;

// ___________________________________________________============___
//   Create & Manage Catalogue PDF file
// ___________________________________________________============___
public class AdminCreatePdfActivity extends AppCompatActivity implements CreatePdf.CreatePdfObservable, View.OnClickListener{

	// Status kept across activity recreation to avoid restarting the task
	private boolean bIsPdfDone;
	/**
	 * Shown while the task runs; swapped with the result panel in updateView.
	 */
	private ProgressBar progress_bar;
	private LinearLayout linear_layout_pdf;
	private TextView tv_pdf_done;

	// ___________________________________________________============___
	// GET READY - START AND MANAGE DISPLAY
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_create_pdf);
		// Set up the Up button & title
		setTitle(R.string.export_pdf);
		try {
			ActionBar supportActionBar = getSupportActionBar();
			if(supportActionBar != null) {
				supportActionBar.setDisplayHomeAsUpEnabled(true);
				supportActionBar.setHomeButtonEnabled(true);
				supportActionBar.setElevation(2);
			}
		} catch(NullPointerException e) {};

		// Init view
		progress_bar = findViewById(R.id.progress_bar);
		linear_layout_pdf = findViewById(R.id.linear_layout_pdf);
		tv_pdf_done = findViewById(R.id.tv_pdf_done);
		// Init listeners
		TextView tv_share_this_file = findViewById(R.id.tv_share_this_file);
		tv_share_this_file.setOnClickListener(this);

		// Set the view to waiting state, waiting for call back
		bIsPdfDone = false;
		// Three cases follow: a running task only gets a new observer, a finished one (flag
		// restored as true) starts nothing, and otherwise a new task is started.
		if (savedInstanceState != null) {
			// Restore status after recreation
			bIsPdfDone = savedInstanceState.getBoolean("bIsPdfDone");
		}

		// -----> PDF IS IN PROGRESS
		if (CreatePdf.getInstance().isInProgress()) {
			// just set the observer
			CreatePdf.getInstance().setObserver(this);
		}
		// -----> PDF NOT YET DONE => create it
		else if (!bIsPdfDone) {
			// Create PDF file
			tv_pdf_done.setText("");
			// The task is started first and the observer set right after.
			CreatePdf.getInstance().startTask();
			CreatePdf.getInstance().setObserver(this);
		}
	}

	// ___________________________________________________============___
	// ON CLICK GESTION
	public boolean onSupportNavigateUp() {
		// Up simply closes the screen; a running task is not stopped here.
		finish();
		return true;
	}

	// ___________________________________________________===================___
	// Update view
	// usefull to get back from CreatePdf.getInstance()
	@Override
	public void onResume() {
		// Visibility is decided on each resume only from whether the task is still running, so
		// returning to the screen after it ended shows the link panel.
		updateView();
		super.onResume();
	}

	// ___________________________________________________===================___
	// UPDATE VIEW
	private void updateView() {
		// Display content depending of List mode
		if (CreatePdf.getInstance().isInProgress()) {
			// Put in case of view is recreated (rotate screen) then set observer
			CreatePdf.getInstance().setObserver(this);
			// Wait
			progress_bar.setVisibility(View.VISIBLE);
			// Hidden while waiting so the link cannot be used before the file is ready.
			linear_layout_pdf.setVisibility(View.GONE);
		}
		// Else, PDF is done
		else {
			// Display "PDF created" + Download link
			progress_bar.setVisibility(View.GONE);
			linear_layout_pdf.setVisibility(View.VISIBLE);
			tv_pdf_done.setText(getString(R.string.export_pdf_file_available));
		};
	}

	// ___________________________________________________============___
	// Allows to keep track of process progression & avoid duplicating task while rotating screen
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the done flag is saved; the running state is read again from the singleton on
		// recreation.
		super.onSaveInstanceState(outState);
		// Save current status
		outState.putBoolean("bIsPdfDone", bIsPdfDone);
	}

	// ___________________________________________________============___
	// ON CLICK GESTION
	@Override
	public void onClick(View v) {
		// The link builds an ACTION_VIEW intent for the PDF URL with the PDF MIME type and wraps
		// it in a chooser; if no app can handle it, ActivityNotFoundException is caught and a
		// toast is shown.
		if (v.getId() == R.id.tv_share_this_file) {
			// Test if a PDF Reader can be used
			try {
				// Read the PDF URL
				String sPdfURL=getString(R.string.http_url_catalogue_pdf);
				// Call a pdf Viewer
				Intent pdfIntent = new Intent(android.content.Intent.ACTION_VIEW);
				pdfIntent.setDataAndType(Uri.parse(sPdfURL), "application/pdf");
				Intent intent = Intent.createChooser(pdfIntent, getString(R.string.chooser_title));
				// Started as a new task so the viewer opens in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (ActivityNotFoundException e){
				Toast.makeText(getApplicationContext(), getString(R.string.export_pdf_file_not_available), Toast.LENGTH_LONG).show();
			}
		}
	}

	// ___________________________________________________============___
	// CALLBACK - GET PDF LINK - SHOW NEXT STEP
	@Override
	public void onCreatePdfDone(boolean bCreatePDFDone) {
		// On failure a toast is shown and finish is called, but the code below still runs, marking
		// the flag and refreshing the display.
		if (!bCreatePDFDone ) {
			// Display connection error message
			Toast.makeText(this, R.string.export_pdf_failed, Toast.LENGTH_LONG).show();
			finish();
		}
		bIsPdfDone = true;
		updateView();
	}
}
