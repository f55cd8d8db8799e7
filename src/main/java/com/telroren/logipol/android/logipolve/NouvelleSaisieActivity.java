/*
 * Shown after an infraction record has been saved or transferred. It reports the outcome,
 * summarises the natinf and offender held in the shared MoteurPve and BlockData state, and offers
 * ways to start the next entry. Each "same …" button copies the parts it keeps, calls
 * BlockData.reset, then writes those parts back and sets bNouvelleSaisie before navigating. That
 * order matters: writing first would lose the parts to the reset. Back is disabled, so leaving the
 * screen goes through one of the buttons.
 */
package com.telroren.logipol.android.logipolve;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.logipolve.objets.Contrevenant;
import com.telroren.logipol.android.logipolve.objets.PieceIdentite;
import com.telroren.logipol.android.logipolve.objets.RapportErreur;
import com.telroren.logipol.android.logipolve.objets.Vehicule;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.traitementSql.DataSource;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class NouvelleSaisieActivity extends BaseActivityLVe
{
    private TextView txtContrevenant;
    private TextView txtNatinf;
    private TextView txtEnregistreMif;

    private ImageView imgEnregistreMif;

    private Button btnMemeVehicule;
    private Button btnMemeContrevenant;
    private Button btnMemeNatinf;
    private Button btnNouvelleInf;
    private Button btnRetourMenu;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nouvelle_saisie);

        txtEnregistreMif = findViewById(R.id.txt_enregistre_mif);

        imgEnregistreMif = findViewById(R.id.img_enregistre_mif);

        btnMemeVehicule = findViewById(R.id.btn_inf_meme_vehicule);
        btnMemeContrevenant = findViewById(R.id.btn_inf_meme_personne);
        btnMemeNatinf = findViewById(R.id.btn_meme_natinf);
        btnNouvelleInf = findViewById(R.id.btn_nouvelle_inf);
        btnRetourMenu = findViewById(R.id.btn_retour_menu);
        txtContrevenant = findViewById(R.id.txt_contrevenant);
        txtNatinf = findViewById(R.id.txt_natinf);


        // The in-progress flag and entry file are cleared as soon as this screen opens, whether
        // the save succeeded or failed.
        BlockData.bSaisieEnCours = false;
        PveToolkit.supprimeFichierSaisie();

        // Defaults to true, so only an explicit false shows the error. mifTransfere stays false
        // unless the extra is present and true.
        boolean bMifEnregistre = getIntent().getBooleanExtra("mifEnregistre", true);
        boolean bMifTransfere = false;
        if (getIntent().hasExtra("mifTransfere"))
        {
            bMifTransfere = getIntent().getBooleanExtra("mifTransfere", false);
        }

        // On failure, the RapportErreur message, when one was sent, is appended on a new line
        // under the generic error, and the icon switches to the error drawable.
        if (!bMifEnregistre)
        {
            txtEnregistreMif.setText("Une erreur s'est produite lors de l'enregistrement");
            RapportErreur rapportErreur = null;

            if (getIntent().hasExtra("rapportErreur"))
            {
                rapportErreur = (RapportErreur) getIntent().getSerializableExtra("rapportErreur");
            }

            if (rapportErreur != null)
            {
                String ajoutRaison = "\n" + rapportErreur.getMessage();
                txtEnregistreMif.setText(txtEnregistreMif.getText() + ajoutRaison);
            }

            imgEnregistreMif.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.error));
        }

        // The transfer message is set only when the save also succeeded; a failure keeps its error
        // text.
        if (bMifEnregistre && bMifTransfere)
        {
            txtEnregistreMif.setText("Le MIF a été correctement transféré");
        }

        // The natinf shown is the one MoteurPve still holds from the finished entry.
        txtNatinf.setText(checkEmpty(MoteurPve.getNatinf().getCodeNatinf() + " - " + MoteurPve.getNatinf().getLibelleNatinf()));

        // The "same vehicle" button ends up visible only when a vehicle exists and there is no
        // offender, since the offender branch below hides it as well.
        if (BlockData.vehicule == null)
        {
            btnMemeVehicule.setVisibility(View.GONE);
        }

        if (BlockData.contrevenant == null)
        {
            txtContrevenant.setVisibility(View.GONE);
            btnMemeContrevenant.setVisibility(View.GONE);
        }
        else
        {
            btnMemeVehicule.setVisibility(View.GONE);
            // Each field falls back to "Non renseigné" through checkEmpty. The birth date is
            // formatted with Constants.DATE_FORMAT.
            txtContrevenant.setText(checkEmpty(BlockData.contrevenant.getCivilite()) + " " + checkEmpty(BlockData.contrevenant.getNom()) + " " + checkEmpty(BlockData.contrevenant.getPrenom()) + "\nNé(e) le : " + checkEmpty(Constants.DATE_FORMAT.format(BlockData.contrevenant.getDateNaissance())) + " à : " + checkEmpty(BlockData.contrevenant.getLieuNaissance()) + " (" + checkEmpty(BlockData.contrevenant.getPaysNaissance()) + ")");
        }

        btnMemeNatinf.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // MoteurPve.getNatinf() is read after BlockData.reset, and the category for that
                // natinf is reloaded into BlockData before the engine is asked for the new-entry
                // screen. The DataSource is opened and closed around the single lookup.
                BlockData.reset();

                DataSource dataSource = new DataSource(NouvelleSaisieActivity.this);

                dataSource.open();

                BlockData.choixCategorie = dataSource.getCategorie(MoteurPve.getNatinf().getCodeNatinf());
                dataSource.close();

                MoteurPve.demandeEcran(MoteurPve.NOUVELLE_SAISIE, NouvelleSaisieActivity.this);
            }
        });

        btnNouvelleInf.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // CLEAR_TOP together with finish brings back the natinf choice screen without
                // keeping this screen behind it.
                BlockData.reset();

                Intent intent = new Intent(NouvelleSaisieActivity.this, ChoixInfActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(intent);
            }
        });

        btnMemeVehicule.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The vehicle is held in a local across the reset and put back afterwards.
                // bNouvelleSaisie is set after the reset so that the reset does not clear it.
                Vehicule vehiculeEnCours = BlockData.vehicule;
                BlockData.reset();
                BlockData.vehicule = vehiculeEnCours;
                BlockData.bNouvelleSaisie = true;

                Intent intent = new Intent(NouvelleSaisieActivity.this, ChoixInfActivity.class);
                startActivity(intent);
            }
        });

        // Keeps the offender, plus the parents list only when isFiliation is true, plus any
        // identity document and vehicle. Absent parts are written back as null, so every other
        // BlockData field comes from the reset.
        btnMemeContrevenant.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Contrevenant contrevenantEnCours = BlockData.contrevenant;

                ArrayList listeParents = null;
                PieceIdentite pieceIdentite = null;
                Vehicule vehicule = null;

                if (contrevenantEnCours.isFiliation()) listeParents = BlockData.parents;
                if (BlockData.pieceIdentite != null) pieceIdentite = BlockData.pieceIdentite;
                if (BlockData.vehicule != null) vehicule = BlockData.vehicule;

                BlockData.reset();
                BlockData.contrevenant = contrevenantEnCours;
                if (contrevenantEnCours.isFiliation()) BlockData.parents = listeParents;
                BlockData.pieceIdentite = pieceIdentite;
                BlockData.vehicule = vehicule;
                BlockData.bNouvelleSaisie = true;

                Intent intent = new Intent(NouvelleSaisieActivity.this, ChoixInfActivity.class);
                startActivity(intent);
            }
        });

        // Clears the shared data and restarts the application through PveToolkit.
        btnRetourMenu.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                BlockData.reset();
                PveToolkit.redemarreAppli(NouvelleSaisieActivity.this);
            }
        });
    }

    /**
     * Maps null or an empty string to "Non renseigné", and returns any other value unchanged.
     */
    private String checkEmpty(String valeur)
    {
        return (valeur == null || valeur.equals("")) ? "Non renseigné" : valeur;
    }

    /**
     * super is not called, so the back key only shows a snackbar and the screen stays open.
     */
    @Override
    public void onBackPressed()
    {
        PveToolkit.afficheTopSnackbar(this, "Veuillez utiliser l'un des boutons", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
    }
}
