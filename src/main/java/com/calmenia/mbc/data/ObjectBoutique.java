/*
 * Holds one catalog item as public fields, plus two string lists, sParam and sValue, and caches
 * sPrice and sPricePromo formatted in Session's default currency. The main constructor fills the
 * raw fields and then formats the prices; the copy constructor copies the cached strings instead.
 * getListCategory builds a distinct category list from Session._objectsBoutique and from the
 * category strings of Session._listsDisplayed.
 */
package com.calmenia.mbc.data;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.utils.UtilsApp;

import java.util.ArrayList;

public class ObjectBoutique {
    /**
     * These statuses are matched elsewhere with exact String.equals, for example in
     * Account.updateFavorite.
     */
    public static final String statusArchive = "ARCHIVE";
    public static final String statusEdit = "EDIT";
    public static final String statusPublish = "PUBLISH";
    public static final String statusPublishNew = "PUBLISH NEW";
    public static final String statusOnCommand = "ON COMMAND";

    public String id;
    public String sName;
    public String sDescription;
    public String sStatus;
    public String sImages;
    public int nStock;
    public String sCategories;
    public String sPromo;
    public String sPrice;
    public String sPriceShipping;
    public String sPricePromo;
    public int nWeight;
    public String sShippingMode;
    public String sGift;
    public String sPriceGift;
    public String sDownloadLink;
    public ArrayList<String> sParam;
    public ArrayList<String> sValue;

    public String sPriceCurrency;
    public String sPricePromoCurrency;

    /**
     * All string arguments must be non-null since each is trimmed. param and value are copied into
     * new lists, so the caller may change its lists afterwards. updatePriceCurrency runs last
     * because it reads the trimmed sPrice and sPricePromo.
     */
    public ObjectBoutique(String ID, String name, String description, String status, String images, int nbStock, String categories, String promo,
                          String price, String priceShipping, String pricePromo, int weight, String shippingMode, String gift,
                          String priceGift, String downloadLink, ArrayList<String> param, ArrayList<String> value)
    {
        id = ID.trim();
        sName = name.trim();
        sDescription = description.trim();
        sStatus = status.trim();
        sImages = images.trim();
        nStock = nbStock;
        sCategories = categories.trim();
        sPromo = promo.trim();
        sPrice = price.trim();
        sPriceShipping = priceShipping.trim();
        sPricePromo = pricePromo.trim();
        nWeight = weight;
        sShippingMode = shippingMode.trim();
        sGift = gift.trim();
        sPriceGift = priceGift.trim();
        sDownloadLink = downloadLink.trim();
        sParam = new ArrayList<>();
        sValue = new ArrayList<>();
        sParam.addAll(param);
        sValue.addAll(value);
        updatePriceCurrency();
    }

    /**
     * Reuses the source's formatted prices instead of reformatting, so they reflect the currency
     * that was in force when the source was formatted.
     */
    public ObjectBoutique(ObjectBoutique objectBoutique)
    {
        id = objectBoutique.id.trim();
        sName = objectBoutique.sName.trim();
        sDescription = objectBoutique.sDescription.trim();
        sStatus = objectBoutique.sStatus.trim();
        sImages = objectBoutique.sImages.trim();
        nStock = objectBoutique.nStock;
        sCategories = objectBoutique.sCategories.trim();
        sPromo = objectBoutique.sPromo.trim();
        sPrice = objectBoutique.sPrice.trim();
        sPriceShipping = objectBoutique.sPriceShipping.trim();
        sPricePromo = objectBoutique.sPricePromo.trim();
        nWeight = objectBoutique.nWeight;
        sShippingMode = objectBoutique.sShippingMode.trim();
        sGift = objectBoutique.sGift.trim();
        sPriceGift = objectBoutique.sPriceGift.trim();
        sDownloadLink = objectBoutique.sDownloadLink.trim();
        sParam = new ArrayList<>();
        sValue = new ArrayList<>();
        sParam.addAll(objectBoutique.sParam);
        sValue.addAll(objectBoutique.sValue);
        sPriceCurrency = objectBoutique.sPriceCurrency;
        sPricePromoCurrency = objectBoutique.sPricePromoCurrency;
    }

