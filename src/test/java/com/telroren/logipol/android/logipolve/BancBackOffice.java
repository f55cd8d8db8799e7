package com.telroren.logipol.android.logipolve;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.telroren.logipol.android.logipolve.objets.Agent;
import com.telroren.logipol.android.logipolve.traitement.OperationsListes;
import com.telroren.logipol.android.util.FileUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.backoffice.BackOffice;

/**
 * Mise en place des tests qui parlent au back-office de substitution : le serveur démarré, l'application
 * initialisée comme au démarrage (Constants.init) avec le code client qu'il connaît et le réseau disponible.
 */
public class BancBackOffice {

    public static final String CODE_CLIENT = "LVE001";

    private static Context contexte;

    public static void prepare() throws Exception {
        BackOffice.demarre();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AppCompatActivity activite = Robolectric.buildActivity(AppCompatActivity.class).get();
        contexte = activite.getBaseContext();
        Constants.init(activite);
        // Chaque test a ses propres dossiers : FileProvider ne doit pas garder les racines d'un test précédent.
        Field racines = FileProvider.class.getDeclaredField("sCache");
        racines.setAccessible(true);
        ((Map<?, ?>) racines.get(null)).clear();
        Constants.CODE_CLIENT = CODE_CLIENT;
        Constants.NETWORK_DISPONIBLE = true;
        Constants.MODE_HORS_LIGNE = false;
    }

    /**
     * Ce que le démarrage fournit aux écrans de saisie : le référentiel natinf du serveur, là où le
     * téléchargement le range, ses listes passées par OperationsListes, et l'agent de la carte connecté.
     */
    public static void prepareSaisie() throws Exception {
        prepare();
        Files.copy(new File("stubs/data/backoffice/natinf.sql").toPath(), new File(Constants.DIR_PVE, "fichierNatinf.sql").toPath());
        for (String nom : new String[]{"listeAgents", "listeVilles", "listeRues", "listePays", "listeMarques", "listeControles", "listeArretes"}) {
            JSONObject liste = BackOffice.liste(nom);
            OperationsListes.saveListe(liste.getJSONArray("liste"), liste.getLong("ts"), nom);
        }
        Constants.listeAgents = OperationsListes.getListeAgents(OperationsListes.getListe("listeAgents"));
        Constants.listeVilles = OperationsListes.getListeVilles(OperationsListes.getListe("listeVilles"));
        Constants.hRues = OperationsListes.getListeRues(OperationsListes.getListe("listeRues"));
        Constants.listePays = OperationsListes.getListe(OperationsListes.getListe("listePays"), "libelle", "pays");
        Constants.listeMarques = OperationsListes.getListe(OperationsListes.getListe("listeMarques"), "libelle", "marques");
        Constants.listeControles = OperationsListes.getListeControles(OperationsListes.getListe("listeControles"));
        Constants.listeArretes = OperationsListes.getListeArretes(OperationsListes.getListe("listeArretes"));
        // La licence de la carte est refusée par son substitut : le test connecte l'agent lui-même.
        for (Agent agent : Constants.listeAgents) {
            if (agent.getMatricule().equals("123456")) BlockData.agentVerbalisateur = agent;
        }
        Constants.AGENT_CONNECTE = true;
    }

    /**
     * Un MIF en attente d'envoi, comme Mif.toFile et CryptoUtil le laissent : DIR_JSON/&lt;nom&gt;.json
     * ({"mifJson":...}) et DIR_MIFS/&lt;nom&gt;.P7M. Rend son nom, unique
     * sauf s'il est donné.
     */
    public static String mifEnAttente() throws Exception {
        return mifEnAttente("PDA_P0042_123456_" + System.nanoTime() + "_00");
    }

    public static String mifEnAttente(String nom) throws Exception {
        FileUtil.serializeJSON(new File(Constants.DIR_JSON, nom + ".json"),
                new JSONObject().put("mifJson", new JSONObject().put("idMif", nom).put("natinf", 201)));
        Files.write(new File(Constants.DIR_MIFS, nom + ".P7M").toPath(), ("P7M de " + nom).getBytes(StandardCharsets.UTF_8));
        return nom;
    }

    /** Une photo du MIF en attente d'envoi, DIR_PHOTOS/&lt;mif&gt;_photo_0.json comme Mif.toFile l'écrit. Rend son nom. */
    public static String photoEnAttente(String nomMif) throws Exception {
        String nom = nomMif + "_photo_0.png";
        FileUtil.serializeJSON(new File(Constants.DIR_PHOTOS, nomMif + "_photo_0.json"),
                new JSONObject().put("nom", nom).put("contenu", "iVBORw0KGgo=").put("mif", nomMif));
        return nom;
    }

    /** La dernière position connue du GPS que lit Constants.gps. */
    public static void positionGps(double latitude, double longitude) {
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) contexte.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
    }

    /**
     * Fait tourner le fil principal (réponses des AsyncTask, messages) jusqu'à ce que la condition soit vraie,
     * pendant que le serveur et les tâches de fond travaillent ; échoue après 20 s.
     */
    public static void attend(Callable<Boolean> condition) throws Exception {
        long fin = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > fin) fail("condition jamais remplie");
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Les textes affichés dans la fenêtre de l'activité, snackbars comprises, un par ligne. */
    public static String textes(Activity activite) {
        StringBuilder textes = new StringBuilder();
        ajouteTextes(activite.getWindow().getDecorView(), textes);
        return textes.toString();
    }

    private static void ajouteTextes(View vue, StringBuilder textes) {
        if (vue instanceof TextView) textes.append(((TextView) vue).getText()).append('\n');
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) ajouteTextes(((ViewGroup) vue).getChildAt(i), textes);
        }
    }
}
