/*
 * Holds one display list definition: a type, an on/off flag, a title, a lessThan string and a
 * category string, all trimmed. The copy constructor gives an independent copy.
 */
package com.calmenia.mbc.data;

public class ListDisplayed {

    public static final String typeListCategory = "CATEGORY";
    public String sType;
    public boolean bStatus;
    public String sTitle;
    public String sLessThan;
    /**
     * May hold several categories separated by semicolons; ObjectBoutique.getListCategory splits
     * it that way.
     */
    public String sCategory;

    public ListDisplayed(String type, boolean status, String title, String lessThan, String category)
    {
        sType = type.trim(); bStatus = status; sTitle = title.trim(); sLessThan = lessThan.trim();
        sCategory = category.trim();
    }

    public ListDisplayed(ListDisplayed listDisplayed)
    {
        sType = listDisplayed.sType.trim();bStatus = listDisplayed.bStatus;
        sTitle = listDisplayed.sTitle.trim();sLessThan = listDisplayed.sLessThan.trim();
        sCategory = listDisplayed.sCategory.trim();
    }

}
