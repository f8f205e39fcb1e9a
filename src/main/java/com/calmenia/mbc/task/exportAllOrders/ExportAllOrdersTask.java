/*
 * Posts check_mbc=Y to the all-orders export URL and treats the reply as the address of the
 * exported file. It downloads that file under the name after the last slash and records the local
 * path in the session. Success needs no ERROR in the reply and a successful download, and the
 * observer gets the result after onPostExecute marks the task FINISHED.
 */
package com.calmenia.mbc.task.exportAllOrders;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsWeb;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class ExportAllOrdersTask extends AsyncTaskExecutor<Void, Void, Boolean> {
	
	// Observer
	private ExportAllOrders.ExportAllOrdersObservable observer;
	
	// Status 
	private Status status = Status.PENDING;

	// Protected methods
	protected Boolean doInBackground() {
		
			// Status
			status = Status.RUNNING;
			
			try {
				
				// URL
				String sUrl = Session._context.getString( R.string.http_export_all_orders );
				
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
					// The name is the text after the last slash. For "dir/orders.csv", lastIndexOf
					// gives 3, so idx is 4 and the name is "orders.csv"; with no slash idx is 0
					// and the whole reply is the name.
					int idx = sResult.lastIndexOf( "/" ) + 1;
					// A failed download returns false and keeps the path of the previous export.
					if( !UtilsWeb.downloadFileFromWeb( sResult, sResult.substring( idx ) ) )
						return false;
					// The stored path joins the app folder and that same name, for example folder
					// + "/orders.csv".
					Session._sUrlExportAllOrdersFileName = Session.getAppfolder() + "/" + sResult.substring( idx );
					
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

			// The null check keeps a null Boolean from being unboxed into the listener's boolean
			// parameter.
			if( observer != null && resultAsyncTask != null )
				observer.onExportAllOrdersDone( resultAsyncTask );
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			status = Status.FINISHED;
			observer = null;
		}

		// Package-private methods
		void setObservable( ExportAllOrders.ExportAllOrdersObservable _observer ) {
			observer = _observer;
		}
		
		Status getStatus() {
			return status;
		}
}
