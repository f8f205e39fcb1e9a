/*
 * Holds one shared RemoveVoucher that starts a RemoveVoucherTask for a voucher id only when the
 * previous task is absent, PENDING or FINISHED. setObserver forwards to the current task, so it
 * must be called after startTask.
 */
package com.calmenia.mbc.task.removeVoucher;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class RemoveVoucher {
	private static RemoveVoucher instance = null;
	private RemoveVoucherTask task;
	
	public interface RemoveVoucherObservable {
		void onRemoveVoucherDone(boolean result);
	}

	private RemoveVoucher()
	{
	}
	
	public static RemoveVoucher getInstance()
	{
		if (instance == null)
			instance = new RemoveVoucher();
		return instance;
	}
	
	public void startTask(String id)
	{
		if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED || task.getStatus() == AsyncTaskExecutor.Status.PENDING)
		{
			task = new RemoveVoucherTask(id);
			task.executeAsync();
		}
	}
	
	public void setObserver(RemoveVoucherObservable o)
	{
		task.setObservable(o);
	}
}
