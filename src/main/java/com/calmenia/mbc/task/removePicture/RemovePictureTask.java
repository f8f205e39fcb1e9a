/*
 * Posts a picture name to the remove-picture URL and reports true only when the reply body is
 * exactly OK. Unlike the object and order tasks, it changes no Session data. Status goes from
 * PENDING to RUNNING in doInBackground, then to FINISHED on completion or cancel.
 */
package com.calmenia.mbc.task.removePicture;

import com.calmenia.mbc.R;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;

class RemovePictureTask extends AsyncTaskExecutor<Void, Void, Boolean> {
	private Status status = Status.PENDING;
	private RemovePicture.RemovePictureObservable observer;
	private final String sPicture;
	
	RemovePictureTask(String picture)
	{
		sPicture = picture;
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		
		status = Status.FINISHED;
		observer = null;
	}
	
	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();
		
		status = Status.FINISHED;
		// Both checks are needed: the observer may never have been attached, and a cancelled run
		// leaves it null.
		if (observer != null && resultAsyncTask != null)
			observer.onRemovePictureDone(resultAsyncTask);
	}
	
	Status getStatus()
	{
		return status;
	}
	
	void setObservable(RemovePicture.RemovePictureObservable o)
	{
		observer = o;
	}

	protected Boolean doInBackground() {
		status = Status.RUNNING;
		try {
			FormBody formBody = new FormBody.Builder()
			        .add("picture", URLEncoder.encode(sPicture, "UTF-8"))
			        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
			        .build();
        	
        	Request request = new Request.Builder().addHeader("Content-Type", "text/html;Charset=UTF-8").url(Session._context.getString(R.string.http_remove_picture)).post(formBody).build();
        	String result = Session._client.newCall(request).execute().body().string();
        	// Any other reply, such as an error text, gives false; exceptions from encoding, the
        	// call or a missing body are printed and also give false.
        	return (result.equals("OK"));
        } catch (Exception e1) {
        	System.out.println(e1.getMessage());
        }
		return false;
	}	
}
