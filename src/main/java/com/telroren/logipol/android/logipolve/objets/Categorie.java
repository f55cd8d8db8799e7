/*
 * List item holding a code and a label, settable after creation and shown in lists through
 * getLibelle and toString.
 */
package com.telroren.logipol.android.logipolve.objets;

import com.telroren.logipol.android.util.draggableRecyclerView.RecyclerViewItem;

import java.io.Serializable;

public class Categorie implements Serializable, RecyclerViewItem {
    /**
     * Each row is a lookup code, a short code and a label.
     */
    private static String[][] CATEGORIES_MIF = {
            {"T1",	"ALC","Alcoolemie"},
            {"T2",	"AUT","Autre"},
            {"T3",	"AUT","Autre"},
            {"T4",	"AUT","Autre"},
            {"T5",	"BRU","Bruit"},
            {"T6",	"AUT","Autre"},
            {"T7",	"AUT","Autre"},
            {"T8",	"AUT","Autre"},
            {"T10",	"AUT","Autre"},
            {"T11",	"STA","Stationnement"},
            {"T12",	"SCG","Surcharge"},
            {"T13",	"VIT","Vitesse"}};

    private String code;
    private String libelle;

    public void setCode(String c){
        code = c;
    }
    public String getCode(){
        return code;
    }

    public void setLibelle(String l){
        libelle = l;
    }
    @Override
    public String getLibelle(){
        return libelle;
    }

    /**
     * Scans the rows in order and returns the short code and label of the first row whose lookup
     * code equals code; "T5" gives {"BRU", "Bruit"}. A code not in the table, such as "T9", gives
     * {null, null}, and a null code throws.
     */
    public static String[] getLibelleMif(String code){
        String[] ret = new String[2];
        for(String[] s : CATEGORIES_MIF){
            if(code.equals(s[0])){
                ret[0] = s[1];
                ret[1] = s[2];
                break;
            }
        }
        return ret;
    }

    @Override
    public String toString(){
        return libelle;
    }
}
