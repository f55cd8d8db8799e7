/*
 * Administration screen. It opens the transfer screen and closes on Enregistrer. When
 * Constants.EN_DEV is set, it also shows a blinking label and two test tools. The generate tool
 * asks for a count and, if an agent is connected, creates that many sample records on a background
 * thread in createMif. The purge tool deletes the entries of the MIF and JSON directories. The
 * background thread and the UI thread share the static progressSpinner; it is created, updated and
 * dismissed through runOnUiThread posts and direct calls from the worker.
 */
package com.telroren.logipol.android.logipolve;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.logipolve.objets.AdresseInf;
import com.telroren.logipol.android.logipolve.objets.Geolocalisation;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.Mif;
import com.telroren.logipol.android.logipolve.objets.Vehicule;
import com.telroren.logipol.android.logipolve.objets.Ville;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitementSql.DataSource;
import com.telroren.logipol.android.logipolve.util.PhotoToolkit;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Date;

public class ParametresAdministration extends BaseActivityLVe
{
    /**
     * Progress dialog shared between the worker thread in createMif and the Runnables it posts to
     * the UI thread.
     */
    public static ProgressDialog progressSpinner;

    private static final String TAG = "LOGIPOL_PVE_PARAMETRES";

    private TextView txtDev;

    private Button btnEnregistrer;
    private Button btnTransfertMifs;
    private Button btnGenereMifs;
    private Button btnPurgeMifs;

