/*
 * Keeps one process-wide entry point for posting an order. startTask runs an AddOrderTask unless
 * the previous one is still running. setObserver hands the caller's callback to that current task,
 * so it must come after startTask.
 */
package com.calmenia.mbc.task.addOrder;

import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.task.AsyncTaskExecutor;

public class AddOrder {

    /*****************************************************************************
     ************************** ATTRIBUTES ***************************************
     *****************************************************************************/

    private static AddOrder instance;

    private AddOrderTask    task;

    /*****************************************************************************
     ************************** CONSTRUCTEUR *************************************
     *****************************************************************************/

    private AddOrder() {
    }

    /*****************************************************************************
     ************************** METHODES PUBLIQUES *******************************
     *****************************************************************************/

    public static AddOrder getInstance() {
        if (instance == null)
            instance = new AddOrder();
        return instance;
    }

    public void startTask(final Order order) {
        // A call while the current task is RUNNING is ignored and the new order is dropped; a
        // following setObserver then attaches to the task already running.
        if (task == null || task.getStatus() == AsyncTaskExecutor.Status.FINISHED ||
                            task.getStatus() == AsyncTaskExecutor.Status.PENDING)
        {
            task = new AddOrderTask(order);
            task.executeAsync();
        }
    }

    public void setObserver(final AddOrderObservable observer) {
        // Requires startTask to have been called first, since task is null until then.
        task.setObservable(observer);
    }

    /*****************************************************************************
     ************************** CALLBACKS ****************************************
     *****************************************************************************/

    public interface AddOrderObservable {
        /**
         * Called on the main thread, with true only when the server answered exactly OK.
         */
        void onAddOrderDone(final boolean bResultOK);
    }
}
