/*
 * Runs the ExportUsers task once and then lets the user share the resulting file. onCreate
 * reattaches to a task still in progress from before a recreation. Otherwise it starts the task,
 * unless the restored bIsExportDone flag shows it already finished. updateView chooses between a
 * progress bar and the result panel solely from isInProgress. The result panel names
 * Session._sUrlExportUsersFileName, and the share link exposes that file through a FileProvider
 * content URI.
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
import com.calmenia.mbc.task.exportUsers.ExportUsers;

import java.io.File;

public class AdminExportUsersActivity extends AppCompatActivity
	implements View.OnClickListener, ExportUsers.ExportUsersObservable
{
	private LinearLayout linear_layout_export_users;
	private ProgressBar progress_bar;
	private TextView tv_export_users_done;
	/**
	 * True after the task's callback; saved with the instance state so recreation does not export
	 * a second time.
	 */
	private boolean bIsExportDone;


	// ---------------------------------------------------------------------------------------------
	// onCreate
	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_export_users);
		setTitle(R.string.export_users);

		// The action bar is null-checked because the theme may not supply one.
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
		linear_layout_export_users = findViewById(R.id.linear_layout_export_users);
		tv_export_users_done = findViewById(R.id.tv_export_users_done);
		TextView tv_share_this_file = findViewById(R.id.tv_share_this_file);
		tv_share_this_file.setOnClickListener(this);
		// False on a fresh start, so the task is launched.
		bIsExportDone = false;

		// Restore instance state
		if (null != savedInstanceState)
			bIsExportDone = savedInstanceState.getBoolean("bIsExportDone");

		// Run the task
		if (ExportUsers.getInstance()
			.isInProgress()) {
			// Task already running: only re-attach the observer
			ExportUsers.getInstance().setObserver(this);
		}
		else if (!bIsExportDone) // Run task if not already done before the activity was recreated
		{
			// Cleared before starting; updateView writes the file name once the task is idle.
			tv_export_users_done.setText("");
			ExportUsers.getInstance().startTask();
			// Sends onExportUsersDone to this instance.
			ExportUsers.getInstance().setObserver(this);
		}
		// With no task running and the export already done, the result panel shows directly.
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
		// updateView reattaches a still-running task to this instance, so its callback reaches the
		// visible activity.
		updateView();
		super.onResume();
	}


	// ---------------------------------------------------------------------------------------------
	// updateView
	// ---------------------------------------------------------------------------------------------
	private void updateView()
	{
		if (ExportUsers.getInstance()
			.isInProgress()) {
			ExportUsers.getInstance().setObserver(this);
			progress_bar.setVisibility(View.VISIBLE);
			linear_layout_export_users.setVisibility(View.GONE);
		}
		else {
			progress_bar.setVisibility(View.GONE);
			linear_layout_export_users.setVisibility(View.VISIBLE);
			// Filled whenever the task is idle, from the file name Session holds at that moment.
			String sTxt = getString(R.string.export_users_file_available, Session._sUrlExportUsersFileName);
			tv_export_users_done.setText(sTxt);
		}
	}


	// ---------------------------------------------------------------------------------------------
	// onSaveInstanceState
	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Uses the key read back in onCreate.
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
					ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(AdminExportUsersActivity.this).setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
					// The authority is the package name plus ".provider". It must match a
					// FileProvider declared for the app whose paths include this file, or
					// getUriForFile throws IllegalArgumentException.
					Uri uri = FileProvider.getUriForFile(AdminExportUsersActivity.this, packageName + ".provider", new File(Session._sUrlExportUsersFileName));
					builder.addStream(uri);
					intent = builder.getIntent();
					// Gives the chosen app temporary read access to the content URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// With no matching app, ActivityNotFoundException is caught and a share-failed
					// toast is shown.
					startActivity(Intent.createChooser(intent, "Choose Application"));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), getString(R.string.share_boutique_failed), Toast.LENGTH_LONG)
						.show();
				}
				break;
		}
	}


	// ---------------------------------------------------------------------------------------------
	// onExportUsersDone (ExportUsersObservable)
	// ---------------------------------------------------------------------------------------------
	@Override
	public void onExportUsersDone(boolean bStatus)
	{
		// finish() only schedules the close, so the flag and view refresh below still run.
		if (!bStatus) {
			Toast.makeText(this, R.string.export_users_failed, Toast.LENGTH_LONG)
				.show();
			finish();
		}

		// From here, recreation shows the result panel instead of exporting again.
		bIsExportDone = true;
		updateView();
	}


}
