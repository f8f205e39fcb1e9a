/*
 * Holds a trimmed name, two integers and a double price as public mutable fields set once by the
 * constructor.
 */
package com.calmenia.mbc.data;

public class ShippingTable {

    public String sName;
    public int nWeightMax;
    public double fPrice;
    public int nTime;

    public ShippingTable(String name, int weightMax, double price, int time)
    {
        sName = name.trim();
        nWeightMax = weightMax;
        fPrice = price;
        nTime = time;
    }

}
