/*
 * Rebuilds Session._objectsByCategory from the account's favourites string, keeping only
 * favourites whose object has an allowed status, in the order they are listed; it always reports
 * true.
 */
package com.calmenia.mbc.task.listFavorite;

import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.util.ArrayList;

class ListFavoriteTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    private ListFavorite.ListFavoriteObservable observer;
    // Running from its creation, which its start follows at once: the screen's onCreate and
    // onResume both ask for a load, and two loads at once filled one list twice.
    private Status status = Status.RUNNING;

    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = Status.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = Status.FINISHED;
        if (this.observer != null && this.resultAsyncTask != null) {
            this.observer.onListFavoriteDone(this.resultAsyncTask);
        }
    }

    Status getStatus() {
        return status;
    }

    void setObservable(ListFavorite.ListFavoriteObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = Status.RUNNING;

        Session._objectsByCategory = new ArrayList<>();
        // Entries are separated by ';' and each has every F removed to give the id; for example
        // "F12;F7" yields ids 12 then 7.
        String[] favorites = Session._account.sFavorite.split(";");
        for(String favorite : favorites)
        {
            String id = favorite.replace("F","").replace(";","");
            // Takes the first object whose id matches and whose status is PUBLISH, PUBLISH NEW or
            // ON COMMAND; a favourite listed twice is added twice, and one with no such object is
            // skipped.
            for(ObjectBoutique ob : Session._objectsBoutique)
            {
                if(ob.id.equals(id) && (ob.sStatus.equals("PUBLISH") || ob.sStatus.equals("PUBLISH NEW") || ob.sStatus.equals("ON COMMAND")))
                {
                    Session._objectsByCategory.add(ob);
                    break;
                }
            }
        }

        return true;
    }
}
