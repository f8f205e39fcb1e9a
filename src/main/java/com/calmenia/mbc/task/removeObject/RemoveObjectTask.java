/*
 * Posts an id and prefix to the remove-object URL. When the reply is exactly OK, it deletes the
 * matching entry from Session._objectsBoutique and rebuilds the filtered list as a full copy. The
 * task keeps its own status: PENDING until doInBackground sets RUNNING, then FINISHED on
 * completion or cancel. RemoveObject reads that status to decide whether a new task may start.
 */
package com.calmenia.mbc.task.removeObject;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Request;

class RemoveObjectTask extends AsyncTaskExecutor<Void, Void, Boolean> {
	private Status status = Status.PENDING;
	private RemoveObject.RemoveObjectObservable observer;
	private final String sPrefix;
	private final String sId;
	
	RemoveObjectTask(String id, String prefix)
	{
		sPrefix = prefix;
		sId = id;
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		
		status = Status.FINISHED;
		// Clearing the observer means a cancelled task reports nothing afterwards.
		observer = null;
	}
	
	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();
		
		status = Status.FINISHED;
		if (observer != null && resultAsyncTask != null)
			observer.onRemoveObjectDone(resultAsyncTask);
	}
	
	Status getStatus()
	{
		return status;
	}
	
	void setObservable(RemoveObject.RemoveObjectObservable o)
	{
		observer = o;
	}

	protected Boolean doInBackground() {
		status = Status.RUNNING;
		String result;
		try {
			FormBody formBody = new FormBody.Builder()
			        .add("id", URLEncoder.encode(sId, "UTF-8"))
			        .add("prefix", URLEncoder.encode(sPrefix, "UTF-8"))
			        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
			        .build();
        	
        	Request request = new Request.Builder().addHeader("Content-Type", "text/html;Charset=UTF-8").url(Session._context.getString(R.string.http_remove_object)).post(formBody).build();
        	result = Session._client.newCall(request).execute().body().string();
        } catch (Exception e1) {
        	System.out.println(e1.getMessage());
        	return false;
        }
		if (result.equals("OK"))
		{
			int nIdx = 0;
			for (ObjectBoutique o : Session._objectsBoutique)
			{
				if (o.id.equals(sId))
				{
					// Breaking right after the removal keeps the for-each iterator from stepping
					// over a list it just changed, so only the first matching id goes.
					Session._objectsBoutique.remove(nIdx);
					break;
				}
				nIdx++;
			}
			Session._objectsBoutiqueFiltered = new ArrayList<ObjectBoutique>();
			Session._objectsBoutiqueFiltered.addAll(Session._objectsBoutique);
		}
		// Runs whether or not the reply was OK, but not after an exception, which has already
		// returned false.
		Session.updateIds();
		
		return (result.equals("OK"));
	}	
}
