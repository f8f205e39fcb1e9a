/*
 * Sends orders for a customer without an account to the server in the background, one POST per
 * order, and then updates session stock and cart. Each order is stamped with the given date and
 * named by sOrderName, while the email, address, voucher and cancelation fields are sent blank.
 * SetOrderAnonymous builds the task and consults getStatus; doInBackground runs the requests, and
 * onPostExecute passes its Boolean result to the observer.
 */
package com.calmenia.mbc.task.setOrderAnonymous;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class SetOrderAnonymousTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private SetOrderAnonymous.SetOrderAnonymousObservable observer;
    // Running from its creation, which its start follows at once, so the order is sent once.
    private Status status = Status.RUNNING;

    private final ArrayList<Order> orders = new ArrayList<>();
    /**
     * Stock change per order, matched to orders by index and stored negated.
     */
    private final ArrayList<Integer> nNbItem;
    private final String sOrderName;
    private final String sDate;

    SetOrderAnonymousTask(ArrayList<Order> aOrders, ArrayList<Integer> nNbItem, String sOrderName, String sDate) {
        // The list holds the caller's own Order objects, so the dates set in doInBackground show
        // on them too.
        orders.addAll(aOrders);
        this.nNbItem = new ArrayList<>();
        for(int nNb: nNbItem){
            // Negated so adding to stock removes the items: 2 becomes -2.
            this.nNbItem.add(nNb*-1);
        }
        this.sOrderName = sOrderName;
        this.sDate = sDate;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = Status.FINISHED;
        // With the observer cleared, a cancelled task never calls back.
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = Status.FINISHED;

        // Reports only when an observer is set and the result is not null.
        if(observer != null && resultAsyncTask != null) {
            observer.onSetOrderAnonymousDone(resultAsyncTask);
        }
    }

    Status getStatus() {
        return status;
    }

    void setObservable(SetOrderAnonymous.SetOrderAnonymousObservable observer) {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = Status.RUNNING;
        try {
            Calendar c = Calendar.getInstance();
            // The current time in this pattern gives one reference shared by every order of this
            // run: the date, then the time down to the millisecond after the dot.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmmssSSS", Locale.getDefault());
            String sPaypalRef = sdf.format(c.getTime());
            int nCpt = 0;
            for (Order order : orders) {
                // Payment, expedition and end dates all take sDate, replacing what the order held.
                order.sDatePayment = sDate;
                order.sDateExpedition = sDate;
                order.sDateEnd = sDate;
                // Unlike the signed-in path, no shipping price, discount or shipping mode field is
                // sent, and the name also fills first_name.
                RequestBody formBody = new FormBody.Builder()
                        .add("id", URLEncoder.encode(order.id, "UTF-8"))
                        .add("with_stock_management", URLEncoder.encode(Integer.toString(nNbItem.get(nCpt)), "UTF-8"))
                        .add("id_ref_object", URLEncoder.encode(order.sIdRefObject, "UTF-8"))
                        .add("nb_item", URLEncoder.encode(Integer.toString(order.nNbItem), "UTF-8"))
                        .add("image", URLEncoder.encode(order.sImage, "UTF-8"))
                        .add("email", URLEncoder.encode("", "UTF-8"))
                        .add("name", URLEncoder.encode(sOrderName, "UTF-8"))
                        .add("description", URLEncoder.encode(order.sDescription, "UTF-8"))
                        .add("download_link", URLEncoder.encode(order.sDownloadLink, "UTF-8"))
                        .add("gift", URLEncoder.encode(order.sGift, "UTF-8"))
                        .add("price", URLEncoder.encode(order.sPrice, "UTF-8"))
                        .add("first_name", URLEncoder.encode(sOrderName, "UTF-8"))
                        .add("family_name", URLEncoder.encode("", "UTF-8"))
                        .add("street_address", URLEncoder.encode("", "UTF-8"))
                        .add("zip_code_address", URLEncoder.encode("", "UTF-8"))
                        .add("city_address", URLEncoder.encode("", "UTF-8"))
                        .add("country_address", URLEncoder.encode("", "UTF-8"))
                        .add("paypal_ref", URLEncoder.encode(sPaypalRef, "UTF-8"))
                        .add("date_payment", URLEncoder.encode(order.sDatePayment, "UTF-8"))
                        .add("date_expedition", URLEncoder.encode(order.sDateExpedition, "UTF-8"))
                        .add("date_cancelation", URLEncoder.encode("", "UTF-8"))
                        .add("date_end", URLEncoder.encode(order.sDateEnd, "UTF-8"))
                        .add("voucher_id", URLEncoder.encode("", "UTF-8"))
                        .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                        .build();
                Request request = new Request.Builder()
                        .addHeader("Content-Type", "text/html; charset=UTF-8")
                        .url(Session._context.getString(R.string.http_set_order))
                        .post(formBody)
                        .build();
                Response response = Session._client.newCall(request).execute();
                // A response containing ERROR ends the run with false; orders sent before it keep
                // their session updates.
                if (response.body().string().contains("ERROR")) {
                    return false;
                }
                // Matching boutique objects take the change, floored at zero: stock 1 with a
                // change of -2 ends at 0.
                if (nNbItem.get(nCpt) != 0) {
                    for (ObjectBoutique objectBoutique : Session._objectsBoutique) {
                        if (objectBoutique.id.equals(order.sIdRefObject)) {
                            objectBoutique.nStock += nNbItem.get(nCpt);
                            if (objectBoutique.nStock < 0) {
                                objectBoutique.nStock = 0;
                            }
                        }
                    }
                }
                // Removes the first cart entry with this id; break stops the loop right after the
                // list changes.
                for (Order orderCart : Session._cart) {
                    if (order.id.equals(orderCart.id)) {
                        Session._cart.remove(orderCart);
                        break;
                    }
                }
                nCpt++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Unlike the signed-in path, this runs without any session email check, once every order
        // is accepted.
        Session.updateIds();
        return true;
    }
}
