/*
 * Holds a file name, a date and a size, each kept as a trimmed, final string.
 */
package com.calmenia.mbc.data;

public class ArchiveFile {

    public final String sFile;
    public final String sDate;
    public final String sSizeMb;

    public ArchiveFile(String file, String date, String sizeMb)
    {
        sFile = file.trim();
        sDate = date.trim();
        sSizeMb = sizeMb.trim();
    }

}
