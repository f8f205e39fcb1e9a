/*
 * Filters Session._objectsBoutique by a search word and stores the matches in
 * Session._objectsByCategory, on a background thread. The word and each field are lowercased and
 * passed through UtilsApp.unaccent before a substring test, so both sides are compared in the same
 * form. onPostExecute marks the task finished and tells the observer attached through
 * SearchObject.
 */
package com.calmenia.mbc.task.searchObject;

import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsApp;

import java.util.ArrayList;

class SearchObjectTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    private AsyncTaskExecutor.Status status;
    private SearchObject.SearchObjectObservable observer;
    private String sSearchWord;

    SearchObjectTask(String _sSearchWord) {
        // Running from its creation, which its start follows at once, so a second search cannot
        // fill the shared list at the same time.
        status = AsyncTaskExecutor.Status.RUNNING;
        sSearchWord = _sSearchWord;
    }
    protected void onCancelled() {
        super.onCancelled();
        status = AsyncTaskExecutor.Status.FINISHED;
        observer = null;
    }
    protected void onPostExecute() {
        super.onPostExecute();
        status = AsyncTaskExecutor.Status.FINISHED;
        if (observer != null && resultAsyncTask != null) {
            observer.onSearchObjectDone(resultAsyncTask);
        }
    }
    AsyncTaskExecutor.Status getStatus() { return status; }
    void setObservable(final SearchObject.SearchObjectObservable _observer) { observer = _observer; }
    protected Boolean doInBackground() {
        status = AsyncTaskExecutor.Status.RUNNING;
        // The query is trimmed, lowercased and unaccented only once. An empty or all-blank word
        // becomes "", which every field contains, so every object matches.
        sSearchWord = UtilsApp.unaccent(sSearchWord.trim().toLowerCase());
        // A new list replaces the old one instead of clearing it, so earlier results are dropped
        // and code still holding the old list keeps its contents.
        Session._objectsByCategory = new ArrayList<ObjectBoutique>();
        // Fields are checked in order: categories, name, description, then each param. The first
        // hit adds the object and moves on, so each object is listed at most once and results keep
        // the order of Session._objectsBoutique.
        for(ObjectBoutique ob : Session._objectsBoutique) {
            if(UtilsApp.unaccent(ob.sCategories.toLowerCase()).contains(sSearchWord)) {
                Session._objectsByCategory.add(ob);
                continue;
            }
            if(UtilsApp.unaccent(ob.sName.toLowerCase()).contains(sSearchWord)) {
                Session._objectsByCategory.add(ob);
                continue;
            }
            if(UtilsApp.unaccent(ob.sDescription.toLowerCase()).contains(sSearchWord)) {
                Session._objectsByCategory.add(ob);
                continue;
            }
            for(String param : ob.sParam) {
                if(UtilsApp.unaccent(param.toLowerCase()).contains(sSearchWord)) {
                    Session._objectsByCategory.add(ob);
                    break;
                }
            }
        }
        // Always true; callers get the matches from Session._objectsByCategory, not from this
        // result.
        return true;
    }
}
