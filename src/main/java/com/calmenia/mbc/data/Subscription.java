/*
 * Holds two date strings, an amount and a payment id. The strings are trimmed; the boxed Double
 * amount is stored as given, so it may be null.
 */
package com.calmenia.mbc.data;

public class Subscription {

    public String sDateRequested;
    public String sDatePayment;
    public Double fAmount;
    public String sPaypalId;

    public Subscription(String dateRequested, String datePayment, Double amount, String paypalId)
    {
        sDateRequested = dateRequested.trim();
        sDatePayment = datePayment.trim();
        fAmount = amount;
        sPaypalId = paypalId.trim();
    }

}
