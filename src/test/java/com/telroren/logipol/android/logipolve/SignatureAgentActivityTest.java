/*
 * Robolectric tests of the summary and signature screens, and of what recording writes to disk.
 * The first test takes natinf 10032 with an offender present and one photo, and steps the summary
 * text size up. After two signatures it opens the single saved MIF and checks its three MIME
 * parts, its JSON copy and the photo record. The second test records a cycle with no plate and no
 * offender: recording fails with an error text and writes no MIF. BlockData fields and
 * Constants.TAILLE_TEXTE_RECAP are static state, set directly where a screen would set them.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.saisit;
import static com.telroren.logipol.android.logipolve.Contexte.texte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.logipol.android.logipolve.objets.Contrevenant;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.Vehicule;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureAgentActivityTest {

    @Test
    public void leRecapitulatifEtLesDeuxSignaturesDonnentLeMifSigneEtChiffrePourLeCnt() throws Exception {
        Contexte.demarre();
        Contexte.connecteAgent();
        // Ceinture : véhicule intercepté, contrevenant présent ; une photo du constat.
        ConstatationInfActivity constatation = Contexte.constatation(10032);
        Contexte.configurationCnt();
        // A single red photo is taken from the camera button. The JSON copy later reports it as
        // nbPhotos 1 with index 0.
        Contexte.photo(Contexte.clic(constatation, R.id.imageview_camera, PrendrePhotoActivity.class), Color.RED);
        VehiculeActivity vehicule = Contexte.clic(constatation, R.id.btn_type_vehicule, VehiculeActivity.class);
        saisit(vehicule, R.id.txt_immat_vehicule, "AB-123-CD");
        saisit(vehicule, R.id.AutoCompleteTextViewMarques, "Renault");
        IdentitePersonneActivity identite = Contexte.clic(vehicule, R.id.btn_identite, IdentitePersonneActivity.class);
        // L'identité, comme cet écran la remplit.
        BlockData.contrevenant = new Contrevenant("M.", "Luc", "MARTIN", Constants.DATE_FORMAT.parse("12/05/1985"), "Rouen", "France", false,
                "Rue", "du Docteur Duchesne", "76220", "Gournay-en-Bray", 3, "", "France", "", "", false);
        // Asks MoteurPve for the step after identity entry, starting from the identity screen. The
        // test expects the identity-document screen next.
        MoteurPve.demandeEcran(MoteurPve.SAISIE_IDENTITE_PERSONNE, identite);
        PieceIdentiteActivity piece = Contexte.suivant(PieceIdentiteActivity.class);
        ((CheckBox) piece.findViewById(R.id.checkbox_piece_identite)).setChecked(true);
        Contexte.clic(piece, R.id.btn_imputation, ImputationActivity.class);
        // A known starting size of 14, so that one step up gives exactly 15.
        Constants.TAILLE_TEXTE_RECAP = 14;
        RecapitulatifActivity recap = Contexte.clic(Contexte.suivant(ComplementsActivity.class), R.id.btn_paiement, RecapitulatifActivity.class);

        // Le texte du récapitulatif agrandi d'un cran, gardé pour le suivant.
        recap.findViewById(R.id.img_plus).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        TextView section = (TextView) ((LinearLayout) recap.findViewById(R.id.layout_recap)).getChildAt(0);
        // getTextSize returns pixels, which is the size in sp times scaledDensity. At density 1.0,
        // 15 sp gives 15 px, compared with a tolerance of 0.01.
        assertEquals(15 * recap.getResources().getDisplayMetrics().scaledDensity, section.getTextSize(), 0.01);
        SignatureContrevenantActivity contrevenant = Contexte.clic(recap, R.id.btn_signature_contrevenant, SignatureContrevenantActivity.class);
        // After the summary is left, the static size holds 15, so the next summary opens at the
        // enlarged size.
        assertEquals(15, Constants.TAILLE_TEXTE_RECAP);

        // The signature text names the commune and postcode of the place of the offence. It does
        // not use the offender's own address.
        assertTrue(texte(contrevenant, R.id.txt_signature).contains("relevée à son encontre à Ernemont-la-villette (76220) le "));
        Contexte.signe(contrevenant, R.id.layoutSignature);
        SignatureAgentActivity agent = Contexte.clic(contrevenant, R.id.btn_signature_agent, SignatureAgentActivity.class);
        Contexte.signe(agent, R.id.layout_signature);
        NouvelleSaisieActivity fin = Contexte.clic(agent, R.id.btn_enregistrement, NouvelleSaisieActivity.class);
        assertTrue(fin.getIntent().getBooleanExtra("mifEnregistre", false));

        // Exactly one file is expected. Cutting off the seven characters of "_00.P7M" gives the
        // base name used by all other artefacts: for example, "X_00.P7M" gives "X".
        String[] mifs = new File(Constants.DIR_MIFS).list();
        assertEquals(1, mifs.length);
        String nom = mifs[0].substring(0, mifs[0].length() - "_00.P7M".length());
        MimeMultipart parties = Contexte.partiesDuMif(new File(Constants.DIR_MIFS, mifs[0]));
        // Three parts in fixed order: the XML at index 0, the agent signature PNG at 1 and the
        // offender signature PNG at 2.
        assertEquals(3, parties.getCount());
        assertEquals(nom + "_INIT.XML", parties.getBodyPart(0).getFileName());
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        parties.getBodyPart(0).getDataHandler().writeTo(xml);
        String mif = xml.toString("ISO-8859-1");
        for (String valeur : new String[]{"<MIFVAOInfoInitiale>", "<CodeNatInf>10032</CodeNatInf>", "<LibelleVoie>de l'Eglise</LibelleVoie>",
                "<Commune>Ernemont-la-villette</Commune>", "<Immatriculation>AB-123-CD</Immatriculation>", "<Nom>MARTIN</Nom>", "<Prenom>Luc</Prenom>"}) {
            // Each expected element is checked on its own, with the whole XML in the failure
            // message.
            assertTrue(valeur + " dans " + mif, mif.contains(valeur));
        }
        // For i equal to 1 the agent's PNG is expected, and for 2 the offender's. Each decoded
        // image must have more than 20 pure black pixels, which shows the drawn stroke was kept.
        for (int i = 1; i < 3; i++) {
            assertEquals(nom + (i == 1 ? "_SIGNAGENT.PNG" : "_SIGNCONTR.PNG"), parties.getBodyPart(i).getFileName());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            parties.getBodyPart(i).getDataHandler().writeTo(png);
            assertTrue(noirs(BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())) > 20);
        }
        // The JSON copy is in DIR_JSON under the base name plus "_00.json", with its fields under
        // "mifJson".
        JSONObject json = FileUtil.deserializeJSON(new File(Constants.DIR_JSON, nom + "_00.json")).getJSONObject("mifJson");
        assertEquals(10032, json.getInt("natinf"));
        assertEquals(1, json.getInt("nbPhotos"));
        // The photo record for index 0 points back to the MIF base name and keeps the stored image
        // name.
        JSONObject photo = FileUtil.deserializeJSON(new File(Constants.DIR_PHOTOS, nom + "_00_photo_0.json"));
        assertEquals(nom, photo.getString("mif"));
        assertEquals("photo_pve_0.png", photo.getString("nom"));
    }

    @Test
    public void unMifSansContrevenantNiPlaqueFinitSurLaNouvelleSaisieAvecSonRapportDErreur() throws Exception {
        Contexte.demarre();
        Contexte.connecteAgent();
        ConstatationInfActivity constatation = Contexte.constatation(201);
        Contexte.configurationCnt();
        Contexte.clic(constatation, R.id.btn_type_vehicule, VehiculeActivity.class);
        // Un cycle sans plaque, personne d'interpellé : ce que les écrans du véhicule et de l'imputation ont rempli.
        BlockData.vehicule = new Vehicule(new Item("CYCLE", "Cycle"), new Item("IGNORE", "IGNORE"), "", "", "", false, true, false, false, false);
        BlockData.saisieVehicule = true;
        BlockData.responsabilitePenale = new Item("TITULAIRE_CARTE_GRISE", "Titulaire carte grise");
        // The complements screen is opened directly rather than reached through navigation.
        RecapitulatifActivity recap = Contexte.clic(Contexte.ouvre(ComplementsActivity.class), R.id.btn_paiement, RecapitulatifActivity.class);
        // Le doigt glissé sur « moins » rapetisse le texte cran par cran sans le faire disparaître ; « défaut » le rend.
        View moins = recap.findViewById(R.id.img_moins);
        moins.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Twenty moves follow the press at the same point. The assertion only requires the first
        // section's size to stay above zero.
        for (int i = 0; i < 20; i++) moins.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        assertTrue(((TextView) ((LinearLayout) recap.findViewById(R.id.layout_recap)).getChildAt(0)).getTextSize() > 0);
        // Resets the summary text to its default size before moving on.
        recap.findViewById(R.id.img_defaut).performClick();
        // With no offender, the offender-signature button leads directly to the agent signature
        // screen.
        SignatureAgentActivity agent = Contexte.clic(recap, R.id.btn_signature_contrevenant, SignatureAgentActivity.class);
        Contexte.signe(agent, R.id.layout_signature);
        NouvelleSaisieActivity fin = Contexte.clic(agent, R.id.btn_enregistrement, NouvelleSaisieActivity.class);

        // The expected text is two lines joined by \n: a generic failure line, then the rule that
        // either the plate or the offender's identity is required.
        assertEquals("Une erreur s'est produite lors de l'enregistrement\nL'immatriculation du véhicule ou l'identité du contrevenant doit obligatoirement être renseignée",
                texte(fin, R.id.txt_enregistre_mif));
        // A failed recording leaves DIR_MIFS empty.
        assertEquals(0, new File(Constants.DIR_MIFS).list().length);
    }

    /**
     * Counts pixels exactly equal to opaque Color.BLACK by scanning every column and row. Grey or
     * partly transparent edge pixels are not counted, and an empty image gives 0.
     */
    private static int noirs(Bitmap image) {
        int noirs = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getPixel(x, y) == Color.BLACK) noirs++;
            }
        }
        return noirs;
    }
}
