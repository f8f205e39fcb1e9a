/*
 * Clears old zip files from the app folder, then posts check_mbc=Y to the boutique export URL. It
 * downloads the file whose address the server returns and records its local path in the session.
 * The result reaches the observer after onPostExecute marks the task FINISHED, while cancellation
 * drops the observer instead.
 */
package com.calmenia.mbc.task.exportBoutique;

import android.util.Log;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsWeb;

import java.io.File;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class ExportBoutiqueTask extends AsyncTaskExecutor<Void, Void, Boolean> {
	
	// Observer
	private ExportBoutique.ExportBoutiqueObservable observer;
	
	// Status 
	private Status status = Status.PENDING;

	// Protected methods
	protected Boolean doInBackground() {
		
		// Status
		status = Status.RUNNING;
			
		try {
			
			// Get all current files in the app folder
			
			String path = Session.getAppfolder();
			Log.d("Files", "Path: " + path);
	        File directory = new File(path);
	        // listFiles gives null when the path is not a readable directory, and the null check
	        // below skips that case.
	        File[] files = directory.listFiles();
	        
	        /*
	        Delete zip files
	        */
	        
	        if( files != null ){
		        // Only top-level entries ending in lower-case ".zip" are deleted, and this happens
		        // before the request is sent, so they are gone even if the export then fails. A
		        // delete that fails is ignored.
		        for (File file : files) {
		        	if( file.getPath().endsWith( ".zip" ) )
		        		file.delete();
		        }
	        }
			
			// URL
			String sUrl = Session._context.getString( R.string.http_export_boutique );
			
			// Create call
			String sParameter_check = URLEncoder.encode( "Y", "UTF-8" );
			FormBody body = new FormBody.Builder()
					.add( "check_mbc", sParameter_check )
					.build();
			
			// Build the request
			Request request = new Request.Builder()
					.addHeader("Content-Type", "text/html; charset=UTF-8")
					.url( sUrl )
					.post( body )
					.build();
			
			// Send and get the response
			Response response = Session._client.newCall( request ).execute();
			String sResult = response.body().string();
			
			// Error management
			if( sResult.contains( "ERROR" ) )
				return false;
			else{
				
				// Extract the file name
				int idx = sResult.lastIndexOf( "/" ) + 1;
				// The name after the last slash is used, as in "dir/shop.zip" giving "shop.zip". A
				// reply with no slash is used whole.
				boolean bResult = UtilsWeb.downloadFileFromWeb( sResult, sResult.substring( idx ) );
				// Unlike the other export tasks, the path is stored before the download result is
				// checked, so it changes even when the download fails.
				Session._sUrlExportBoutiqueFileName = Session.getAppfolder() + "/" + sResult.substring( idx );
					
				// As in the other exports, success here depends on the download result.
				return bResult;
			}
			
		} 
		catch ( Exception e ) {
			// Exceptions print a full stack trace and end in false.
			e.printStackTrace();
		}
		
		return false;
	}

	
	@Override
	protected void onPostExecute() {
		super.onPostExecute();
		
		status = Status.FINISHED;

		// The null check keeps a null Boolean from being unboxed into the boolean parameter.
		if( observer != null && resultAsyncTask != null )
			observer.onExportBoutiqueDone( resultAsyncTask );
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		status = Status.FINISHED;
		observer = null;
	}

	// Package-private methods
	void setObservable( ExportBoutique.ExportBoutiqueObservable _observer ) {
		observer = _observer;
	}
	
	Status getStatus() {
		return status;
	}
}
