/*
 * Keeps one shared picture rotation request for the app. startTask builds and starts a
 * RotatePictureTask from a picture and an angle, and setObserver, which needs an existing task,
 * attaches the listener for its boolean outcome.
 */
package com.calmenia.mbc.task.rotatePicture;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class RotatePicture {
    public interface RotatePictureObservable {
        void onRotatePictureDone(boolean aBoolean);
    }

    private RotatePictureTask task;
    private static RotatePicture instance = null;

    private RotatePicture() {}

    public static RotatePicture getInstance() { if(instance == null) instance = new RotatePicture(); return instance; }

    /**
     * A new task replaces the current one unless that one is RUNNING, so calls made during a
     * rotation are dropped, not queued.
     */
    public void startTask(final String sPicture, final int nAngle) {
        if(task == null ||
            task.getStatus() == AsyncTaskExecutor.Status.FINISHED ||
            task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new RotatePictureTask(sPicture, nAngle);
            task.executeAsync();
        }
    }

    public void setObserver(RotatePicture.RotatePictureObservable _observer) {
        task.setObservable(_observer);
    }
}
