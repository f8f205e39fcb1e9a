/*
 * Keeps one shared search over the loaded shop objects. startTask launches a SearchObjectTask for
 * a word, setObserver attaches the listener for its completion, and isInProgress lets callers
 * check whether a search is still running. The matches are not returned here; the task stores them
 * in Session.
 */
package com.calmenia.mbc.task.searchObject;

import com.calmenia.mbc.task.AsyncTaskExecutor;

public class SearchObject {
    public interface SearchObjectObservable {
        void onSearchObjectDone(boolean aBoolean);
    }

    private SearchObjectTask task;
    private static SearchObject instance = null;

    private SearchObject() {}

    public static SearchObject getInstance() { if(instance == null) instance = new SearchObject(); return instance; }

    /**
     * A search task is RUNNING from construction, so the PENDING test never matches it; a call
     * during a search is ignored, while one after it finishes starts a new search.
     */
    public void startTask(String _sSearchWord) {
        if(task == null ||
                task.getStatus() == AsyncTaskExecutor.Status.FINISHED ||
                task.getStatus() == AsyncTaskExecutor.Status.PENDING) {
            task = new SearchObjectTask(_sSearchWord);
            task.executeAsync();
        }
    }

    public void setObserver(SearchObject.SearchObjectObservable _observer) {
        task.setObservable(_observer);
    }

    /**
     * True only while a task exists and is neither pending nor finished, which here means from
     * its start until its result is delivered.
     */
    public boolean isInProgress() {
        if(task != null &&
                task.getStatus() != AsyncTaskExecutor.Status.FINISHED &&
                task.getStatus() != AsyncTaskExecutor.Status.PENDING) {
            return true;
        }
        return false;
    }
}
