/*
 * Posts an order id, price, shipping price and item delta to the remove-order URL. On an exact OK
 * reply, it adds the delta to the first cart order with that id and drops the order once its count
 * reaches exactly zero. Status moves PENDING, RUNNING, FINISHED, and RemoveOrder reads it to gate
 * new tasks. Any exception is printed and yields false.
 */
package com.calmenia.mbc.task.removeOrder;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;
import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.Request;

class RemoveOrderTask extends AsyncTaskExecutor<Void, Void, Boolean> {
	private Status status = Status.PENDING;
	private RemoveOrder.RemoveOrderObservable observer;
	private final int nDelta;
	private final String sId;
	private final String sPrice;
	private final String sShippingPrice;
	
	RemoveOrderTask(String id, int delta, String price, String shippingPrice)
	{
		sId = id;
		sPrice = price;
		sShippingPrice = shippingPrice;
		nDelta = delta;
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		
		status = Status.FINISHED;
		// Cleared so that a cancelled task reports nothing.
		observer = null;
	}
	
	@Override
	protected void onPostExecute()
	{
		super.onPostExecute();
		
		status = Status.FINISHED;
		if (observer != null && resultAsyncTask != null)
			observer.onRemoveOrderDone(resultAsyncTask);
	}
	
	Status getStatus()
	{
		return status;
	}
	
	void setObservable(RemoveOrder.RemoveOrderObservable o)
	{
		observer = o;
	}

	protected Boolean doInBackground() {
		status = Status.RUNNING;
		try {
			FormBody formBody = new FormBody.Builder()
			        .add("id", URLEncoder.encode(sId, "UTF-8"))
			        .add("price", URLEncoder.encode(sPrice, "UTF-8"))
			        .add("shipping_price", URLEncoder.encode(sShippingPrice, "UTF-8"))
			        .add("ndelta", URLEncoder.encode(Integer.toString(nDelta), "UTF-8"))
			        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
			        .build();
        	
        	Request request = new Request.Builder().addHeader("Content-Type", "text/html;Charset=UTF-8").url(Session._context.getString(R.string.http_remove_order)).post(formBody).build();
        	final String result = Session._client.newCall(request).execute().body().string();
        	if (result.equals("OK"))
        	{
    			int nIdx = 0;
    			Iterator<Order> it = Session._cart.iterator();
    			while (it.hasNext())
    			{
    				Order order = it.next();
    				if (order.id.equals(sId))
    				{
    					// Example: 3 items with nDelta -1 leaves 2 and keeps the order; 1 item
    					// with -1 reaches 0 and removes it; 1 item with -2 gives -1, which is not
    					// zero, so the order stays.
    					order.nNbItem += nDelta;
    					if (order.nNbItem == 0)
    					{ 
							// The removal goes through the list by index, not through the
							// iterator, so the break that follows keeps the iterator from being
							// used again.
							Session._cart.remove(nIdx);
    					}
    					break;
    				}
    				nIdx++;
    			}
        	}
        	return (result.equals("OK"));
		} catch (Exception e1) {
        	System.out.println(e1.getMessage());
        }
		return false;
	}	
}
