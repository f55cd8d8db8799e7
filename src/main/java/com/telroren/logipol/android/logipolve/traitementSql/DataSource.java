/*
 * Query layer over a NATINF reference SQLite database: a MySQLiteHelper bound to a named database
 * file supplies the SQLiteDatabase, and each query method runs raw SQL, walks the resulting cursor
 * and maps rows to Categorie, Natinf, String or int through the private cursorTo helpers. Every
 * query reads the shared database field, and only open() sets it, so open() must come before any
 * query and close() after use. The list queries leave out the codes in
 * ListesPve.listeNatinfsAbroges. The count queries and the single-code or qualification lookups do
 * not.
 */
package com.telroren.logipol.android.logipolve.traitementSql;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telroren.logipol.android.logipolve.objets.Categorie;
import com.telroren.logipol.android.logipolve.objets.Natinf;
import com.telroren.logipol.android.logipolve.util.ListesPve;
import com.telroren.logipol.android.logipolve.util.PveToolkit;

import java.util.ArrayList;
import java.util.List;

public class DataSource {

    // Champs base de donnees
    private SQLiteDatabase database;
    /**
     * Holds the database name given at construction; it both opens the database and, through
     * remove, deletes it.
     */
    private MySQLiteHelper dbHelper;

    private static final String TAG = "LOGIPOL_PVE_DATASOURCE";

    public DataSource(Context context) {
        // Falls back to the "natinf.db" file when no reference name is given.
        dbHelper = new MySQLiteHelper(context,"natinf.db");
    }

    public DataSource(Context context, String nomReferentiel) {
        dbHelper = new MySQLiteHelper(context,nomReferentiel);
    }



