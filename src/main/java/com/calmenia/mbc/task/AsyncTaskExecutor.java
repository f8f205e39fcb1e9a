/*
 * Runs a subclass's doInBackground on a shared thread pool and posts onPreExecute, onPostExecute
 * or onCancelled to the main thread. The result is left in resultAsyncTask for onPostExecute to
 * read. Cancelling sets a flag that is checked between steps; it does not interrupt the thread.
 */
package com.calmenia.mbc.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AsyncTaskExecutor<Params, V, B> {
    public static final    String    TAG = "AsyncTaskRunner";

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    /**
     * Shared by every subclass. With an unbounded queue the pool stays at five threads, and
     * further tasks wait in the queue.
     */
    private static final   Executor            THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private final          Handler             mHandler = new Handler(Looper.getMainLooper());
    private boolean        mIsInterrupted = false;

    public Boolean         resultAsyncTask;


    public final void executeAsync() {

        THREAD_POOL_EXECUTOR.execute(() -> {

            try {
                checkInterrupted(); // This two first checks, are because if the runnable is in queue for long time, check if interrupted some point to save in performance

                // Posted, not awaited, so doInBackground can start before onPreExecute has run.
                mHandler.post(this::onPreExecute);

                checkInterrupted();

                resultAsyncTask = doInBackground();

                checkInterrupted();

                mHandler.post(this::onPostExecute);

            }
            catch (InterruptedException ie) {
                mHandler.post(this::onCancelled);
            }
            catch (Exception e) {
                // Other exceptions are only logged; no callback runs, so an observer is never
                // told.
                Log.e(TAG, "executeAsync: " + e.getMessage() + "\n");
            }
        });

    }

    protected abstract Boolean doInBackground();

    protected void onPreExecute() {}

    protected void onPostExecute() {}

    protected void onCancelled() {}

    private void checkInterrupted() throws InterruptedException {
        if (isInterrupted())
            throw new InterruptedException();
    }

    /**
     * Only sets the flag: a running doInBackground still finishes, and passing false clears an
     * earlier cancel.
     */
    public void cancel(boolean interrupt) {
        setInterrupted(interrupt);
    }

    public boolean isInterrupted() {
        return mIsInterrupted;
    }

    public void setInterrupted(boolean interrupted) {
        mIsInterrupted = interrupted;
    }
}
