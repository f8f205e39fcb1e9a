/*
 * Sends each order of a checkout to the server in the background, one POST per order, then updates
 * the session to match. SetOrder builds this task and reads getStatus to decide whether a new one
 * may start; status goes PENDING, then RUNNING in doInBackground, then FINISHED on completion or
 * cancel. After each accepted order, doInBackground changes shared session collections (stock,
 * cart, vouchers), and onPostExecute hands the Boolean result to the observer set through
 * setObservable.
 */
package com.calmenia.mbc.task.setOrder;

import com.calmenia.mbc.R;
import com.calmenia.mbc.data.ObjectBoutique;
import com.calmenia.mbc.data.Order;
import com.calmenia.mbc.data.Voucher;
import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.UtilsDate;

import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class SetOrderTask extends AsyncTaskExecutor<Void, Void, Boolean> {

    private SetOrder.SetOrderObservable observer;
    /**
     * Starts PENDING, which SetOrder treats as replaceable, until doInBackground marks it RUNNING.
     */
    private Status status = Status.PENDING;

    private final ArrayList<Order> orders = new ArrayList<>();
    private final String sPaypalRef;
    /**
     * Stock change per order, matched to orders by index and stored negated by the constructor.
     */
    private final ArrayList<Integer> nNbItem;
    private final String sIdVoucher;
    /**
     * Not final: set to 0 after the first order so the discount is sent once.
     */
    private double fDiscount;
    private final double fShippingPrice;
    private final boolean bPickUpAtStore;

    SetOrderTask(ArrayList<Order> aOrders, String sPaypalRef, ArrayList<Integer> nNbItem, String sIdVoucher, double fDiscount, double fShippingPrice, boolean bPickUpAtStore) {
        // The list holds new Order objects built from the caller's, not the caller's references.
        for(Order order : aOrders) {
            orders.add(new Order(order));
        }
        this.sPaypalRef = sPaypalRef;
        this.nNbItem = new ArrayList<>();
        for(int nNb: nNbItem){
            // Counts are negated so adding them to stock removes the sold items: 3 bought becomes
            // -3.
            this.nNbItem.add(nNb*-1);
        }
        this.sIdVoucher = sIdVoucher;
        this.fDiscount = fDiscount;
        this.fShippingPrice = fShippingPrice;
        this.bPickUpAtStore = bPickUpAtStore;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        status = Status.FINISHED;
        // Dropping the observer means a cancelled task never reports back.
        observer = null;
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        status = Status.FINISHED;

        // The observer hears the result only if one was set before completion and the result is
        // not null.
        if(observer != null && resultAsyncTask != null) {
            observer.onSetOrderDone(resultAsyncTask);
        }
    }

    Status getStatus() {
        return status;
    }

    void setObservable(SetOrder.SetOrderObservable observer) {
        this.observer = observer;
    }

    @Override
    protected Boolean doInBackground() {
        status = Status.RUNNING;
        // Without a session email nothing is sent, and the method still returns true.
        if(!Session.getEmail().isEmpty()) {
            try {
                int nCpt = 0;
                boolean bShippingPriceDone = false, bDiscountPriceDone = false;
                for (Order order : orders) {
                    // An order with no payment date gets today's date in yyyy-MM-dd form.
                    if (order.sDatePayment.isEmpty()) {
                        order.sDatePayment = UtilsDate.getCurrentDate("yyyy-MM-dd");
                    }
                    String sShippingPrice = "";
                    // Shipping and discount go with the first order only: with shipping 4.5 and
                    // discount 2.0 over two orders, the first sends "4.5" and "2.0", the second an
                    // empty shipping price and "0.0".
                    if(bDiscountPriceDone) {
                        fDiscount = 0;
                    }
                    if(!bShippingPriceDone) {
                        sShippingPrice = String.valueOf(fShippingPrice);
                    }
                    String sShippingMode = order.sShippingMode;
                    // Store pick-up overrides each order's own shipping mode.
                    if(bPickUpAtStore) {
                        sShippingMode = "AT_STORE";
                    }
                    // with_stock_management carries this order's negated count from nNbItem at the
                    // same index; a shorter nNbItem throws, and the catch turns that into false.
                    RequestBody formBody = new FormBody.Builder()
                            .add("id", URLEncoder.encode(order.id, "UTF-8"))
                            .add("with_stock_management", URLEncoder.encode(Integer.toString(nNbItem.get(nCpt)), "UTF-8"))
                            .add("id_ref_object", URLEncoder.encode(order.sIdRefObject, "UTF-8"))
                            .add("nb_item", URLEncoder.encode(Integer.toString(order.nNbItem), "UTF-8"))
                            .add("image", URLEncoder.encode(order.sImage, "UTF-8"))
                            .add("email", URLEncoder.encode(order.sEmail, "UTF-8"))
                            .add("description", URLEncoder.encode(order.sDescription, "UTF-8"))
                            .add("download_link", URLEncoder.encode(order.sDownloadLink, "UTF-8"))
                            .add("gift", URLEncoder.encode(order.sGift, "UTF-8"))
                            .add("price", URLEncoder.encode(order.sPrice, "UTF-8"))
                            .add("shipping_price", URLEncoder.encode(sShippingPrice, "UTF-8"))
                            .add("discount_price", URLEncoder.encode(String.valueOf(fDiscount), "UTF-8"))
                            .add("weight", URLEncoder.encode(order.sWeight, "UTF-8"))
                            .add("shipping_mode", URLEncoder.encode(sShippingMode, "UTF-8"))
                            .add("first_name", URLEncoder.encode(order.sFirstName, "UTF-8"))
                            .add("family_name", URLEncoder.encode(order.sFamilyName, "UTF-8"))
                            .add("street_address", URLEncoder.encode(order.sStreetAddress, "UTF-8"))
                            .add("zip_code_address", URLEncoder.encode(order.sZipCodeAddress, "UTF-8"))
                            .add("city_address", URLEncoder.encode(order.sCityAddress, "UTF-8"))
                            .add("country_address", URLEncoder.encode(order.sCountryAddress, "UTF-8"))
                            .add("paypal_ref", URLEncoder.encode(sPaypalRef, "UTF-8"))
                            .add("date_payment", URLEncoder.encode(order.sDatePayment, "UTF-8"))
                            .add("date_expedition", URLEncoder.encode(order.sDateExpedition, "UTF-8"))
                            .add("date_cancelation", URLEncoder.encode(order.sDateCancelation, "UTF-8"))
                            .add("date_end", URLEncoder.encode(order.sDateEnd, "UTF-8"))
                            .add("voucher_id", URLEncoder.encode(sIdVoucher, "UTF-8"))
                            .add("check_mbc", URLEncoder.encode("Y", "UTF-8"))
                            .build();
                    Request request = new Request.Builder()
                            .addHeader("Content-Type", "text/html; charset=UTF-8")
                            .url(Session._context.getString(R.string.http_set_order))
                            .post(formBody)
                            .build();
                    Response response = Session._client.newCall(request).execute();
                    // Any response text containing ERROR stops the loop and returns false; orders
                    // already sent stay sent, and their session changes stay applied.
                    if (response.body().string().contains("ERROR")) {
                        return false;
                    }

                    // Every boutique object whose id matches takes the stock change, floored at
                    // zero: stock 2 with a change of -3 becomes 0.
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
                    // Only the first cart entry with this order's id is removed; break ends the
                    // loop right after the removal, so iteration does not go on over the changed
                    // list.
                    for (Order orderCart : Session._cart) {
                        if (order.id.equals(orderCart.id)) {
                            Session._cart.remove(orderCart);
                            break;
                        }
                    }
                    // The voucher is removed while the first order is handled; later passes find
                    // no match.
                    if (!sIdVoucher.isEmpty()) {
                        for (Voucher voucher : Session._vouchers) {
                            if (voucher.sId.equals(sIdVoucher)) {
                                Session._vouchers.remove(voucher);
                                break;
                            }
                        }
                    }
                    nCpt++;
                    // Setting these after the first pass is what empties shipping and zeroes
                    // discount for the remaining orders.
                    bDiscountPriceDone = true;
                    bShippingPriceDone = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Reached only when every order was accepted.
            Session.updateIds();
        }
        return true;
    }
}