    //--------------------------------------------------------------------------------CRUD pour BDD--------------------------------------------------------------------------------
    /**
     * Ouverture en modification de la datasource
     */
    public void open() throws SQLException {
        // On first open, SQLiteOpenHelper calls MySQLiteHelper.onCreate, which builds the tables
        // from the SQL file in Constants.DIR_PVE. A version change runs onUpgrade, which deletes
        // and rebuilds the database.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Fermeture de la datasource
     */
    public void close() {
        // Closes the database through the helper, but the database field keeps its old reference,
        // so open() must be called again before further queries.
        dbHelper.close();
    }

    /**
     * Suppression de la base
     */
    public void remove(Context context, String nomRef) { dbHelper.removeDb(context, nomRef); }



    //--------------------------------------------------------------------------------GESTION TABLE CATEGORIES--------------------------------------------------------------------------------
    /**
     * Recuperation de tous les codes et les valeurs des categories
     */
    public ArrayList<Categorie> getAllCategories() throws Exception{

        ArrayList<Categorie> listeCategorie = new ArrayList<>();
        // LIKE with no wildcard acts as an equality test here, which SQLite applies
        // case-insensitively for ASCII. It excludes the 'Surcharge' category and sorts the rest by
        // label.
        Cursor c = database.rawQuery("select * from CategorieNatinf where CN_Valeur not like 'Surcharge' order by CN_Valeur", null);
        // On an empty result, moveToFirst leaves isAfterLast true, so the loop never runs and an
        // empty list is returned.
        c.moveToFirst();

        while(!c.isAfterLast()){
            listeCategorie.add(cursorToCategorie(c));
            c.moveToNext();
        }
        c.close();

        return listeCategorie;
    }



    //--------------------------------------------------------------------------------REQUETES VERSION REFERENTIEL--------------------------------------------------------------------------------
    /**
     * Recuperation de la version du referentiel via le SDF
     */
    public String getVersionReferentiel() {

        // Only the first column of the first row is read. Any further rows in SDFVersionTable are
        // ignored.
        Cursor c = database.rawQuery("select * from SDFVersionTable", null);
        c.moveToFirst();
        String version = cursorToString(c);
        c.close();

        return version;
    }


    //--------------------------------------------------------------------------------GESTION TABLE CATEGORIE--------------------------------------------------------------------------------
    /**
     * Recuperation de la categorie via son code NATINF
     */
    public Categorie getCategorie(int codeNatinf) {

        // The code is spliced into the text, and LIKE stands in for equality in both the filter
        // and the join. If no Natinf row matches, getString on the empty cursor throws instead of
        // returning null.
        Cursor c = database.rawQuery("select CN_Code, CN_Valeur from Natinf, CategorieNatinf where NI_CodeNatinf like '" + codeNatinf + "' and NI_CodeCategorieNatinf like CN_Code", null);
        c.moveToFirst();
        Categorie categorie = cursorToCategorie(c);
        c.close();

        return categorie;
    }

    /**
     * Recuperation de la categorie via son libelle
     */
    public Categorie getCategorie(String libelle) {

        // String.valueOf turns a null label into the text "null", so the bound argument is never
        // null.
        Cursor c = database.rawQuery("select CN_Code, CN_Valeur from CategorieNatinf where CN_Valeur like ?", new String[]{String.valueOf(libelle)});
        c.moveToFirst();
        Categorie categorie = cursorToCategorie(c);
        c.close();

        return categorie;
    }


    //--------------------------------------------------------------------------------GESTION TABLE NATINF--------------------------------------------------------------------------------
    /**
     * Recuperation de tous les NATINFS en base
     */
    public List<Natinf> getAllNatinfs() {

        List<Natinf> listeNatinf = new ArrayList<>();
        // The output of PveToolkit.arrayToString is placed inside the NOT IN parentheses, so it
        // must form a comma-separated SQL value list.
        Cursor c = database.rawQuery("select * from Natinf where NI_CodeNatinf not in (" + PveToolkit.arrayToString(ListesPve.listeNatinfsAbroges) + ") order by NI_CodeNatinf", null);
        c.moveToFirst();

        while(!c.isAfterLast()){
            listeNatinf.add(cursorToNatinf(c));
            c.moveToNext();
        }
        c.close();

        return listeNatinf;
    }

    /**
     * Recuperation de tous les NATINFS en base via leur code
     */
    public List<Natinf> getAllNatinfsAvecCode(int codeActuel) {

        List<Natinf> listeNatinf = new ArrayList<>();
        // The same abrogated-code filter as getAllNatinfs, narrowed to one code. An abrogated code
        // therefore gives an empty list.
        Cursor c = database.rawQuery("select * from Natinf where NI_CodeNatinf not in (" + PveToolkit.arrayToString(ListesPve.listeNatinfsAbroges) + ")" +
                                        "and NI_CodeNatinf = " + codeActuel + " order by NI_CodeNatinf", null);
        c.moveToFirst();

        while(!c.isAfterLast()){
            listeNatinf.add(cursorToNatinf(c));
            c.moveToNext();
        }
        c.close();

        return listeNatinf;
    }

    /**
     *  Recuperation de la liste de tous les NATINF en base via leur code
     */
    public List<Natinf> getAllNatinfsFavoris(List<String> listeFav) {

        List<Natinf> listeNatinf = new ArrayList<>();

        // Runs one query per favourite code and appends the results in list order. An empty list
        // returns an empty result, and a code listed twice adds its Natinf twice.
        for(String code : listeFav) {

            Cursor c = database.rawQuery("select * from Natinf where NI_CodeNatinf not in (" + PveToolkit.arrayToString(ListesPve.listeNatinfsAbroges) + ")" +
                            "and NI_CodeNatinf = " + code + " order by NI_CodeNatinf", null);
            c.moveToFirst();

            while(!c.isAfterLast()){
                listeNatinf.add(cursorToNatinf(c));
                c.moveToNext();
            }
            c.close();

        }

        return listeNatinf;
    }

    /**
     * Recuperation du nombre de NATINF en base
     */
    public int getNbNatinfs() {
        // count(*) always yields exactly one row, so moveToFirst cannot fail. Unlike
        // getAllNatinfs, this count also includes abrogated codes.
        Cursor count = database.rawQuery("select count(*) from Natinf", null);
        count.moveToFirst();
        int nbNatinf = cursorToInt(count);
        count.close();


        return nbNatinf;
    }

    /**
     * Recuperation du nombre de NATINF en base ayant le code donne
     */
    public int getNbNatinfsAvecCode(int codeActuel) {
        Cursor count = database.rawQuery("select count(*) from Natinf where NI_CodeNatinf = " + codeActuel, null);
        count.moveToFirst();
        int nbNatinf = cursorToInt(count);
        count.close();


        return nbNatinf;
    }

    /**
     * Recuperation des NATINF d'une categorie
     */
    public List<Natinf> getNatinfsDansCategories(String codeCategorie) {
        List<Natinf> listeNatinf = new ArrayList<>();
        Log.d(TAG, "getNatinfsDansCategories: CODE CATEGORIE " + codeCategorie);
        // The category code is bound as a parameter, while the abrogated-code list is still
        // spliced into the text.
        Cursor c = database.rawQuery("select * from Natinf where NI_CodeCategorieNatinf = ? and NI_CodeNatinf not in (" + PveToolkit.arrayToString(ListesPve.listeNatinfsAbroges) + ") order by NI_CodeNatinf", new String[]{String.valueOf(codeCategorie)});
        c.moveToFirst();

        while(!c.isAfterLast()){
            listeNatinf.add(cursorToNatinf(c));
            c.moveToNext();
        }
        c.close();

        return listeNatinf;
    }

    /**
     * Recuperation d'un NATINF via son codeNatinf
     */
    public Natinf getNatinf(int codeNatinf) {

        // There is no abrogated-code filter here. As with getCategorie, a missing code makes the
        // conversion throw on the empty cursor.
        Cursor c = database.rawQuery("select * from Natinf where NI_CodeNatinf=" + codeNatinf, null);
        c.moveToFirst();
        Natinf natinf = cursorToNatinf(c);
        c.close();

        return natinf;
    }

    /**
     * Recuperation d'un NATINF via sa qualification
     */
    public Natinf getNatinfAvecQualification(String qualification) {

        Cursor c = database.rawQuery("select * from Natinf where NI_Qualification=?", new String[]{String.valueOf(qualification)});
        c.moveToFirst();
        Natinf natinf = null;

        // This guard makes an unknown qualification return null instead of failing in
        // cursorToNatinf.
        if(c.getCount() > 0){
            natinf = cursorToNatinf(c);
        }

        c.close();

        return natinf;
    }

    /**
     * Recuperation du type d'un NATINF via son code
     */
    public String getTypeNatinf(int codeNatinf){

        // Resolves the type label by joining NI_CodeTypeNatinf to TN_Code.
        Cursor c = database.rawQuery("select TN_Valeur from TypeNatinf, Natinf where NI_CodeTypeNatinf = TN_Code and NI_CodeNatinf=" + codeNatinf, null);
        c.moveToFirst();
        String type = cursorToString(c);
        c.close();

        return type;
    }

    /**
     * Recuperation du sous type d'un NATINF via son code
     */
    public String getSousTypeNatinf(int codeNatinf) {

        // Resolves the subtype label the same way, through NI_CodeSousTypeNatinf and ST_Code.
        Cursor c = database.rawQuery("select ST_Valeur from SousTypeNatinf, Natinf where NI_CodeSousTypeNatinf = ST_Code and NI_CodeNatinf=" + codeNatinf, null);
        c.moveToFirst();
        String sousType = cursorToString(c);
        c.close();

        return sousType;
    }


    //--------------------------------------------------------------------------------CONVERTIR UN CURSEUR--------------------------------------------------------------------------------
    /**
     * Conversion du curseur en categorie
     */
    private Categorie cursorToCategorie(Cursor curseur) {

        Categorie categorie = new Categorie();
        // Column 0 is taken as the code and column 1 as the label. The getCategorie queries select
        // CN_Code and CN_Valeur in that order, but getAllCategories uses select *, so it depends
        // on the table's own column order.
        categorie.setCode(curseur.getString(0));
        categorie.setLibelle(curseur.getString(1));

        return categorie;
    }

    /**
     * Conversion du curseur en natinf
     */
    private Natinf cursorToNatinf(Cursor curseur) {

        // The field mapping lives in the Natinf constructor, which reads the cursor's current row.
        // Each converted row is also logged by its code.
        Natinf natinf = new Natinf(curseur);
        Log.d(TAG, "cursorToNatinf: " + natinf.getCodeNatinf());
        return natinf;
    }

    /**
     * Conversion du curseur en String
     */
    private String cursorToString(Cursor curseur){

        // Reads column 0 of the current row, so the caller must have moved the cursor onto a row
        // first.
        return curseur.getString(0);
    }

    /**
     * Conversion du curseur en entier
     */
    private int cursorToInt(Cursor curseur){

        return curseur.getInt(0);
    }

}
