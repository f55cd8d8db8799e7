package com.telroren.logipol.android.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Lecture et ecriture de fichiers texte et JSON (UTF-8)
 */
public class FileUtil {

    /**
     * Writes the object as JSON text, replacing the file's content.
     */
    public static void serializeJSON(File fichier, JSONObject objet) throws IOException {
        OutputStream out = new FileOutputStream(fichier);
        try {
            out.write(objet.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by serializeJSON. A missing file gives an IOException, a text that is
     * not a JSON object a JSONException.
     */
    public static JSONObject deserializeJSON(File fichier) throws IOException, JSONException {
        return new JSONObject(getStringFromFile(fichier));
    }

    /**
     * Whole content of the file, read as UTF-8.
     */
    public static String getStringFromFile(File fichier) throws IOException {
        return new String(getBytes(fichier), StandardCharsets.UTF_8);
    }

    /**
     * Whole content of the file; a missing or unreadable file gives an IOException.
     */
    public static byte[] getBytes(File fichier) throws IOException {
        InputStream in = new FileInputStream(fichier);
        try {
            byte[] buffer = new byte[(int) fichier.length()];
            int lus = 0;
            while (lus < buffer.length) {
                int n = in.read(buffer, lus, buffer.length - lus);
                if (n < 0) break;
                lus += n;
            }
            return lus == buffer.length ? buffer : java.util.Arrays.copyOf(buffer, lus);
        } finally {
            in.close();
        }
    }
}
