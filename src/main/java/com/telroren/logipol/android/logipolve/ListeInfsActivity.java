/*
 * Lists the saved infraction records waiting in Constants.DIR_JSON and lets the user start a new
 * entry from one of them. onCreate reads each file's "mifJson" object into a row map in listItem
 * and binds listItem to the ListView through a SimpleAdapter. A tap passes the row position to
 * alerte, which rebuilds the record from the row's stored JSON text. The dialog then restarts
 * entry with the same natinf through DataSource and MoteurPve, or opens SaisineActivity with the
 * row's file name. Because adapter and dialog share listItem, a row's position is also its index
 * there.
 */
package com.telroren.logipol.android.logipolve;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.telroren.logipol.android.logipolve.objets.Natinf;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.traitementSql.DataSource;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.util.FileUtil;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ListeInfsActivity extends BaseActivityLVe
{
    private static final String TAG = "PVE_LISTE_INFS";

    private TextView txtNbInfs;
    private ListView listeInfractions;

    /**
     * One map per parsed file, shared by the adapter and alerte. imgItem, nomItem, descriptionItem
     * and infosItem are displayed. fileName and jsonMif are kept only so the dialog can act on the
     * row without reading the file again.
     */
    final ArrayList<HashMap<String, String>> listItem = new ArrayList<>();
    private SimpleAdapter adapterPve;
    /**
     * Labels of the dialog that is open, rebuilt on each alerte call. Index 0 is always "same
     * natinf", and index 1 exists only when the record has no saisine.
     */
    String[] listeDialogue;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste_infs);

        txtNbInfs = findViewById(R.id.txt_nb_infs);
        listeInfractions = findViewById(R.id.liste_infs);

        // Defaults to true, so an intent without this extra shows no error.
        boolean bSaisineEnregistre = getIntent().getBooleanExtra("saisineEnregistre", true);
        if (!bSaisineEnregistre)
        {
            PveToolkit.afficheTopSnackbar(this, "Une erreur s'est produite lors de l'enregistrement de la saisine", Snackbar.LENGTH_SHORT, R.color.rouge);
        }

        // The count covers every directory entry, including directories and files that fail to
        // parse, so it can exceed the number of rows: three entries with one unreadable shows "3
        // éléments" but two rows. Only counts above one take the plural, so 0 and 1 are singular.
        File[] listFile = new File(Constants.DIR_JSON).listFiles();
        int nbInfs = listFile.length;
        String pluriel = nbInfs > 1 ? "s" : "";
        txtNbInfs.setText(nbInfs + " élément" + pluriel + " en attente de transfert");

        for (File file : listFile)
        {
            Log.d(TAG, "onCreate: " + file.getAbsolutePath());
        }

        for (File file : listFile)
        {
            // Directories are skipped when building rows, though they were counted above.
            if (file.isFile())
            {
                JSONObject jsonMif;
                try
                {
                    // A file that cannot be read, or that lacks a top-level "mifJson" object,
                    // throws and is skipped by the catch below. The same happens if "horodate",
                    // "natinf" or "qualification" is missing.
                    jsonMif = FileUtil.deserializeJSON(file).getJSONObject("mifJson");
                    String horodate = jsonMif.getString("horodate");
                    Date horodateDate = null;
                    try
                    {
                        // The stored horodate is parsed and then formatted again with the same
                        // pattern for display; one that does not parse is shown as stored.
                        horodateDate = Constants.DATE_TIME_FORMAT.parse(horodate);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }

                    String affichageDateHeure = horodateDate != null ? Constants.DATE_TIME_FORMAT.format(horodateDate) : horodate;
                    String codeNatinf = jsonMif.getString("natinf");
                    String libelleNatinf = jsonMif.getString("qualification");

                    HashMap<String, String> item = new HashMap<>();

                    // The drawable id is stored as a string because the maps hold strings only;
                    // SimpleAdapter turns a numeric string back into an image resource for the
                    // ImageView.
                    String imgItem = String.valueOf(R.drawable.document);
                    // optBoolean gives false when "saisine" is absent, so such records get the
                    // plain icon.
                    if (jsonMif.optBoolean("saisine"))
                    {
                        imgItem = String.valueOf(R.drawable.document_saisine);
                    }
                    item.put("imgItem", imgItem);
                    item.put("nomItem", affichageDateHeure);
                    item.put("fileName", file.getName());
                    item.put("descriptionItem", codeNatinf + " - " + libelleNatinf);
                    item.put("infosItem", getInfosInf(jsonMif));
                    // The whole object is kept as text so that alerte can rebuild it with new
                    // JSONObject.
                    item.put("jsonMif", jsonMif.toString());

                    listItem.add(item);
                }
                catch (JSONException | IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reverses the order in which listFiles returned the files before the adapter sees the
        // list, so positions in the view match indexes in listItem.
        Collections.reverse(listItem);

        // The from and to arrays pair up by position: imgItem goes to img_item, nomItem to
        // nom_item, and so on. fileName and jsonMif are not bound to any view.
        adapterPve = new SimpleAdapter(getBaseContext(), listItem, R.layout.list_infs_item, new String[]{"imgItem", "nomItem", "descriptionItem", "infosItem"}, new int[]{R.id.img_item, R.id.nom_item, R.id.description_item, R.id.infos_item});

        listeInfractions.setAdapter(adapterPve);

        listeInfractions.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> listView, View view, int position, long id)
            {
                alerte(position);
            }
        });
    }

    /**
     * Builds and shows the option dialog for the row at the given position, which must be a valid
     * index into listItem. Choosing index 0 looks up the natinf and its category, then starts
     * MoteurPve. Choosing index 1 opens SaisineActivity for that file and closes this list.
     */
    public void alerte(final int position)
    {
        final ListeInfsActivity activity = this;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(R.mipmap.ic_launcher_round_logipol_pve);
        alert.setTitle("Sélectionnez une option :");

        final HashMap<String, String> fichier = listItem.get(position);
        final JSONObject finalJsonObj;
        JSONObject jsonObj = null;
        try
        {
            // Parses the record back from the text stored in the row rather than from the file on
            // disk.
            jsonObj = new JSONObject(fichier.get("jsonMif"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finalJsonObj = jsonObj;

        listeDialogue = new String[]{"Saisir avec la même natinf"};

        if (!jsonObj.optBoolean("saisine"))
        {
            listeDialogue = new String[]{"Saisir avec la même natinf", "Proposer une saisine"};
        }

        // A checked item of -1 preselects nothing, and a tap acts at once, with no confirm button.
        alert.setSingleChoiceItems(listeDialogue, -1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int index)
            {
                if (index == 0)
                {
                    try
                    {
                        // The natinf is read as an int here. getInt also accepts a numeric string,
                        // so a record whose "natinf" is stored as text still works.
                        int codeNatinf = finalJsonObj.getInt("natinf");
                        DataSource dataSource = new DataSource(activity);
                        dataSource.open();

                        Natinf natinf = dataSource.getNatinf(codeNatinf);
                        // The category is written to the shared BlockData before MoteurPve.start
                        // is called with the looked-up Natinf.
                        BlockData.choixCategorie = dataSource.getCategorie(codeNatinf);

                        MoteurPve moteurPve = new MoteurPve();
                        moteurPve.start(natinf, activity);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (index == 1)
                {
                    try
                    {
                        Log.d(TAG, "onClick: " + finalJsonObj.toString(3));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    if (!finalJsonObj.optBoolean("saisine"))
                    {
                        // Only the file name is passed, so SaisineActivity receives the record by
                        // name. finish removes this list from the back stack.
                        String nomMif = fichier.get("fileName");
                        Intent intent = new Intent(activity, SaisineActivity.class);
                        intent.putExtra("NOM_MIF", nomMif);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        dialog.dismiss();
                        PveToolkit.afficheTopSnackbar(activity, "Ce MIF possède déjà une saisine", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
                    }
                }
            }
        });

        // Annuler adds nothing to the dialog's own dismissal.
        alert.setNegativeButton("Annuler", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
            }
        });

        alert.show();
    }

    /**
     * Builds the vehicle summary line for a row. A "type" of "Pieton" gives "Piéton". Otherwise it
     * gives "immatriculation - type - marque", plus " - modele" when a model is present, for
     * example "AB123CD - VP - X". A record without a "vehicule" object throws, and the method
     * returns an empty string.
     */
    private String getInfosInf(JSONObject jsonObj)
    {
        String infosObjet = "";

        try
        {
            JSONObject vehicule = jsonObj.getJSONObject("vehicule");

            if (vehicule.optString("type").equals("Pieton"))
            {
                infosObjet += "Piéton";
            }
            else
            {
                infosObjet = vehicule.optString("immatriculation") + " - " + vehicule.optString("type") + " - " + vehicule.optString("marque");

                // Both checks keep an absent or empty model from adding a trailing " - ".
                if (vehicule.has("modele") && !vehicule.optString("modele").equals(""))
                {
                    infosObjet += " - " + vehicule.optString("modele");
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return infosObjet;
    }
}
