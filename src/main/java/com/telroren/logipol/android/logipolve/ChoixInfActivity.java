/*
 * Lets the user pick an offence category or a recently used NATINF code, and hands the choice on
 * through BlockData.choixCategorie. onCreate fills a spinner from a history file, loads categories
 * from the local database with a Favoris entry first, and shows them in a draggable list whose
 * order is saved to and restored from a JSON file. If loading fails and the network is usable, it
 * authenticates with a web service, downloads the SQL reference file, rebuilds the database and
 * restarts itself. The callback handles those calls in two steps, chosen by the step number that
 * comes back with each response.
 */
package com.telroren.logipol.android.logipolve;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.logipolve.objets.Categorie;
import com.telroren.logipol.android.logipolve.objets.Natinf;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.traitementSql.DataSource;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.ListeCodesErreurs;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.logipolve.util.WsConcentrateur;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.draggableRecyclerView.ItemMoveCallback;
import com.telroren.logipol.android.util.draggableRecyclerView.RecyclerViewAdapter;
import com.telroren.logipol.android.util.draggableRecyclerView.RecyclerViewItem;
import com.telroren.logipol.android.util.draggableRecyclerView.StartDragListener;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the StartDragListener of its own RecyclerViewAdapter, so drag starts, finished moves and
 * clicks on categories all come back to this activity.
 */
public class ChoixInfActivity extends BaseActivityLVe implements StartDragListener{

