/*
 * A single test follows two photos through a ticket entry for the offence noted in its comments. A
 * red shot and then a blue shot are taken from the constatation screen. The test checks the photo
 * grid, the PNG files in DIR_TEMP and their Base64 text twins. It then completes the vehicle,
 * imputation and complements steps to reach the summary, and checks where the photos sit in its
 * grid.
 */
package com.telroren.logipol.android.logipolve;

import static com.telroren.logipol.android.logipolve.Contexte.saisit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.GridView;
import android.widget.ImageView;

import com.telroren.logipol.android.logipolve.util.MyAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrendrePhotoActivityTest {

    @Test
    public void deuxPhotosPrisesSontDansLaGrilleDansLeRecapitulatifEtGardeesEnFichiers() throws Exception {
        // Sens interdit : véhicule obligatoire, contrevenant absent possible.
        ConstatationInfActivity constatation = Contexte.constatation(201);
        PrendrePhotoActivity photos = Contexte.clic(constatation, R.id.imageview_camera, PrendrePhotoActivity.class);
        Contexte.photo(photos, Color.RED);
        Contexte.photo(photos, Color.BLUE);

        GridView grille = photos.findViewById(R.id.gridview);
        // The grid has four cells; exactly the first two are marked as taken.
        for (int i = 0; i < 4; i++) assertEquals(i < 2, ((MyAdapter.Item) grille.getAdapter().getItem(i)).photoPrise);
        for (int i = 0; i < 2; i++) {
            File png = new File(Constants.DIR_TEMP, "photo_pve_" + i + ".png");
            Bitmap photo = BitmapFactory.decodeFile(png.getPath());
            // x = 80 is the middle of the 160-pixel width, so each colour check samples inside the
            // image.
            assertEquals(160, photo.getWidth());
            // La couleur de chaque prise (JPEG : à peu près), dans l'ordre des cases.
            assertTrue(i == 0 ? Color.red(photo.getPixel(80, 60)) > 240 : Color.blue(photo.getPixel(80, 60)) > 240);
            // Each photo_pve_code_i.txt file must hold exactly the unwrapped Base64 of
            // photo_pve_i.png.
            assertEquals(Base64.encodeToString(Files.readAllBytes(png.toPath()), Base64.NO_WRAP),
                    new String(Files.readAllBytes(new File(Constants.DIR_TEMP, "photo_pve_code_" + i + ".txt").toPath())));
        }
        photos.findViewById(R.id.btn_valider_photos).performClick();

        // Le véhicule, puis l'imputation faite sans rien demander (un seul choix possible) et les compléments.
        VehiculeActivity vehicule = Contexte.clic(constatation, R.id.btn_type_vehicule, VehiculeActivity.class);
        saisit(vehicule, R.id.txt_immat_vehicule, "AB-123-CD");
        saisit(vehicule, R.id.AutoCompleteTextViewMarques, "Renault");
        // No imputation input is given: the next screen reached is the complements screen.
        Contexte.clic(vehicule, R.id.btn_identite, ImputationActivity.class);
        ComplementsActivity complements = Contexte.suivant(ComplementsActivity.class);
        RecapitulatifActivity recap = Contexte.clic(complements, R.id.btn_paiement, RecapitulatifActivity.class);

        // Deux photos au milieu d'une ligne de quatre cases.
        GridView resume = recap.findViewById(R.id.gridview_recap);
        assertEquals(4, resume.getNumColumns());
        assertEquals(4, resume.getCount());
        // In the summary, cells 0 and 3 hold no photo. Blue sits in cell 1 and red in cell 2,
        // which is the reverse of the order they were taken.
        assertNull(image(resume, 0));
        assertTrue(Color.blue(image(resume, 1).getPixel(80, 60)) > 240);
        assertTrue(Color.red(image(resume, 2).getPixel(80, 60)) > 240);
        assertNull(image(resume, 3));
        assertTrue(Contexte.textes(recap).contains("Immatriculation : AB-123-CD"));
    }

    private static Bitmap image(GridView grille, int i) {
        // A null convertView makes the adapter build a fresh view. The cast expects an ImageView
        // holding a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) grille.getAdapter().getView(i, null, grille)).getDrawable()).getBitmap();
    }
}
