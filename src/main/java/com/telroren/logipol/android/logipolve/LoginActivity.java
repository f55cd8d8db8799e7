package com.telroren.logipol.android.logipolve;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.logipolve.carteUtil.Carte;
import com.telroren.logipol.android.logipolve.carteUtil.CarteListener;
import com.telroren.logipol.android.logipolve.carteUtil.ConnexionCarteActivity;
import com.telroren.logipol.android.logipolve.objets.Natinf;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.traitement.OperationsListes;
import com.telroren.logipol.android.logipolve.traitementSql.DataSource;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.FVV;
import com.telroren.logipol.android.logipolve.util.ListeCodesErreurs;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.logipolve.util.WsProvisioning;
import com.telroren.logipol.android.util.WSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Démarrage de l'application et menu : initialisation, carte de l'agent, première utilisation,
 * configuration et listes du terminal demandées au serveur de provisioning quand elles manquent,
 * puis chargées dans Constants ; reprise d'une saisie en cours au retour de la carte.
 */
public class LoginActivity extends BaseActivityLVe implements CarteListener, WSCallback {

    private static final int ETAPE_CONFIGURATION = 1;
    private static final int ETAPE_RESSOURCES = 2;
    private static final int ETAPE_LISTE = 3;
    private static final int ETAPE_TRANSFERT = 4;

    /** Les listes du terminal et le code d'erreur de leur téléchargement. */
    private static final String[] LISTES = {"listeAgents", "listeVilles", "listeRues", "listePays",
            "listeMarques", "listeControles", "listeArretes"};
    private static final int[] CODES_LISTES = {ListeCodesErreurs.CODE_ERR_LISTE_AGENTS,
            ListeCodesErreurs.CODE_ERR_LISTE_VILLES, ListeCodesErreurs.CODE_ERR_LISTE_RUES,
            ListeCodesErreurs.CODE_ERR_LISTE_PAYS, ListeCodesErreurs.CODE_ERR_LISTE_MARQUES,
            ListeCodesErreurs.CODE_ERR_SERVICE, ListeCodesErreurs.CODE_ERR_SERVICE};

    private boolean demarre = false;
    private int listeDemandee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Constants.init(this);
        Constants.CARTE = Carte.getInstance(this);

