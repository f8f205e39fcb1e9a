/*
 * Posts a voucher id to the remove-voucher URL and reports true only on an exact OK reply, leaving
 * Session data untouched. Its own status field goes from PENDING to RUNNING to FINISHED and is
 * read by RemoveVoucher before it starts another task.
 */
package com.calmenia.mbc.task.removeVoucher;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;

class RemoveVoucherTask extends AsyncTaskExecutor<Void, Void, Boolean> {
	private Status status = Status.PENDING;
	private RemoveVoucher.RemoveVoucherObservable observer;
	private final String sId;
	
	RemoveVoucherTask(String id)
	{
		sId = id;
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		
		status = Status.FINISHED;
		// Clearing the observer stops a cancelled task from reporting.
		observer = null;
	}
	
	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();
		
		status = Status.FINISHED;
		// The observer receives the result only if one was attached and a non-null result exists.
		if (observer != null && resultAsyncTask != null)
			observer.onRemoveVoucherDone(resultAsyncTask);
	}
	
	Status getStatus()
	{
		return status;
	}
	
	void setObservable(RemoveVoucher.RemoveVoucherObservable o)
	{
		observer = o;
	}

	protected Boolean doInBackground() {
		status = Status.RUNNING;
		try {
			FormBody formBody = new FormBody.Builder()
			        .add("id", URLEncoder.encode(sId, "UTF-8"))
			        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
			        .build();
        	
        	Request request = new Request.Builder().addHeader("Content-Type", "text/html;Charset=UTF-8").url(Session._context.getString(R.string.http_remove_voucher)).post(formBody).build();
        	String result = Session._client.newCall(request).execute().body().string();
        	// Exceptions from encoding, the network call or a missing body fall through to the
        	// catch and give false.
        	return (result.equals("OK"));
        } catch (Exception e1) {
        	System.out.println(e1.getMessage());
        }
		return false;
	}	
}
