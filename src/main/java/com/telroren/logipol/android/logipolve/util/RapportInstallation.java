/*
 * Builds a JSON snapshot of the application and terminal state when the object is constructed.
 * Most values come from static Constants fields, with a few taken from database and toolkit
 * queries. The constructor opens a DataSource, fills the nested sections in turn, closes the
 * source, and keeps the result for getRapport. On request it also adds a flat listing of the files
 * under the app's working directories. That listing is produced by dumpRepertoires through the
 * recursive helpers dumpRepertoire, ajouteRepertoire and ajouteFichier.
 */
package com.telroren.logipol.android.logipolve.util;

import android.content.Context;

import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.traitementSql.DataSource;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rapport JSON décrivant l'application, le terminal, la configuration et les versions des référentiels.
 */
public class RapportInstallation {

    /**
     * Filled once in the constructor and returned as-is by getRapport, so later changes to
     * Constants do not show in it.
     */
    JSONObject rapport;

    /**
     * The DataSource must be open before the referential queries below, and it is closed at the
     * end. logsFichiers decides whether the possibly large directory listing is added.
     */
    public RapportInstallation(Context contexte, boolean logsFichiers) {
        JSONObject detailsAppli;
        rapport = new JSONObject();
        DataSource datasource = new DataSource(contexte);
        datasource.open();
        try {
            rapport.put("application", "Logipol PVE");
            rapport.put("date", Constants.DATE_TIME_FORMAT.format(new Date()));
            // The assignment inside the put attaches detailsAppli first and fills it afterwards.
            // org.json keeps the same instance, so the later puts still appear in the report.
            rapport.put("detailsAppli", detailsAppli = new JSONObject());
            detailsAppli.put("versionCode", Constants.SOFTWARE_VERSION);
            detailsAppli.put("versionLve", Constants.VERSION_LVE_TELROREN);
            detailsAppli.put("versionName", Constants.SOFTWARE_NAME);
            detailsAppli.put("dl", Constants.SOFTWARE_DL);
            detailsAppli.put("enDev", Constants.EN_DEV);
            detailsAppli.put("majAuto", Constants.MAJ_AUTO);
            detailsAppli.put("canWrite", Constants.CAN_WRITE);
            detailsAppli.put("id", Constants.ANDROID_ID);
            detailsAppli.put("network", Constants.NETWORK_DISPONIBLE);
            detailsAppli.put("camera", Constants.PHOTO_DISPONIBLE);
            JSONObject configTerminal = new JSONObject();
            rapport.put("configTerminal", configTerminal);
            configTerminal.put("imei", Constants.IMEI);
            configTerminal.put("modelTerminal", Constants.TERMINAL_MODEL);
            configTerminal.put("idTerminal", PveToolkit.getManufacturerSerialNumber());
            configTerminal.put("idSim", PveToolkit.getSimID(contexte));

            JSONObject configAppli = new JSONObject();
            rapport.put("configAppli", configAppli);
            configAppli.put("codeClient", Constants.CODE_CLIENT);
            configAppli.put("idConnexionConcentrateur", Constants.ID_CONNEXION_CONCENTRATEUR);
            configAppli.put("nomTerminal", Constants.TERMINAL_NOM_LOGIPOL);
            configAppli.put("service", Constants.SERVICE);
            configAppli.put("idTermCNT", Constants.ID_TERM_CNT);
            configAppli.put("idPageCNT", Constants.ID_PAGE_CNT);
            configAppli.put("cleChiffrementCNT", Constants.CLE_CHIFFREMENT_CNT);
            // Optional dates are added only when set, so a missing date shows up as an absent key
            // rather than a null value. The next three dates follow the same rule.
            if(Constants.DATE_EXP_CLE_CNT!=null)
                configAppli.put("dateExpCleChiffrement", Constants.DATE_TIME_FORMAT.format(Constants.DATE_EXP_CLE_CNT));
            if(Constants.DATE_EXP_CLE_AGENT!=null)
                configAppli.put("dateExpCleAgent", Constants.DATE_TIME_FORMAT.format(Constants.DATE_EXP_CLE_AGENT));
            configAppli.put("matricule", Constants.MATRICULE);
            configAppli.put("transfertAuto", Constants.TRANSFERT_AUTO);
            if(Constants.DERNIERE_TRANSMISSION!=null)
                configAppli.put("derniereTransmission", Constants.DATE_TIME_FORMAT.format(Constants.DERNIERE_TRANSMISSION));
            if(Constants.DATE_DL_FVV!=null)
                configAppli.put("dateDlFVV", Constants.DATE_TIME_FORMAT.format(Constants.DATE_DL_FVV));
            configAppli.put("ordre", Constants.ORDRE);

            JSONObject versions = new JSONObject();
            rapport.put("versions", versions);
            versions.put("versionXSD", Constants.XSD_MIF);
            versions.put("nomRefJustice", Constants.VERSION_REF_JUSTICE);

            JSONObject tailleListes = new JSONObject();
            rapport.put("tailleListes", tailleListes);
            // Database failures are caught here so the rest of the report is still built. If
            // getVersionReferentiel throws, nbNatinf is skipped as well, because both calls sit in
            // the same block.
            try {
                versions.put("versionRefJustice", datasource.getVersionReferentiel());
                tailleListes.put("nbNatinf", datasource.getNbNatinfs());
            } catch (Exception e) {
                e.printStackTrace();
            }

            versions.put("versionFVV", Constants.VERSION_FVV);
            versions.put("tsConfigAgents", Constants.tsConfigAgents);
            versions.put("tsConfigRues", Constants.tsConfigRues);
            versions.put("tsConfigPays", Constants.tsConfigPays);
            versions.put("tsConfigMarques", Constants.tsConfigMarques);
            versions.put("tsConfigControles", Constants.tsConfigControles);
            versions.put("tsConfigArretes", Constants.tsConfigArretes);
            tailleListes.put("tailleListeAgents", PveToolkit.getTailleListe(Constants.listeAgents));
            tailleListes.put("tailleListeVilles", PveToolkit.getTailleListe(Constants.listeVilles));
            tailleListes.put("tailleListeRues", PveToolkit.getTailleListe(Constants.hRues));
            tailleListes.put("tailleListePays", PveToolkit.getTailleListe(Constants.listePays));
            tailleListes.put("tailleListeMarques", PveToolkit.getTailleListe(Constants.listeMarques));
            tailleListes.put("tailleListeControles", PveToolkit.getTailleListe(Constants.listeControles));
            tailleListes.put("tailleListeArretes", PveToolkit.getTailleListe(Constants.listeArretes));
            // Stores VERSION_LVE_TELROREN a second time, already present as
            // detailsAppli.versionLve, under a key that differs only in letter case.
            versions.put("versionLVe", Constants.VERSION_LVE_TELROREN);
            JSONObject gps = new JSONObject();
            detailsAppli.put("gps", gps);
            // "existe" is always written, but the state and coordinates below are present only
            // when a GPS object exists. Readers should test existe before looking for them.
            gps.put("existe", Constants.gps != null);
            if(Constants.gps!=null) {
                gps.put("actif", Constants.gps.estActif());
                gps.put("dispo", Constants.gps.estDisponible());
                gps.put("latitude", Constants.gps.getLatitude());
                gps.put("longitude", Constants.gps.getLongitude());
                gps.put("altitude", Constants.gps.getAltitude());
            }
            JSONObject android = new JSONObject();
            detailsAppli.put("android", android);
            android.put("version", Constants.ANDROID_VERSION);
            android.put("build", Constants.ANDROID_BUILD);
            android.put("release", Constants.ANDROID_RELEASE);
            android.put("os", Constants.ANDROID_BASE_OS);
            // The directory dump comes last, so when logsFichiers is false the report ends with
            // the android section.
            if(logsFichiers) rapport.put("repertoires", dumpRepertoires());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        datasource.close();
    }

    /**
     * Gathers one listing per working directory under fixed keys, with "categorie" as a label. A
     * JSON error leaves the object holding only the keys added before it.
     */
    private JSONObject dumpRepertoires() {
        JSONObject repertoires = new JSONObject();
        try {
            repertoires.put("categorie", "Logipol");
            repertoires.put("temp", dumpRepertoire(new File(Constants.DIR_TEMP)));
            repertoires.put("root", dumpRepertoire(new File(Constants.DIR_ROOT)));
            repertoires.put("data", dumpRepertoire(new File(Constants.DIR_DATA)));
            repertoires.put("mifs", dumpRepertoire(new File(Constants.DIR_MIFS)));
            repertoires.put("jsons", dumpRepertoire(new File(Constants.DIR_JSON)));
            repertoires.put("photos", dumpRepertoire(new File(Constants.DIR_PHOTOS)));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return repertoires;
    }
    /**
     * Returns the absolute root path and a flat array of file paths relative to that root.
     * Subdirectories are walked recursively, but only files are listed, so an empty directory adds
     * nothing. listFiles returns null when the path is not a readable directory, which gives an
     * empty list.
     */
    private JSONObject dumpRepertoire(File racine) {
        JSONObject rep = new JSONObject();
        JSONArray liste = new JSONArray();
        String racineStr = racine.getAbsolutePath();
        try {
            rep.put("racine", racineStr);
            rep.put("liste", liste);
            File[] l = racine.listFiles();
            if (l != null) {
                for (File f : l) {
                    if (f.isDirectory()){
                        ajouteRepertoire(liste, f, racineStr);
                    }
                    else ajouteFichier(liste, f, racineStr);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rep;
    }

    /**
     * Recurses through every level below r and adds files to the same array. The top root is
     * passed down unchanged, so all paths stay relative to the directory given to dumpRepertoire.
     */
    private void ajouteRepertoire(JSONArray json, File r, String racine) {
        File[] l = r.listFiles();
        if (l == null) return;
        for (File f : l) {
            if (f.isDirectory()){
                ajouteRepertoire(json, f, racine);
            }
            else ajouteFichier(json, f, racine);
        }
    }

    // Ajoute le chemin du fichier, relatif à la racine quand il est plus long qu'elle
    private void ajouteFichier(JSONArray json, File f, String racine){
        String fStr = f.getAbsolutePath();
        // The extra one skips the separator after the root. For example, with root /a/b and file
        // /a/b/c/d.txt the substring starts at index 5 and gives c/d.txt.
        fStr = fStr.length() > racine.length() ? fStr.substring(racine.length() + 1) : fStr;
        json.put(fStr);
    }

    public JSONObject getRapport() {
        return rapport;
    }
}