    private Button btnRechercheNatinf;
    private RecyclerView recyclerView;
    private ImageButton btnDernieresSaisies;
    private Spinner spDernieresSaisies;
    /**
     * Only created on the path where categories fail to load; the callback later cancels it.
     */
    private ProgressDialog dialog;
    private RecyclerViewAdapter mAdapter;
    private ItemTouchHelper touchHelper;
    /**
     * Kept as a field so the callback can switch its step and send the file request on the same
     * instance after authentication.
     */
    private WsConcentrateur wsConcentrateur;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choix_inf);

        recyclerView = findViewById(R.id.recycler_view_categories);
        btnRechercheNatinf = findViewById(R.id.btn_recherche_natinf);
        spDernieresSaisies = findViewById(R.id.sp_dernieres_saisies);
        btnDernieresSaisies = findViewById(R.id.btn_dernieres_saisies);

        // Ajout des lignes de séparations dans le RecyclerView
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);

        // Remplissage du Spinner des dernieres saisies si le fichier "historiqueNatinf.txt" existe
        File f = new File(Constants.DIR_PVE+"/historiqueNatinf.txt");
        // Each line of the history file is read as one entry, and the click handler parses it as
        // an integer code. The button gets its listener only when the file exists.
        if (f.exists()) {
            List<String> historique = new ArrayList<>();
            BufferedReader reader ;
            try {
                reader = new BufferedReader(new FileReader(f));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        historique.add(line);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reversed so that the last line written, presumably the most recent entry, shows
            // first in the spinner.
            Collections.reverse(historique);  // Inversion de la liste de String
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, historique);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spDernieresSaisies.setAdapter(adapter);

            btnDernieresSaisies.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int code = Integer.parseInt(spDernieresSaisies.getSelectedItem().toString());
                    final DataSource dataSource = new DataSource(ChoixInfActivity.this);
                    dataSource.open();
                    int taille = dataSource.getNbNatinfsAvecCode(code);
                    // A code shared by several NATINF entries opens the chooser screen with the
                    // code as the "natinf" extra. A count of 1 or less takes the direct path,
                    // which sets the category and starts MoteurPve with that entry.
                    if (taille > 1) {  // Si il y a plusieurs Natinfs avec le même code
                        Intent i = new Intent(ChoixInfActivity.this, ChoixMultipleInfsActivity.class);
                        i.putExtra("natinf", code);
                        startActivity(i);
                    }
                    else {  // Si il n'y a qu'un seul Natinf pour ce code on y accède
                        Natinf natinf = dataSource.getNatinf(code);
                        BlockData.choixCategorie = dataSource.getCategorie(code);
                        MoteurPve moteur = new MoteurPve();
                        moteur.start(natinf, ChoixInfActivity.this);
                    }
                }
            });
        }

        btnRechercheNatinf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On affecte à la catégorie choisie la valeur "null" avant de lancer la RechercheNatinfActivity
                BlockData.choixCategorie = null;

                Intent intent = new Intent(ChoixInfActivity.this, RechercheNatinfActivity.class);
                startActivity(intent);
            }
        });

        // populateRecycler stays false when loading throws, so the saved order is applied only to
        // a list that really loaded and listeCate is not null when it is passed on.
        ArrayList<Categorie> listeCate = null;
        boolean populateRecycler = false;
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        try {
            listeCate = dataSource.getAllCategories();

            // Ajout de la catégorie des Favoris
            Categorie cate = new Categorie();
            cate.setCode("_FAVORIS_");  // code bidon pour identifier la catégorie des favoris
            cate.setLibelle("Favoris");
            // The favourites entry goes at index 0 so it is first in the default order.
            // itemClicked recognises it by the "_FAVORIS_" code.
            listeCate.add(0, cate);

            // This list is shown straight away. populateRecyclerView may then replace the adapter
            // with one built in the saved order.
            ArrayList<RecyclerViewItem> list = new ArrayList<>(listeCate);
            mAdapter = new RecyclerViewAdapter(list, this);
            ItemMoveCallback callback = new ItemMoveCallback(mAdapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
            recyclerView.setAdapter(mAdapter);
            populateRecycler = true;
        } catch (Exception e) {
            e.printStackTrace();

            // Si les catégories n'ont pas pu être chargées depuis la base, on appelle le WS pour transmettre la base SQL
            if (Constants.NETWORK_DISPONIBLE && !Constants.MODE_HORS_LIGNE) {   // Si le WIFI ou la 3G sont ON
                dialog = new ProgressDialog(this);
                dialog.setTitle("Chargement des NatInfs");
                dialog.setMessage("Veuillez patienter...");
                dialog.setCancelable(false);
                dialog.show();
                getBDD();
            }
            else {
                PveToolkit.erreurChargement("Erreur de connexion", ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_SQL_CONNEXION), ChoixInfActivity.this);
            }
        }

        if (populateRecycler) {
            populateRecyclerView(listeCate);
        }
    }

    /**
     * Rebuilds the list in the order stored by saveRecyclerView, a JSON object mapping each label
     * to its index. Only categories whose label is in the file are kept, and a label shared by
     * several categories adds each one. On a read or parse error, the list built in onCreate stays
     * on screen.
     */
    private void populateRecyclerView(ArrayList<Categorie> listeCate) {
        File categoriesFile = new File(Constants.DIR_PVE + "/ordreCategories.txt");
        if (categoriesFile.exists()) {
            try {
                JSONObject jObject = FileUtil.deserializeJSON(categoriesFile);
                ArrayList<Categorie> categoriesOrdonnees = new ArrayList<>();
                for (int i = 0; i < jObject.names().length(); i++) {
                    String libelle = jObject.names().getString(i);
                    // Each position indexes the list being rebuilt. Entries are inserted in the
                    // order the JSON names are returned. A position past the end, left by a
                    // category no longer in the database, puts the entry last.
                    int position = (Integer) jObject.get(jObject.names().getString(i));
                    // Worked example: names read in the order "Favoris"=0, "Route"=2, "Bruit"=1
                    // give [Favoris], then [Favoris, Route] (2 capped to size 1), then [Favoris,
                    // Bruit, Route].
                    for (Categorie c : listeCate) {
                        if (c.getLibelle().equals(libelle))
                            categoriesOrdonnees.add(Math.min(position, categoriesOrdonnees.size()), c);
                    }
                }

                // On test si la catégorie "favoris" est présente dans la liste
                boolean contains = false;
                for (Categorie c : categoriesOrdonnees) {
                    if (c.getCode().equals("_FAVORIS_"))
                        contains = true;
                }

                // Si la catégorie "favoris" n'y est pas, on l'ajoute en tête
                if (!contains) {
                    Categorie cate = new Categorie();
                    cate.setCode("_FAVORIS_");  // code bidon pour identifier la catégorie des favoris
                    cate.setLibelle("Favoris");
                    categoriesOrdonnees.add(0, cate);
                }

                // A new adapter and ItemTouchHelper replace the fields set in onCreate. Later
                // drags and saves use these instances.
                ArrayList<RecyclerViewItem> list = new ArrayList<>(categoriesOrdonnees);
                mAdapter = new RecyclerViewAdapter(list, this);
                ItemMoveCallback callback = new ItemMoveCallback(mAdapter);
                touchHelper = new ItemTouchHelper(callback);
                touchHelper.attachToRecyclerView(recyclerView);
                recyclerView.setAdapter(mAdapter);

            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        // Forwards a drag request from the adapter to the touch helper stored most recently.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void itemMoved() {
        // The full order is written again after every move, to the same file populateRecyclerView
        // reads on the next start.
        File categoriesFile = new File(Constants.DIR_PVE + "/ordreCategories.txt");
        saveRecyclerView(mAdapter, categoriesFile);
    }

    @Override
    public void itemClicked(int position) {
        // The favourites entry opens the search screen with "pourFavoris" set to true and no
        // category. It only does so when at least one favourite exists; otherwise a snackbar is
        // shown.
        if (((Categorie) mAdapter.getItem(position)).getCode().equals("_FAVORIS_")) {   // Si l'item cliqué est la catégorie des favoris
            // On affecte à la catégorie choisie la valeur "null" avant de lancer la RechercheNatinfActivity

            if (PveToolkit.getListeNatinfFavoris().size() > 0) {
                BlockData.choixCategorie = null;

                Intent intent = new Intent(ChoixInfActivity.this, RechercheNatinfActivity.class);
                intent.putExtra("pourFavoris", true);
                startActivity(intent);
            }
            else {
                PveToolkit.afficheTopSnackbar(ChoixInfActivity.this, "Aucune NatInf favorite", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
            }
        }
        else {
            // Any other category is stored in BlockData before the search screen opens, and the
            // search screen starts without extras.
            BlockData.choixCategorie = (Categorie) mAdapter.getItem(position);  // On sauvegarde la catégorie choisie

            Intent intent = new Intent(ChoixInfActivity.this, RechercheNatinfActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Starts the two-step exchange. The concentrator is created with STEP_AUTH_TERMINAL, so the
     * first response comes back to onResultWS as that step.
     */
    private void getBDD() {
        WSCallback wsCallback = new ChoixInfCallback();
        wsConcentrateur = new WsConcentrateur(getApplicationContext(), wsCallback, ChoixInfCallback.STEP_AUTH_TERMINAL, Constants.CODE_CLIENT);
        wsConcentrateur.authTerminal(Constants.IMEI, Constants.CODE_CLIENT);
    }

    /**
     * Maps each label to its current index, for example [Favoris, Bruit, Route] becomes
     * {"Favoris":0,"Bruit":1,"Route":2}. If two items share a label, the later put overwrites the
     * earlier, so the last index wins. A failed put skips that item and the rest are still
     * written.
     */
    private void saveRecyclerView(RecyclerViewAdapter adapter, File fFile) {
        JSONObject jRecyclerView = new JSONObject();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Categorie cat = (Categorie) adapter.getItem(i);
            try {
                jRecyclerView.put(cat.getLibelle(), i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            FileUtil.serializeJSON(fFile, jRecyclerView);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives web service responses. The methode argument carries the step number the
     * concentrator was last given, and the switch chooses the handling from it.
     */
    private class ChoixInfCallback implements WSCallback {
        
        private static final int STEP_AUTH_TERMINAL        = 1;
        private static final int STEP_FICHIER_SQL          = 2;
        private static final int STEP_FIN_TRANSMITION      = 3;
        
        @Override
        public void onResultWS(int methode, JSONObject body) {
            switch (methode) {
                case STEP_AUTH_TERMINAL:   
                    // A response counts as failed if it has an "error" or "errors" key, or a
                    // non-zero "codeRetour". A missing "codeRetour" reads as 0, so on its own it
                    // counts as success.
                    if (body.has("error") || body.has("errors") || body.optInt("codeRetour") != 0) {
                        if (body.has("errors")) {
                            // Only the first entry of "errors" is checked. Code 100 shows the
                            // client-code error with the terminal identifiers; every other failure
                            // falls through to the generic authentication error.
                            int codeErreur = body.optJSONArray("errors").optJSONObject(0).optInt("codeRetour");
                            if (codeErreur == 100) {
                                PveToolkit.erreurCodeClient("Erreur d'authentification", ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_SQL_AUTH)
                                        + "\nCode client : " + Constants.CODE_CLIENT
                                        + "\nIMEI : " + Constants.IMEI
                                        + "\nNuméro de série : " + Constants.CODE_CLIENT+Constants.ID_TERM_CNT
                                        + "\nID Page : " + Constants.ID_PAGE_CNT
                                        + "\nNom du terminal : " +  Constants.TERMINAL_NOM_LOGIPOL, ChoixInfActivity.this);
                                return;
                            }
                        }

                        PveToolkit.erreurChargement("Erreur d'authentification", ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_SQL_AUTH2), ChoixInfActivity.this);
                        return;
                    }

                    // On enregistre les infos reçues
                    Constants.DERNIERE_TRANSMISSION = DateUtil.toDate(body.optString("dateDerniereTransmitionMIF"));
                    Constants.ID_CONNEXION_CONCENTRATEUR = body.optString("connexionId");
                    Constants.ID_PAGE_CNT = body.optString("page");
                    Constants.ID_TERM_CNT = body.optString("numeroSerie");
                    Constants.savePreferences();

                    // Récupération des Infractions à la norme
                    wsConcentrateur.setCallback(this, STEP_FICHIER_SQL);  // On modifie le step de callback
                    wsConcentrateur.getFichier("refJustice", Constants.ID_CONNEXION_CONCENTRATEUR, Constants.IMEI, Constants.CODE_CLIENT);
                    
                    break;

                case STEP_FICHIER_SQL:
                    JSONArray fichiers = body.optJSONArray("fichiers");
                    if (fichiers != null) {
                        for (int f=0 ; f < fichiers.length() ; f++) {
                            String fichierBase64 = fichiers.optJSONObject(f).optString("fichierBin");
                            // Each entry's "fichierBin" is Base64 decoded and read as Windows-1252
                            // text. If that charset is not available, the undecoded Base64 string
                            // is written instead.
                            byte[] data = Base64.decode(fichierBase64.getBytes(), Base64.NO_WRAP);

                            String contenuFichier = fichierBase64;
                            try {
                                contenuFichier = new String(data, "Windows-1252");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            File fSQL = new File(Constants.DIR_PVE + "/fichierNatinf.sql");
                            BufferedWriter out;
                            try {
                                out = new BufferedWriter(new FileWriter(fSQL));
                                out.write(contenuFichier);
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Suppression de l'ancienne base de données (si elle existe)
                        DataSource ds = new DataSource(ChoixInfActivity.this);
                        ds.remove(ChoixInfActivity.this, "natinf.db");

                        // Injection de la BDD SQL
                        ds = new DataSource(ChoixInfActivity.this);
                        ds.open();

                        // On cache la barre de chargement des données à l'utilisateur
                        dialog.cancel();

                        // On re-lance l'Activité pour prendre en compte la nouvelle base de données
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    } else {
                        // Réponse sans fichier (erreur du CNT) : la barre de chargement est fermée
                        dialog.cancel();
                        PveToolkit.erreurChargement("Erreur de chargement", ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_ERR_DL_SQL), ChoixInfActivity.this);
                    }
                    break;
            }
        }
    }
}
