package com.telroren.logipol.android.logipolve.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.telroren.logipol.android.util.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Conversion des photos prises pour le PVE : PNG opaque reduit, texte encode en Base64 et objet
 * JSON envoye au concentrateur (putPhoto).
 */
public class ConvertirPhoto {

    /**
     * Largest side, in pixels, of a converted photo. The grids decode the PNGs whole, and the
     * encoded text travels inside the transfer JSON.
     */
    private static final int TAILLE_MAX = 1024;

    public ConvertirPhoto() {
    }

    /**
     * Reads the capture (any format BitmapFactory decodes), scales it down to fit TAILLE_MAX by
     * TAILLE_MAX when it is larger, and writes it to dstPng as an opaque PNG. An unreadable source
     * writes nothing.
     */
    public void convertPhoto(File src, File dstPng) {
        Bitmap photo = BitmapFactory.decodeFile(src.getAbsolutePath());
        if (photo != null) {
            if (photo.getWidth() > TAILLE_MAX || photo.getHeight() > TAILLE_MAX) {
                photo = PhotoToolkit.resize(photo, TAILLE_MAX, TAILLE_MAX);
            }
            savePhoto(dstPng, photo);
        }
    }

    /**
     * The PNG's bytes in Base64 on a single line: the text stored in photo_pve_code_N.txt and sent
     * as "contenu" by getPhoto.
     */
    public String encodePhoto(File png) {
        return Base64.encodeToString(PveToolkit.getByteArrayFromFile(png), Base64.NO_WRAP);
    }

    /**
     * The photo as sent to the server: {"nom": name of the PNG, "contenu": text of the code
     * file}. The caller adds "mif". null when either file is missing or the code cannot be read.
     */
    public JSONObject getPhoto(String png, String code) throws JSONException {
        File fPng = new File(png);
        File fCode = new File(code);
        if (!fPng.exists() || !fCode.exists()) {
            return null;
        }

        JSONObject jPhoto = new JSONObject();
        try {
            jPhoto.put("nom", fPng.getName());
            jPhoto.put("contenu", FileUtil.getStringFromFile(fCode));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return jPhoto;
    }

    /**
     * Writes the bitmap as a PNG whose pixels all have alpha 255: transparent and translucent
     * pixels are blended onto white, because PngUtils.toMonochrome refuses any other alpha. The
     * pixels are computed directly rather than drawn on a Canvas. A write failure is only printed.
     */
    public static void savePhoto(File fichier, Bitmap bitmap) {
        int largeur = bitmap.getWidth();
        int hauteur = bitmap.getHeight();
        int[] pixels = new int[largeur * hauteur];
        bitmap.getPixels(pixels, 0, largeur, 0, 0, largeur, hauteur);

        for (int i = 0; i < pixels.length; i++) {
            int alpha = Color.alpha(pixels[i]);
            int blanc = 255 * (255 - alpha);
            pixels[i] = Color.rgb((Color.red(pixels[i]) * alpha + blanc) / 255,
                    (Color.green(pixels[i]) * alpha + blanc) / 255,
                    (Color.blue(pixels[i]) * alpha + blanc) / 255);
        }

        Bitmap opaque = Bitmap.createBitmap(pixels, largeur, hauteur, Bitmap.Config.ARGB_8888);

        OutputStream out = null;
        try {
            out = new FileOutputStream(fichier);
            opaque.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