        findViewById(R.id.btn_nouvelle_infraction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ouvreCarte("versChoixInf");
            }
        });
        findViewById(R.id.btn_liste_infractions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ouvreCarte("versListeInf");
            }
        });
        findViewById(R.id.btn_transfert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ouvreCarte("versTransfert");
            }
        });
        findViewById(R.id.btn_parametres).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ParametresActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Constants.CARTE.ajoutListener(this);
        if (!demarre) {
            demarrage();
        }
    }

    @Override
    protected void onPause() {
        Constants.CARTE.supprimeListener(this);
        super.onPause();
    }

    private void ouvreCarte(String destination) {
        startActivity(new Intent(this, ConnexionCarteActivity.class).putExtra(destination, true));
    }

    /**
     * À la première utilisation ou sans code client, le code client est d'abord saisi dans les
     * paramètres ; sans IMEI lisible, il est demandé. Ensuite la configuration manquante, ou effacée
     * par un changement de code client, est demandée au serveur.
     */
    private void demarrage() {
        if (!Constants.DEJA_UTILISE || TextUtils.isEmpty(Constants.CODE_CLIENT)) {
            startActivity(new Intent(this, ParametresActivity.class));
            return;
        }
        demarre = true;
        if (Constants.IMEI == null) {
            PveToolkit.demandeIMEI(this);
            return;
        }
        PveToolkit.checkRepertoireMIF(this, ETAPE_TRANSFERT);
        PveToolkit.checkBatterie(this);
        if (TextUtils.isEmpty(Constants.SERVICE) || Constants.CLE_CHIFFREMENT_CNT == null || !new File(Constants.DIR_CERTIFS, Constants.CLE_CHIFFREMENT_CNT).exists()) {
            new WsProvisioning(this, this, ETAPE_CONFIGURATION, Constants.CODE_CLIENT).getConfigurationTerminal();
        } else {
            listeSuivante(0);
        }
    }

    /** Demande la première liste absente de DIR_COMMUN à partir de la i-ème, ou charge les listes. */
    private void listeSuivante(int i) {
        while (i < LISTES.length && new File(Constants.DIR_COMMUN, LISTES[i] + ".dat").exists()) {
            i++;
        }
        if (i < LISTES.length) {
            listeDemandee = i;
            new WsProvisioning(this, this, ETAPE_LISTE, Constants.CODE_CLIENT).getListe(LISTES[i]);
        } else {
            chargeListes();
        }
    }

    private void chargeListes() {
        Constants.listeAgents = OperationsListes.getListeAgents(OperationsListes.getListe("listeAgents"));
        Constants.tsConfigAgents = OperationsListes.getListe("listeAgents").optLong("ts");
        Constants.listeVilles = OperationsListes.getListeVilles(OperationsListes.getListe("listeVilles"));
        Constants.hRues = OperationsListes.getListeRues(OperationsListes.getListe("listeRues"));
        Constants.tsConfigRues = OperationsListes.getListe("listeRues").optLong("ts");
        Constants.listePays = OperationsListes.getListe(OperationsListes.getListe("listePays"), "libelle", "pays");
        Constants.tsConfigPays = OperationsListes.getListe("listePays").optLong("ts");
        Constants.listeMarques = OperationsListes.getListe(OperationsListes.getListe("listeMarques"), "libelle", "marques");
        Constants.tsConfigMarques = OperationsListes.getListe("listeMarques").optLong("ts");
        Constants.listeControles = OperationsListes.getListeControles(OperationsListes.getListe("listeControles"));
        Constants.tsConfigControles = OperationsListes.getListe("listeControles").optLong("ts");
        Constants.listeArretes = OperationsListes.getListeArretes(OperationsListes.getListe("listeArretes"));
        Constants.tsConfigArretes = OperationsListes.getListe("listeArretes").optLong("ts");
    }

    @Override
    public void onResultWS(int step, JSONObject result) {
        boolean erreur = result.has("error") || result.has("errors");
        try {
            if (step == ETAPE_CONFIGURATION) {
                if (erreur) {
                    erreur(ListeCodesErreurs.CODE_ERR_SERVICE);
                    return;
                }
                Constants.SERVICE = result.getString("service");
                Constants.TERMINAL_NOM_LOGIPOL = result.getString("terminalNomLogipol");
                Constants.TERMINAL_ID_LOGIPOL = result.getString("terminalIdLogipol");
                Constants.PEUT_SE_CONNECTER = result.getBoolean("peutSeConnecter");
                Constants.XSD_MIF = result.getString("xsdMif");
                Constants.VERSION_REF_JUSTICE = result.getString("versionRefJustice");
                Constants.VERSION_FVV = result.getString("versionFVV");
                Constants.CLE_CHIFFREMENT_CNT = result.getString("cleChiffrementCnt");
                Constants.DATE_EXP_CLE_CNT = DateUtil.toDate(result.getString("expCleCnt"));
                Constants.savePreferences();
                new WsProvisioning(this, this, ETAPE_RESSOURCES, Constants.CODE_CLIENT).getRessource(result.getJSONArray("ressources"));
            } else if (step == ETAPE_RESSOURCES) {
                if (erreur) {
                    erreur(ListeCodesErreurs.CODE_ERR_DL_CLE_CHIFFREMENT);
                    return;
                }
                JSONArray ressources = result.getJSONArray("ressources");
                for (int i = 0; i < ressources.length(); i++) {
                    enregistreRessource(ressources.getJSONObject(i));
                }
                if (!new File(Constants.DIR_CERTIFS, Constants.CLE_CHIFFREMENT_CNT).exists()) {
                    erreur(ListeCodesErreurs.CODE_ERR_DL_CLE_CHIFFREMENT);
                    return;
                }
                listeSuivante(0);
            } else if (step == ETAPE_LISTE) {
                if (erreur || !result.has("liste")) {
                    erreur(CODES_LISTES[listeDemandee]);
                    return;
                }
                OperationsListes.saveListe(result.getJSONArray("liste"), result.optLong("ts"), LISTES[listeDemandee]);
                listeSuivante(listeDemandee + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            erreur(step == ETAPE_RESSOURCES ? ListeCodesErreurs.CODE_ERR_DL_FVV : ListeCodesErreurs.CODE_ERR_SERVICE);
        }
    }

    /**
     * Le certificat du CNT est rangé sous son nom dans DIR_CERTIFS ; une archive est le fichier
     * des véhicules volés (FVV), intégré dans DIR_FVV.
     */
    private void enregistreRessource(JSONObject ressource) throws Exception {
        String nom = ressource.getString("nom");
        byte[] contenu = Base64.decode(ressource.getString("fichierBin"), Base64.DEFAULT);
        File fichier = nom.equals(Constants.CLE_CHIFFREMENT_CNT) ? new File(Constants.DIR_CERTIFS, nom) : new File(Constants.DIR_TEMP, nom);
        FileOutputStream sortie = new FileOutputStream(fichier);
        sortie.write(contenu);
        sortie.close();
        if (nom.endsWith(".zip")) {
            new FVV(new File(Constants.DIR_FVV)).integre(fichier);
            Constants.DATE_DL_FVV = new java.util.Date();
            Constants.savePreferences();
            fichier.delete();
        }
    }

    private void erreur(int code) {
        PveToolkit.erreurChargement("Erreur de chargement", ListeCodesErreurs.getErreur(code), this);
    }

    /**
     * Au retour de la carte, une saisie laissée en cours par cet agent est proposée à la reprise.
     */
    @Override
    public void carteRevenue(Carte carte) {
        final File saisie = new File(Constants.DIR_PVE, "blockdata_" + BlockData.agentVerbalisateur.getMatricule() + ".ser");
        if (!saisie.exists()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Saisie en cours")
                .setMessage("Une saisie n'a pas été terminée. Voulez-vous la reprendre ?")
                .setPositiveButton("Reprendre", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reprendSaisie(saisie);
                    }
                })
                .setNegativeButton("Abandonner", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PveToolkit.supprimeFichierSaisie();
                    }
                })
                .show();
    }

    private void reprendSaisie(File saisie) {
        try {
            ObjectInputStream entree = new ObjectInputStream(new FileInputStream(saisie));
            entree.readObject();
            entree.close();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        Natinf natinf = dataSource.getNatinfAvecQualification(BlockData.qualifNatinf);
        dataSource.close();
        BlockData.bRepriseSaisie = true;
        BlockData.bSaisieEnCours = true;
        new MoteurPve().start(natinf, this);
    }

    @Override
    public void carteRetiree(Carte carte) {
    }
}