    /**
     * Reads Session._sDefaultCurrency at call time, so after the default currency changes the
     * cached strings stay stale until this is called again.
     */
    public void updatePriceCurrency()
    {
        sPriceCurrency = UtilsApp.formatPrice(sPrice, Session._sDefaultCurrency);
        sPricePromoCurrency = UtilsApp.formatPrice(sPricePromo, Session._sDefaultCurrency);
    }

    /**
     * Compares the scalar fields, then each sParam entry at the same index, iterating over this
     * object's sParam size.
     */
    public boolean equals(ObjectBoutique objectBoutique)
    {
        boolean result = (id.equals(objectBoutique.id) && sName.equals(objectBoutique.sName) && sDescription.equals(objectBoutique.sDescription) &&
                sStatus.equals(objectBoutique.sStatus) && sImages.equals(objectBoutique.sImages) && nStock == objectBoutique.nStock && sCategories.equals(objectBoutique.sCategories) &&
                sPromo.equals(objectBoutique.sPromo) && sPrice.equals(objectBoutique.sPrice) && sPriceShipping.equals(objectBoutique.sPriceShipping) &&
                sPricePromo.equals(objectBoutique.sPricePromo) && nWeight == objectBoutique.nWeight && sShippingMode.equals(objectBoutique.sShippingMode) && sGift.equals(objectBoutique.sGift) &&
                sPriceGift.equals(objectBoutique.sPriceGift) && sDownloadLink.equals(objectBoutique.sDownloadLink));

        for (int i=0; i<sParam.size(); i++)
            result = result && sParam.get(i).equals(objectBoutique.sParam.get(i));
        return result;
    }

    /**
     * Recognises a blank item: every text field empty, and sPromo and each parameter either "" or
     * "N". id, status, stock, weight and sValue are not examined, so they may hold values in an
     * empty object.
     */
    public boolean isEmpty()
    {
        boolean result = (sName.equals("") && sDescription.equals("") && sImages.equals("") && sCategories.equals("") &&
                sPromo.equals("N") && sPrice.equals("") && sPriceShipping.equals("") && sPricePromo.equals("") && sShippingMode.equals("") &&
                sGift.equals("") && sPriceGift.equals("") && sDownloadLink.equals(""));

        for (int i=0; i<sParam.size(); i++)
            result = result && (sParam.get(i).equals("") || sParam.get(i).equals("N"));
        return result;
    }

    /**
     * Returns distinct category strings in first-seen order.
     */
    public static ArrayList<String> getListCategory() {
        ArrayList<String> listCategory = new ArrayList<>();

        // Each object's sCategories is taken whole, not split; objects with "Bags", "Hats", "Bags"
        // give [Bags, Hats].
        for (ObjectBoutique ob: Session._objectsBoutique)
        {
            boolean newCategory;

            // The empty-list branch only adds the first category; every later one goes through the
            // duplicate scan.
            if (listCategory.size() == 0)
                listCategory.add(ob.sCategories);
            else
            {
                newCategory = true;

                for (String sCategory: listCategory)
                {
                    if (sCategory.equals(ob.sCategories))
                    {
                        newCategory = false;
                        break;
                    }
                }

                if (newCategory)
                    listCategory.add(ob.sCategories);
            }
        }

        // Displayed lists' category strings are split on semicolons, and each part is added only
        // if it is not yet present. Continuing the example, "Hats;Rings" adds only Rings.
        if (Session._listsDisplayed.size() > 0)
        {
            for (ListDisplayed ld: Session._listsDisplayed)
            {
                if (!ld.sCategory.isEmpty())
                {
                    String[] sCategories = ld.sCategory.split(";");
                    for (String sCategory: sCategories)
                    {
                        boolean newCategory = true;

                        for (String sCategory2: listCategory)
                        {
                            if (sCategory2.equals(sCategory))
                            {
                                newCategory = false;
                                break;
                            }
                        }

                        if (newCategory)
                            listCategory.add(sCategory);
                    }
                }
            }
        }

        return listCategory;
    }

}
