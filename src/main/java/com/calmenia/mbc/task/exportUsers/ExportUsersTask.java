/*
 * Posts check_mbc=Y to the user export URL and downloads the file at the address the server
 * replies with. It stores the file's local path in the session only when the download succeeds. A
 * reply containing ERROR, a failed download or any exception gives false, which the observer
 * receives after onPostExecute sets FINISHED.
 */
package com.calmenia.mbc.task.exportUsers;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsWeb;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class ExportUsersTask extends AsyncTaskExecutor<Void, Void, Boolean> {
	
	// Observer
	private ExportUsers.ExportUsersObservable observer;
	
	// Status 
	private Status status = Status.PENDING;
	
	// Protected methods
	protected Boolean doInBackground() {
		
		// Status
		status = Status.RUNNING;
		
		try {
			
			// URL
			String sUrl = Session._context.getString( R.string.http_export_users );
			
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
			// The reply is read whole as text and used as the address of the exported file.
			String sResult = response.body().string();
			
			// Error management
			if( sResult.contains( "ERROR" ) )
				return false;
			else {
				
				// For "dir/users.csv", lastIndexOf returns 3 and idx is 4, giving the name
				// "users.csv". With no slash, idx is 0 and the whole reply becomes the name.
				int idx = sResult.lastIndexOf( "/" ) + 1;
				// A failed download returns false and keeps the path of the previous export.
				if( !UtilsWeb.downloadFileFromWeb( sResult, sResult.substring( idx ) ) )
					return false;
				
				Session._sUrlExportUsersFileName = Session.getAppfolder() + "/" + sResult.substring( idx );
			}
			
			return true;
			
		} 
		catch ( Exception e ) {
			// Exceptions print only their message and end in false.
			System.out.println( e.getMessage() );
		}
		
		return false;
	}
	
	@Override
	protected void onPostExecute() {
		super.onPostExecute();
		
		status = Status.FINISHED;

		// The null check keeps a null Boolean from being unboxed into the boolean parameter.
		if( observer != null && resultAsyncTask != null )
			observer.onExportUsersDone( resultAsyncTask );
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		status = Status.FINISHED;
		// After cancellation, no listener is kept for this task.
		observer = null;
	}
	
	// Package-private methods
	void setObservable( ExportUsers.ExportUsersObservable _observer ) {
		observer = _observer;
	}
	
	Status getStatus() {
		return status;
	}
}
