/*
 * Runs the ExportAllOrders task once and then offers the produced file for sharing. onCreate
 * re-attaches to a task that is still running, for example after the activity was recreated. If
 * none is running, it starts one unless the saved bIsExportDone flag says an export already
 * finished. updateView switches between a progress bar and the result panel based only on the
 * task's isInProgress state. The file path comes from Session._sUrlExportAllOrdersFileName and is
 * wrapped in a FileProvider content URI so another app can read it.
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
import com.calmenia.mbc.task.exportAllOrders.ExportAllOrders;

import java.io.File;

public class AdminExportAllOrdersActivity extends AppCompatActivity
	implements View.OnClickListener, ExportAllOrders.ExportAllOrdersObservable
{
	private LinearLayout linear_layout_export_all_commands;
	private ProgressBar progress_bar;
	private TextView tv_export_all_commands_done;
	/**
	 * Set once the task has reported back, and saved in the instance state so a recreated activity
	 * does not export again.
	 */
	private boolean bIsExportDone;


	// ---------------------------------------------------------------------------------------------
	// onCreate
	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_export_all_orders);
		setTitle(R.string.export_all_commands);

		// The action bar is null-checked because the theme may not provide one.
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
		linear_layout_export_all_commands = findViewById(R.id.linear_layout_export_all_commands);
		tv_export_all_commands_done = findViewById(R.id.tv_export_all_commands_done);
		TextView tv_share_this_file = findViewById(R.id.tv_share_this_file);
		tv_share_this_file.setOnClickListener(this);
		// Starts false so a fresh launch always runs the export.
		bIsExportDone = false;

		// Restore instance state
		if (null != savedInstanceState)
			bIsExportDone = savedInstanceState.getBoolean("bIsExportDone");

		// Run the task
		if (ExportAllOrders.getInstance()
			.isInProgress()) {
			// Task already running: only re-attach the observer
			ExportAllOrders.getInstance().setObserver(this);
		}
		else if (!bIsExportDone) // Run task if not already done before the activity was recreated
		{
			// Clears the result text before the task starts; updateView fills it with the file
			// path once the task is idle.
			tv_export_all_commands_done.setText("");
			ExportAllOrders.getInstance().startTask();
			// Routes the completion callback to this instance.
			ExportAllOrders.getInstance().setObserver(this);
		}
		// Shows the right panel immediately. With no task running and bIsExportDone true, the
		// result panel shows the last file name.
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
		// Through updateView, a task still running gets its observer pointed at this instance
		// again, so the callback reaches the activity now on screen.
		updateView();
		super.onResume();
	}


	// ---------------------------------------------------------------------------------------------
	// updateView
	// ---------------------------------------------------------------------------------------------
	private void updateView()
	{
		if (ExportAllOrders.getInstance()
			.isInProgress()) {
			ExportAllOrders.getInstance().setObserver(this);
			progress_bar.setVisibility(View.VISIBLE);
			linear_layout_export_all_commands.setVisibility(View.GONE);
		}
		else {
			progress_bar.setVisibility(View.GONE);
			linear_layout_export_all_commands.setVisibility(View.VISIBLE);
			// Filled whenever the task is idle, using whatever file name Session currently holds.
			String sTxt = getString(R.string.export_all_commands_file_available, Session._sUrlExportAllOrdersFileName);
			tv_export_all_commands_done.setText(sTxt);
		}
	}


	// ---------------------------------------------------------------------------------------------
	// onSaveInstanceState
	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Written under the same key that onCreate reads back.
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
					ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(AdminExportAllOrdersActivity.this).setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
					// The authority is the package name plus ".provider". It must match a
					// FileProvider declared for the app whose paths cover the export file, or
					// getUriForFile throws IllegalArgumentException.
					Uri uri = FileProvider.getUriForFile(AdminExportAllOrdersActivity.this, packageName + ".provider", new File(Session._sUrlExportAllOrdersFileName));
					builder.addStream(uri);
					intent = builder.getIntent();
					// Grants the receiving app temporary read access to the content URI; without
					// it the chosen app could not open the file.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// If no app can take the stream, ActivityNotFoundException is caught and the
					// share-failed toast is shown.
					startActivity(Intent.createChooser(intent, "Choose Application"));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), getString(R.string.share_boutique_failed), Toast.LENGTH_LONG)
						.show();
				}
				break;
		}
	}


	// ---------------------------------------------------------------------------------------------
	// onExportAllOrdersDone (ExportAllOrdersObservable)
	// ---------------------------------------------------------------------------------------------
	@Override
	public void onExportAllOrdersDone(boolean bStatus)
	{
		// finish() only schedules closing, so the flag and view update below still run after a
		// failure.
		if (!bStatus) {
			Toast.makeText(this, R.string.export_all_commands_failed, Toast.LENGTH_LONG)
				.show();
			finish();
		}

		// Recorded so that recreation after this point shows the result instead of starting
		// another export.
		bIsExportDone = true;
		updateView();
	}


}
