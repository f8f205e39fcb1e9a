/*
 * Rebuilds shared display data in the background: doInBackground fills
 * Session._listsObjectsInListDisplayed from the displayed lists and their id sets, then asks the
 * server for a count of orders and stores it in Session._nb_order_to_manage. It returns false only
 * when the reply contains ERROR; network or parsing failures are printed and still give true.
 */
package com.calmenia.mbc.task.initMain;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class InitMainTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    private InitMain.InitMainObservable observer;
    private Status status = Status.PENDING;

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
            this.observer.onInitMainDone(this.resultAsyncTask);
        }
    }

    Status getStatus() {
        return status;
    }

    void setObservable(InitMain.InitMainObservable observer)
    {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = Status.RUNNING;

        Session._listsObjectsInListDisplayed = new ArrayList<>();

        // One inner list is added per displayed list, empty when that list is off or has no ids,
        // so index i keeps matching Session._listsDisplayed and Session.sIds; for example three
        // displayed lists with the second off give three entries, the second empty.
        for(int i = 0; i < Session._listsDisplayed.size(); i++)
        {
            ArrayList<ObjectBoutique> listObjectsInList = new ArrayList<>();

            if(Session._listsDisplayed.get(i).bStatus && Session.sIds.get(i).size() > 0)
            {
                for(int id : Session.sIds.get(i))
                {
                    listObjectsInList.add(Session._objectsBoutique.get(id));
                }
            }
            Session._listsObjectsInListDisplayed.add(listObjectsInList);
        }

        try {
            // Create request body
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("check_mbc", URLEncoder.encode("Y", "UTF-8"));
            FormBody formBody = formBuilder.build();

            // Create the request
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "text/html; charset=UTF-8")
                    .url(Session._context.getString(R.string.http_get_nb_order_to_prepare))
                    .post(formBody)
                    .build();

            // Run the request
            Response response = Session._client.newCall(request).execute();
            String sResult = response.body().string();
            // An ERROR reply returns false before the reset below, so the previous count is kept.
            if (sResult.contains("ERROR")) {
                return false;
            }
            // Reset first so an empty reply, or one Integer.parseInt rejects, leaves the count at
            // 0; for example "3" gives 3, while "3 orders" throws, is caught below and leaves 0.
            Session._nb_order_to_manage = 0;
            if(!sResult.isEmpty()) {
                Session._nb_order_to_manage = Integer.parseInt(sResult);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return true;
    }
}
