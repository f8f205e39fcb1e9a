/*
 * Holds one user's account as public mutable fields, trimmed on construction, with checks for
 * completeness, equality, status and admin type. Status is a plain string compared with the class
 * constants, and setWaiting and setError overwrite it. updateFavorite works on shared Session
 * state: it reads the signed-in account from Session._account and the catalog from
 * Session._objectsBoutique, and edits that account's favorites string in place.
 */
package com.calmenia.mbc.data;

import com.calmenia.mbc.gui.Session;

public class Account {
    private static final String statusActivated = "ACTIVATED";
    public static final String statusWaiting = "WAITING";
    public static final String statusError = "ERROR";
    public String sEmail;
    public String sPassword;
    private static final String typeAdmin = "ADMINISTRATOR";
    public String sType;
    public String sStatus;
    public String sFirstName;
    public String sFamilyName;
    public String sStreetAddress;
    public String sZipCodeAddress;
    public String sCityAddress;
    public String sCountryAddress;
    public String sFavorite;
    public int nNbCommand;
    public double fTotalCommand;

    /**
     * Every string argument must be non-null because each is trimmed; a whitespace-only value
     * becomes empty, which isFullyDefined then treats as missing.
     */
    public Account(String email, String password, String type, String status, String firstName, String familyName,
                   String streetAddress, String zipCodeAddress, String cityAddress, String countryAddress,
                   String favoriteList, int nbCommand, double totalCommands)
    {
        sEmail = email.trim();
        sPassword = password.trim();
        sType = type.trim();
        sStatus = status.trim();
        sFirstName = firstName.trim();
        sFamilyName = familyName.trim();
        sStreetAddress = streetAddress.trim();
        sZipCodeAddress = zipCodeAddress.trim();
        sCityAddress = cityAddress.trim();
        sCountryAddress = countryAddress.trim();
        sFavorite = favoriteList.trim();
        nNbCommand = nbCommand;
        fTotalCommand = totalCommands;
    }

    /**
     * Fields are strings or primitives, so later changes to either object leave the other
     * untouched; trimming again only matters if the source's public fields were set with spaces
     * after construction.
     */
    public Account(Account account)
    {
        sEmail = account.sEmail.trim();
        sPassword = account.sPassword.trim();
        sType = account.sType.trim();
        sStatus = account.sStatus.trim();
        sFirstName = account.sFirstName.trim();
        sFamilyName = account.sFamilyName.trim();
        sStreetAddress = account.sStreetAddress.trim();
        sZipCodeAddress = account.sZipCodeAddress.trim();
        sCityAddress = account.sCityAddress.trim();
        sCountryAddress = account.sCountryAddress.trim();
        sFavorite = account.sFavorite.trim();
        nNbCommand = account.nNbCommand;
        fTotalCommand = account.fTotalCommand;
    }

    /**
     * The favorites string and the two command totals are not checked, so an account with no
     * favorites can still be fully defined.
     */
    public boolean isFullyDefined()
    {
        return (!sEmail.isEmpty() && !sPassword.isEmpty() && !sType.isEmpty() && !sStatus.isEmpty()
                && !sFirstName.isEmpty() && !sFamilyName.isEmpty() && !sStreetAddress.isEmpty() && !sZipCodeAddress.isEmpty()
                && !sCityAddress.isEmpty() && !sCountryAddress.isEmpty());
    }

    /**
     * Compares all thirteen fields exactly, the double total with ==. Because the parameter type
     * is Account, this overloads Object.equals, and calls through an Object reference do not reach
     * it.
     */
    public boolean equals(Account account)
    {
        return (sEmail.equals(account.sEmail) && sPassword.equals(account.sPassword) && sType.equals(account.sType) &&
                sStatus.equals(account.sStatus) && sFirstName.equals(account.sFirstName) && sFamilyName.equals(account.sFamilyName) &&
                sStreetAddress.equals(account.sStreetAddress) && sZipCodeAddress.equals(account.sZipCodeAddress) &&
                sCityAddress.equals(account.sCityAddress) && sCountryAddress.equals(account.sCountryAddress) &&
                sFavorite.equals(account.sFavorite) && nNbCommand == account.nNbCommand && fTotalCommand == account.fTotalCommand);
    }

    public boolean isActivated()
    {
        return sStatus.equals(statusActivated);
    }
    public boolean isWaiting() { return (sStatus.equals(statusWaiting));}
    public void setWaiting() { sStatus = statusWaiting; }
    public boolean isError() { return (sStatus.equals(statusError));}
    public void setError() { sStatus = statusError; }

    /**
     * Entries are F followed by an id and a semicolon. For example, "F12;F7;" splits into ids 12
     * and 7. If object 7 is absent or its status is not PUBLISH, PUBLISH NEW or ON COMMAND, "F7;"
     * is removed and sFavorite becomes "F12;". Nothing happens when no account is signed in or the
     * list is empty.
     */
    public static void updateFavorite()
    {
        if (Session._account != null)
        {
            if (!Session._account.sFavorite.isEmpty())
            {
                // The split array is taken before the loop, so edits to sFavorite inside the loop
                // do not change which ids are visited.
                String[] sIds = Session._account.sFavorite.split(";");
                for (String sId: sIds)
                {
                    sId = sId.replace("F", "");
                    sId = sId.replace(";", "");

                    boolean bFound = false;
                    for (ObjectBoutique ob: Session._objectsBoutique)
                    {
                        // A matching object with another status, such as EDIT or ARCHIVE, leaves
                        // bFound false, so the entry is removed.
                        if (ob.id.equals(sId))
                        {
                            if (ob.sStatus.equals(ObjectBoutique.statusPublish) || ob.sStatus.equals(ObjectBoutique.statusPublishNew) || ob.sStatus.equals(ObjectBoutique.statusOnCommand))
                            {
                                bFound = true;
                                break;
                            }
                        }
                    }

                    if (!bFound)
                        Session._account.sFavorite = Session._account.sFavorite.replace("F" + sId + ";", "");
                }
            }
        }
    }

    public boolean isAdmin()
    {
        return sType.equals(typeAdmin);
    }
}
