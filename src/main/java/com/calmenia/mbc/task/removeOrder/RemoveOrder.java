/*
 * Holds one shared RemoveOrder that starts a RemoveOrderTask only when no earlier task is running,
 * and reports progress through isInProgress. setObserver must follow startTask, since it forwards
 * to the current task.
 */
package com.calmenia.mbc.task.removeOrder;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class RemoveOrder {
	private static RemoveOrder instance = null;
	private RemoveOrderTask task;
	
	public interface RemoveOrderObservable {
		void onRemoveOrderDone(boolean result);
	}

	private RemoveOrder()
	{
	}
	
	public static RemoveOrder getInstance()
	{
		if (instance == null)
			instance = new RemoveOrder();
		return instance;
	}
	
	/**
	 * nDelta is added to the order's item count on success, so a negative value lowers it; price
	 * and shippingPrice are only sent to the server.
	 */
	public void startTask(String id, int nDelta, String price, String shippingPrice)
	{
		if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
		{
			task = new RemoveOrderTask(id, nDelta, price, shippingPrice);
			task.executeAsync();
		}
	}
	
	public void setObserver(RemoveOrderObservable o)
	{
		task.setObservable(o);
	}
	
	public boolean isInProgress()
	{
		if (task == null)
			return false;
		return (task.getStatus() != AsyncTaskExecutor.Status.FINISHED && task.getStatus() != AsyncTaskExecutor.Status.PENDING);
	}
}
