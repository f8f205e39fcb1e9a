/*
 * Lists archive files and restores the one the user picks by chaining three tasks. GetArchiveFile
 * runs once per activity life, guarded by the saved bIsGetArchiveFileDone flag, and its result is
 * read from Session._archiveFiles. Tapping an entry asks for confirmation; ImportBoutique then
 * loads that archive file, and on success InitApp is started. Every task callback calls
 * updateView, which shows the progress bar while any of the three is in progress and the list
 * otherwise. onResume reattaches this instance to every task still running, so callbacks reach the
 * screen now shown.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.adapters.AdminArchiveFileAdapter;
import com.calmenia.mbc.task.getArchiveFile.GetArchiveFile;
import com.calmenia.mbc.task.importBoutique.ImportBoutique;
import com.calmenia.mbc.task.initApp.InitApp;
import com.calmenia.mbc.utils.UtilsApp;

import java.io.File;

public class AdminRestoreFromArchiveActivity extends AppCompatActivity
	implements AdapterView.OnItemClickListener,
	GetArchiveFile.GetArchiveFileObservable,
	ImportBoutique.ImportBoutiqueObservable,
	InitApp.InitAppObservable
{
	private ListView lv_archives;
	private ProgressBar progressBar;
	private AdminArchiveFileAdapter adapter;
	private boolean bIsGetArchiveFileDone;


	// -------------------------------------------------------------------------
	// onCreate
	// -------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_restore_from_archive);
		setTitle(R.string.admin_btn_download_archive);

		// Null-checked because the theme may not provide an action bar.
		try {
			ActionBar aB = getSupportActionBar();
			if (null != aB) {
				aB.setDisplayHomeAsUpEnabled(true);
				aB.setHomeButtonEnabled(true);
				aB.setElevation(2.0f);
			}
		} catch (NullPointerException e) {
		}
		lv_archives = findViewById(R.id.lv_archives);
		progressBar = findViewById(R.id.progressBar);
		// A fresh launch has nothing restored, so the archive list is fetched.
		bIsGetArchiveFileDone = false;

		// Restore instance state
		if (null != savedInstanceState)
			bIsGetArchiveFileDone = savedInstanceState.getBoolean("bIsGetArchiveFileDone");

		// Run the task
		if (GetArchiveFile.getInstance()
			.isInProgress()) {
			// Task already running: only re-attach the observer
			GetArchiveFile.getInstance()
				.setObserver(this);
		}
		else if (!bIsGetArchiveFileDone) // Run task if not already done before the activity was recreated
		{
			// The observer is set right after starting, so onGetArchiveFileDone lands on this
			// instance.
			GetArchiveFile.getInstance()
				.startTask();
			GetArchiveFile.getInstance()
				.setObserver(this);
		}

		// The adapter starts empty here. It is filled in updateView, which runs from onResume and
		// from each task callback.
		adapter = new AdminArchiveFileAdapter(this);
		lv_archives = findViewById(R.id.lv_archives);
		lv_archives.setAdapter(adapter);
		lv_archives.setOnItemClickListener(this);
	}

	// -------------------------------------------------------------------------
	// OnSupportNavigateUp / onResume
	// -------------------------------------------------------------------------
	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		return true;
	}

	@Override
	public void onResume()
	{
		// Re-attach the observers of the tasks still running
		if (GetArchiveFile.getInstance()
			.isInProgress())
			GetArchiveFile.getInstance().setObserver(this);
		// Covers an import begun before the activity was recreated.
		if (ImportBoutique.getInstance()
			.isInProgress())
			ImportBoutique.getInstance().setObserver(this);
		// Covers the InitApp step that follows a successful import.
		if (InitApp.getInstance().isInProgress())
			InitApp.getInstance().setObserver(this);

		updateView();
		super.onResume();
	}


	// -------------------------------------------------------------------------
	// updateView
	// -------------------------------------------------------------------------
	private void updateView()
	{
		// Any one of the three tasks running keeps the list hidden, so the chain import then init
		// shows a single continuous progress state.
		if (GetArchiveFile.getInstance()
				.isInProgress()
			|| ImportBoutique.getInstance().isInProgress()
			|| InitApp.getInstance().isInProgress()
			) {
			lv_archives.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
		else {
			lv_archives.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			// The list is rebuilt from Session._archiveFiles whenever nothing runs, so it always
			// reflects the last fetch.
			adapter.setItems(Session._archiveFiles);
			adapter.notifyDataSetChanged();
		}
	}


	// -------------------------------------------------------------------------
	// onSaveInstanceState
	// -------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("bIsGetArchiveFileDone", bIsGetArchiveFileDone);
	}


	// -------------------------------------------------------------------------
	// onItemClick (AdapterView.OnItemClickListener)
	// -------------------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The UtilsApp cache call runs as soon as an entry is tapped, before and regardless of the
		// user's answer.
		UtilsApp.deletePicassoCache(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.mipmap.ic_logo);
		builder.setTitle(R.string.app_name);
		// position indexes Session._archiveFiles directly, which holds because updateView fills
		// the adapter from that same list in the same order.
		String sText = getString(R.string.please_confirm_restore_archive, Session._archiveFiles.get(position).sDate);
		builder.setMessage(sText);

		builder.setPositiveButton(android.R.string.ok,
			(dialog, which) -> {
				// The archive is opened from the entry's sFile path, looked up when OK is pressed.
				File file = new File(Session._archiveFiles.get(position).sFile);
				ImportBoutique.getInstance().startTask("", file, false);
				ImportBoutique.getInstance().setObserver(AdminRestoreFromArchiveActivity.this);
				// Switches to progress at once instead of waiting for updateView, so no other
				// entry can be tapped while the import starts.
				lv_archives.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				dialog.dismiss();
			});
		builder.setNegativeButton(R.string.dialog_no, (dialog, which) -> {
			dialog.dismiss();
		});
		AlertDialog alert = builder.create();
		alert.show();
	}


	// -------------------------------------------------------------------------
	// onGetArchiveFileDone (GetArchiveFileObservable)
	// -------------------------------------------------------------------------
	@Override
	public void onGetArchiveFileDone(boolean bStatus)
	{
		updateView();
	}


	// -------------------------------------------------------------------------
	//  onImportBoutiqueDone (ImportBoutiqueObservable)
	// -------------------------------------------------------------------------
	@Override
	public void onImportBoutiqueDone(boolean bStatus)
	{
		if (bStatus)
		{
			// A successful import chains into InitApp. The updateView call below keeps the
			// progress bar up, since InitApp is now in progress.
			InitApp.getInstance().startTask();
			InitApp.getInstance().setObserver(this);
		}
		else if (!isDestroyed())
		{
			// On failure the chain stops and the error text from UtilsApp is shown in a dialog
			// with no buttons, unless the screen was left meanwhile and has no window left.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.mipmap.ic_logo);
			builder.setTitle(R.string.app_name);
			String sError = UtilsApp.getErrorMessage(this);
			builder.setMessage(sError);
			AlertDialog alert = builder.create();
			alert.show();
		}
		updateView();
	}

	// -------------------------------------------------------------------------
	// onInitAppDone (InitAppObservable)
	// -------------------------------------------------------------------------
	@Override
	public void onInitAppDone(boolean bStatus)
	{
		// Last step of the chain; the outcome appears as a toast and updateView brings the list
		// back.
		if (bStatus) Toast.makeText(this, getString(R.string.restore_done), Toast.LENGTH_LONG).show();
		else Toast.makeText(this, getString(R.string.restore_not_done), Toast.LENGTH_LONG).show();
		updateView();
	}

}
