/*
 * Runs the ExportBoutique task once and then offers the exported file for sharing. When the
 * activity is recreated, onCreate reattaches this instance to a task still in progress. Otherwise
 * it starts the task unless the restored bIsExportDone flag shows the export already completed.
 * updateView derives the screen only from isInProgress: a progress bar while running, else a panel
 * naming Session._sUrlExportBoutiqueFileName with a share link. Sharing turns that path into a
 * FileProvider content URI with read permission granted to the receiving app.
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
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.exportBoutique.ExportBoutique;

import java.io.File;

public class AdminExportBoutiqueActivity extends AppCompatActivity
	implements View.OnClickListener, ExportBoutique.ExportBoutiqueObservable
{
	private LinearLayout linear_layout_export_boutique;
	private ProgressBar progress_bar;
	private TextView tv_export_boutique_done;
	/**
	 * Becomes true when the task reports back. Kept across recreation through onSaveInstanceState
	 * so the export is not repeated.
	 */
	private boolean bIsExportDone;


	// ---------------------------------------------------------------------------------------------
	// onCreate
	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_export_boutique);
		setTitle(R.string.export_boutique);

		// Guarded because getSupportActionBar returns null when the theme has no action bar.
		try {
			ActionBar aB = getSupportActionBar();
			if (null != aB) {
				aB.setDisplayHomeAsUpEnabled(true);
				aB.setHomeButtonEnabled(true);
				aB.setElevation(2.0f);
			}
		} catch (NullPointerException e) {
		}
		progress_bar = findViewById(R.id.progress_bar);
		linear_layout_export_boutique = findViewById(R.id.linear_layout_export_boutique);
		tv_export_boutique_done = findViewById(R.id.tv_export_boutique_done);
		TextView tv_share_this_file = findViewById(R.id.tv_share_this_file);
		tv_share_this_file.setOnClickListener(this);
		// A fresh launch has nothing saved, so the export runs.
		bIsExportDone = false;

		// Restore instance state
		if (null != savedInstanceState)
			bIsExportDone = savedInstanceState.getBoolean("bIsExportDone");

		// Run the task
		if (ExportBoutique.getInstance()
			.isInProgress()) {
			// Task already running: only re-attach the observer
			ExportBoutique.getInstance().setObserver(this);
		}
		else if (!bIsExportDone) // Run task if not already done before the activity was recreated
		{
			// Emptied before the task starts; it is filled by updateView once the task is no
			// longer in progress.
			tv_export_boutique_done.setText("");
			ExportBoutique.getInstance().startTask();
			// Routes onExportBoutiqueDone to this activity.
			ExportBoutique.getInstance().setObserver(this);
		}
		// With no task running and bIsExportDone already true, this goes straight to the result
		// panel.
		updateView();
	}

	// ---------------------------------------------------------------------------------------------
	// OnSupportNavigateUp / onResume
	// ---------------------------------------------------------------------------------------------
	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return true;
	}

	@Override
	public void onResume()
	{
		// updateView also re-points a running task's observer here, so its callback reaches the
		// instance currently shown.
		updateView();
		super.onResume();
	}


	// ---------------------------------------------------------------------------------------------
	// updateView
	// ---------------------------------------------------------------------------------------------
	private void updateView()
	{
		if (ExportBoutique.getInstance()
			.isInProgress()) {
			ExportBoutique.getInstance().setObserver(this);
			progress_bar.setVisibility(View.VISIBLE);
			linear_layout_export_boutique.setVisibility(View.GONE);
		}
		else {
			progress_bar.setVisibility(View.GONE);
			linear_layout_export_boutique.setVisibility(View.VISIBLE);
			// Shown whenever the task is idle, using the file name currently held in Session.
			String sTxt = getString(R.string.export_boutique_file_available, Session._sUrlExportBoutiqueFileName);
			tv_export_boutique_done.setText(sTxt);
		}
	}


	// ---------------------------------------------------------------------------------------------
	// onSaveInstanceState
	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Must use the key that onCreate restores from.
		outState.putBoolean("bIsExportDone", bIsExportDone);
	}


	// ---------------------------------------------------------------------------------------------
	// onClick (View.OnClickListener)
	// ---------------------------------------------------------------------------------------------
	@Override
	public void onClick(View view)
	{
		Intent intent;
		switch (view.getId()) {
			case R.id.tv_share_this_file:
				try {
					String packageName = getPackageName();
					ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(AdminExportBoutiqueActivity.this).setType("application/zip");
					// The package name plus ".provider" must match a FileProvider declared for the
					// app whose paths include the export file; otherwise getUriForFile throws
					// IllegalArgumentException.
					Uri uri = FileProvider.getUriForFile(AdminExportBoutiqueActivity.this, packageName + ".provider", new File(Session._sUrlExportBoutiqueFileName));
					builder.addStream(uri);
					intent = builder.getIntent();
					// Lets the app picked in the chooser read the content URI; without this it
					// could not open the file.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// When no app accepts the stream, the ActivityNotFoundException is caught and
					// a share-failed toast appears.
					startActivity(Intent.createChooser(intent, "Choose Application"));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), getString(R.string.share_boutique_failed), Toast.LENGTH_LONG)
						.show();
				}
				break;
		}
	}


	// ---------------------------------------------------------------------------------------------
	// onExportBoutiqueDone (ExportBoutiqueObservable)
	// ---------------------------------------------------------------------------------------------
	@Override
	public void onExportBoutiqueDone(boolean bStatus)
	{
		// finish() only schedules the close, so the lines below still run on failure.
		if (!bStatus) {
			Toast.makeText(this, R.string.export_boutique_failed, Toast.LENGTH_LONG)
				.show();
			finish();
		}

		// After this, recreation shows the result rather than starting a new export.
		bIsExportDone = true;
		updateView();
	}


}
