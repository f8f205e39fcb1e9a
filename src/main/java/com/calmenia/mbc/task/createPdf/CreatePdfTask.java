/*
 * Posts the form field check_mbc=Y to the URL in the http_get_pdf string resource, using the
 * shared session client. It reports true unless the reply text contains ERROR or the call throws.
 * Status goes from PENDING to RUNNING in doInBackground, then to FINISHED in onPostExecute or
 * onCancelled, and CreatePdf reads it to decide whether to start a new task.
 */
package com.calmenia.mbc.task.createPdf;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class CreatePdfTask extends AsyncTaskExecutor<Void, Void, Boolean> {
	
	// Observer
	private CreatePdf.CreatePdfObservable observer;
	
	// Status 
	private Status status = Status.PENDING;

	// Protected methods
	protected Boolean doInBackground() {
		
		// Status
		status = Status.RUNNING;
		
		try {
			
			// URL
			String sUrl = Session._context.getString( R.string.http_get_pdf );
			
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
			// The whole reply is read as text. ERROR anywhere in it, such as "Internal ERROR",
			// means failure, and any other reply means success.
			String sResult = response.body().string();
			
			// Error management
			if( sResult.contains( "ERROR" ) )
				return false;
			
			return true;
		} 
		catch ( Exception e ) {
			// Any exception prints only its message and falls through to the final return false.
			System.out.println( e.getMessage() );
		}
		
		return false;
	}

	@Override
	protected void onPostExecute() {
		super.onPostExecute();
		
		status = Status.FINISHED;

		// The null check keeps a null Boolean result from being unboxed into the listener's
		// boolean parameter.
		if( observer != null && resultAsyncTask != null )
			observer.onCreatePdfDone( resultAsyncTask );
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		status = Status.FINISHED;
		observer = null;
	}

	// Package-private methods
	void setObservable( CreatePdf.CreatePdfObservable _observer ) {
		observer = _observer;
	}
	
	Status getStatus() {
		return status;
	}
}
