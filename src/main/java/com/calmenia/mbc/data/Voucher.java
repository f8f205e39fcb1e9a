/*
 * Holds a voucher's id, email, type, date and value as trimmed strings. Two type constants are
 * declared for sType, but the constructor accepts any string.
 */
package com.calmenia.mbc.data;

public class Voucher {

    public static final String typePercentage = "PERCENTAGE";
    public static final String typeAmount = "AMOUNT";

    public String sId;
    public String sEmail;
    public String sType;
    public String sDate;
    public String sValue;

    public Voucher(String id, String email, String type, String date, String value)
    {
        sId = id.trim();
        sEmail = email.trim();
        sType = type.trim();
        sDate = date.trim();
        sValue = value.trim();
    }

}
