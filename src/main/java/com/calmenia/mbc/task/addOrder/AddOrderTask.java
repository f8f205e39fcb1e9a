/*
 * Posts one order to the server as a form on a pool thread and reports true to the observer only
 * when the reply body is exactly OK. AddOrder creates the task, starts it and attaches the
 * observer. The task tracks its own status, which is set to FINISHED on the main thread after
 * completion or cancellation; AddOrder reads it to decide whether a new order may start.
 */
package com.calmenia.mbc.task.addOrder;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

class AddOrderTask extends AsyncTaskExecutor<Void, Void, Boolean> {
    /***************************************************************************
     **************************** ATTRIBUTES ***********************************
     ***************************************************************************/

    private final Order                         order;
    /**
     * Null until setObservable is called; cleared on cancel.
     */
    private AddOrder.AddOrderObservable          observer;
    /**
     * This status is kept apart from the base class, which tracks none. It is RUNNING from the
     * task's creation, which AddOrder follows at once with its start, so a second tap while the
     * first task waits in the queue does not post the order again.
     */
    private Status                              status = Status.RUNNING;

    /***************************************************************************
     **************************** CONSTRUCTEUR *********************************
     ***************************************************************************/

    AddOrderTask(final Order order) {
        // Works on a new Order built from the argument rather than on the caller's object.
        this.order = new Order(order);
    }

    /***************************************************************************
     **************************** METHODES PUBLIQUES ***************************
     ***************************************************************************/

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // FINISHED lets AddOrder start a new task; the observer is dropped so a cancelled post
        // never reports.
        status = Status.FINISHED;
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // Runs on the main thread after doInBackground; an observer set after the task started is
        // still reached, as long as setObservable ran before this posted call.
        status = Status.FINISHED;
        if (observer != null && resultAsyncTask != null)
            observer.onAddOrderDone(resultAsyncTask);
    }

    /**
     * Retourne le statut de la tâche
     *
     * @return Status de la tâche
     */
    Status getStatus() {
        return status;
    }

    /**
     * @param observer La classe à notifier en callback lorsque l'ajout de la commande
     *                 est terminé
     */

    void setObservable(final AddOrder.AddOrderObservable observer) {
        this.observer = observer;
    }

    /*****************************************************************************
     *************************** METHODES PRIVEES ********************************
     *****************************************************************************/

    @Override
    protected Boolean doInBackground() {
        status = Status.RUNNING;
        Boolean bSuccess = false;

        // No email in the session: returns false without any network call.
        if (!Session.getEmail().isEmpty()) {

            FormBody body;
            try {
                // Each value is encoded with URLEncoder before FormBody adds it, so a name like
                // "Jean Paul" is passed in as "Jean+Paul"; check_mbc is always Y. A null field
                // makes encode throw, and the catch below turns that into false.
                body = new FormBody.Builder()
                        .add("id_ref_object", URLEncoder.encode(order.sIdRefObject, "UTF-8"))
                        .add("nb_item", URLEncoder.encode(Integer.toString(order.nNbItem), "UTF-8"))
                        .add("image", URLEncoder.encode(order.sImage, "UTF-8"))
                        .add("email", URLEncoder.encode(order.sEmail, "UTF-8"))
                        .add("name", URLEncoder.encode(order.sName, "UTF-8"))
                        .add("description", URLEncoder.encode(order.sDescription, "UTF-8"))
                        .add("download_link", URLEncoder.encode(order.sDownloadLink, "UTF-8"))
                        .add("gift", URLEncoder.encode(order.sGift, "UTF-8"))
                        .add("price", URLEncoder.encode(order.sPrice, "UTF-8"))
                        .add("shipping_price", URLEncoder.encode(order.sShippingPrice, "UTF-8"))
                        .add("weight", URLEncoder.encode(order.sWeight, "UTF-8"))
                        .add("shipping_mode", URLEncoder.encode(order.sShippingMode, "UTF-8"))
                        .add("first_name", URLEncoder.encode(order.sFirstName, "UTF-8"))
                        .add("family_name", URLEncoder.encode(order.sFamilyName, "UTF-8"))
                        .add("street_address", URLEncoder.encode(order.sStreetAddress, "UTF-8"))
                        .add("zip_code_address", URLEncoder.encode(order.sZipCodeAddress, "UTF-8"))
                        .add("city_address", URLEncoder.encode(order.sCityAddress, "UTF-8"))
                        .add("country_address", URLEncoder.encode(order.sCountryAddress, "UTF-8"))
                        .add("paypal_ref", URLEncoder.encode(order.sPaypalRef, "UTF-8"))
                        .add("date_payment", URLEncoder.encode(order.sDatePayment, "UTF-8"))
                        .add("date_expedition", URLEncoder.encode(order.sDateExpedition, "UTF-8"))
                        .add("date_cancelation", URLEncoder.encode(order.sDateCancelation, "UTF-8"))
                        .add("date_end", URLEncoder.encode(order.sDateEnd, "UTF-8"))
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();

                // The endpoint URL comes from the http_add_order string resource through the
                // session context; the shared Session._client makes a blocking call on this pool
                // thread.
                String url = Session._context.getString(R.string.http_add_order);
                Request request = new Request.Builder()
                        .addHeader("Content-Type", "text/html; charset=UTF-8")
                        .url(url)
                        .post(body)
                        .build();

                Response response = Session._client.newCall(request).execute();
                String strResponse = response.body().string();

                // Exact match: any other body, including "OK" with trailing whitespace, counts as
                // failure.
                bSuccess = strResponse.equals("OK");
            } catch (final Exception e) {
                // Network, encoding or null-body errors are printed and reported as false rather
                // than thrown.
                System.out.println(e.getMessage());
                bSuccess = false;
            }
        }

        return bSuccess;
    }
}