    /**
     * Worker thread that runs createMif. createMif reads it when a write fails.
     */
    private Thread t = null;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parametres_administration);

        txtDev = findViewById(R.id.txt_dev);

        btnTransfertMifs = findViewById(R.id.btn_transfert_mifs);
        btnGenereMifs = findViewById(R.id.btn_genere_mifs);
        btnPurgeMifs = findViewById(R.id.btn_purge_mifs);

        btnEnregistrer = findViewById(R.id.btn_enregistrer);

        // The blinking label and both test buttons are made visible only in this branch.
        if (Constants.EN_DEV)
        {
            txtDev.setVisibility(View.VISIBLE);

            // Animates the label's text colour between two RGB colours. ArgbEvaluator is needed
            // because ofInt alone would interpolate the packed int as a plain number and give
            // wrong intermediate colours. With REVERSE and INFINITE it cycles back and forth every
            // 500 ms.
            ObjectAnimator anim = ObjectAnimator.ofInt(txtDev, "textColor", Color.rgb(71, 165, 189), Color.rgb(137, 255, 255));

            anim.setDuration(500);
            anim.setEvaluator(new ArgbEvaluator());
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.start();

            btnGenereMifs.setVisibility(View.VISIBLE);
            btnPurgeMifs.setVisibility(View.VISIBLE);
        }

        btnTransfertMifs.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(ParametresAdministration.this, TransfertActivity.class);
                startActivity(intent);
            }
        });

        btnGenereMifs.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ParametresAdministration.this);
                builder.setTitle("Veuillez renseigner le nombre de mifs");

                final EditText input = new EditText(ParametresAdministration.this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // Digits only and at most three of them, so the count parsed below lies between 0
                // and 999 and parseInt does not fail. A count of 0 creates no records.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                builder.setView(input);

                // Set up the buttons
                builder.setCancelable(true);
                // The builder's listener is left empty on purpose. The real handler is attached to
                // the button after show, because a builder listener would close the dialog even on
                // empty input; getButton only returns the button once the dialog is shown.
                builder.setPositiveButton("Valider", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                final AlertDialog mDialog = builder.create();
                mDialog.show();
                Button btnValider = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnValider.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (input.getText().toString().equals(""))
                        {
                            input.setError("Veuillez renseigner le nombre de mifs");
                            return;
                        }
                        // Nothing here dismisses the dialog, so it stays open after a valid count.
                        final int NB_MIFS = Integer.parseInt(input.getText().toString());

                        // Generation runs only with a connected agent; otherwise the card request
                        // on Constants.CARTE is triggered instead.
                        if (Constants.AGENT_CONNECTE)
                        {
                            t = new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    createMif(NB_MIFS);
                                }
                            };
                            t.start();
                        }
                        else
                        {
                            Constants.CARTE.demandeCarte();
                        }
                    }
                });
            }
        });

        btnPurgeMifs.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Deletes the entries of both directories one by one and then reports success,
                // whatever each delete call returned.
                File[] files = new File(Constants.DIR_MIFS).listFiles();
                File[] fichiersJson = new File(Constants.DIR_JSON).listFiles();

                for (File file : files)
                {
                    file.delete();
                }

                for (File file : fichiersJson)
                {
                    file.delete();
                }

                PveToolkit.afficheTopSnackbar(ParametresAdministration.this, "Les MIFs de ce terminal ont été purgés", Snackbar.LENGTH_LONG, R.color.colorPrimaryDark);
            }
        });

        btnEnregistrer.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Runs on the worker thread. It posts the spinner to the UI thread, opens one DataSource for
     * the whole loop, then builds and writes nbMifs records with fixed sample values. Each record
     * carries the current date, BlockData.agentVerbalisateur, the category and natinf looked up
     * with code 201, a sample address and vehicle, and a generated bitmap. BlockData.nbInfraction
     * grows by one per record.
     */
    private void createMif(int nbMifs)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressSpinner = new ProgressDialog(ParametresAdministration.this);
                progressSpinner.setMessage("Création du message d'infraction en cours");
                progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressSpinner.setCancelable(false);
                progressSpinner.setCanceledOnTouchOutside(false);
                progressSpinner.show();
            }
        });

        DataSource dataSource = new DataSource(ParametresAdministration.this);
        dataSource.open();

        for (int i = 0; i < nbMifs; i++)
        {
            Mif mif = new Mif(
                    this,
                    new Date(),
                    BlockData.agentVerbalisateur,
                    null,
                    null,
                    dataSource.getCategorie(201),
                    dataSource.getNatinf(201),
                    new Item("PERSONNE_INTERCEPTEE", "Personne interceptée"),
                    new AdresseInf(
                            false,
                            true,
                            false,
                            "20",
                            new Item("1234", "Rue de l'Eglise"),
                            new Ville("1234", "Ernemont-la-villette", "76220", "76242"),
                            "",
                            "",
                            "",
                            null
                    ),
                    null,
                    true,
                    new Vehicule(
                            new Item("VP", "Véhicule particulier"),
                            new Item("FRA", "France"),
                            "AA111AA",
                            "Ferrari",
                            "458",
                            false,
                            true,
                            false,
                            false,
                            false
                    ),
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    "Ceci est un mif généré automatiquement",
                    new Geolocalisation("", ""),
                    genereBitmap(),
                    null
            );

            boolean result = mif.toFileForTest();
            // The counter is incremented whether or not the write succeeded.
            BlockData.nbInfraction++;

            Log.d(TAG, "createMif: " + result);
            // A failed write dismisses the spinner and calls interrupt on the worker thread.
            if (!result)
            {
                progressSpinner.dismiss();
                t.interrupt();
            }
            // Shows the 1-based progress, e.g. "3/10" after the third MIF of ten, on the UI thread
            // that owns the dialog.
            final int numero = i + 1;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progressSpinner.setMessage("Création du message d'infraction " + numero + "/" + nbMifs + " en cours");
                }
            });
        }

        // Dismisses the spinner from the worker thread once the loop ends.
        progressSpinner.dismiss();
    }

    /**
     * Draws red text on a transparent 100×100 ARGB_8888 bitmap and returns its bytes through
     * PhotoToolkit. The y argument to drawText is the text baseline.
     */
    private byte[] genereBitmap()
    {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawText("Jolie signature", 10, 10, paint);

        return PhotoToolkit.getBytesFromBmp(bitmap);
    }
}
