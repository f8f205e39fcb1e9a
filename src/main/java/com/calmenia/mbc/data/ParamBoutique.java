/*
 * Holds one parameter definition as trimmed strings: a name, a type, a unit and a values string.
 * It has a copy constructor and a field-by-field comparison.
 */
package com.calmenia.mbc.data;

public class ParamBoutique {

    public static final String typeText = "STRING";
    public static final String typeList = "LIST";
    public static final String typeInteger = "INT";
    public static final String typeDouble = "DOUBLE";

    public String sName;
    public String sType;
    public String sUnit;
    public String sValues;

    public ParamBoutique(String name, String type, String unit, String values)
    {
        sName = name.trim(); sType = type.trim(); sUnit = unit.trim(); sValues = values.trim();
    }

    public ParamBoutique(ParamBoutique paramBoutique)
    {
        sName = paramBoutique.sName.trim(); sType = paramBoutique.sType.trim(); sUnit = paramBoutique.sUnit.trim();
        sValues = paramBoutique.sValues.trim();
    }

    /**
     * Overloads Object.equals with an exact, case-sensitive comparison of the four strings; calls
     * through an Object reference do not reach it.
     */
    public boolean equals(ParamBoutique paramBoutique)
    {
        return (sName.equals(paramBoutique.sName) && sType.equals(paramBoutique.sType) && sUnit.equals(paramBoutique.sUnit) &&
                sValues.equals(paramBoutique.sValues));
    }

}
