package com.telroren.logipol.android.logipolve.carteUtil;

import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Smart card reached directly over NFC IsoDep with ISO 7816-4 APDUs. Every answer is returned as a
 * ReponseCarte, whose last two bytes are the status word (90 00 on success).
 */
public class Carte2 {

    /** VERIFY header (CLA 00, INS 20, P1 00, P2 80: the card's own PIN). Lc and the PIN follow. */
    public static final byte[] CMD_CHECK_PIN = {(byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x80};
    /**
     * SELECT of the master file 3F00 (P2 0C: no data in the answer), sent before the certificates
     * are read so that their file ids are found from the root. Its answer is not used.
     */
    public static final byte[] CMD_QUESTION4 = {(byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x0C, (byte) 0x02, (byte) 0x3F, (byte) 0x00};
    /** File id of the first certificate (DER). */
    public static final byte[] FILE_CERTIF_1 = {(byte) 0xC0, (byte) 0x01};
    /** File id of the second certificate (DER). */
    public static final byte[] FILE_CERTIF_2 = {(byte) 0xC0, (byte) 0x02};

    /** Bytes asked for by each READ BINARY. */
    private static final int TAILLE_LECTURE = 0xE0;

    private IsoDep isoDep;

    public Carte2(IsoDep isoDep) throws IOException {
        this.isoDep = isoDep;
        isoDep.connect();
    }

    public ReponseCarte transceive(byte[] commande) throws IOException {
        return new ReponseCarte(isoDep.transceive(commande));
    }

    /**
     * Selects the file (SELECT 00 A4 00 0C 02 id), then reads it with READ BINARY (00 B0 offset
     * Le) until the card sends fewer bytes than asked, 62 82 (end of file) or 6B 00 (offset past
     * the end). The bytes read are written to fichier. An error status stops the reading: nothing
     * is written and that answer is returned. Otherwise the answer holds the whole file and 90 00.
     */
    public ReponseCarte getCertificat(byte[] fichierId, File fichier) throws IOException {
        ReponseCarte reponse = transceive(new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x0C, (byte) 0x02, fichierId[0], fichierId[1]});
        if (!reponse.checkCode(0x90, 0x00)) {
            return reponse;
        }
        ByteArrayOutputStream contenu = new ByteArrayOutputStream();
        while (true) {
            int offset = contenu.size();
            reponse = transceive(new byte[]{(byte) 0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) TAILLE_LECTURE});
            if (reponse.checkCode(0x6B, 0x00)) {
                break;
            }
            if (!reponse.checkCode(0x90, 0x00) && !reponse.checkCode(0x62, 0x82)) {
                return reponse;
            }
            int lus = 0;
            if (reponse.getReponse() != null) {
                lus = reponse.getReponse().length;
                contenu.write(reponse.getReponse());
            }
            if (lus < TAILLE_LECTURE || reponse.checkCode(0x62, 0x82)) {
                break;
            }
        }
        FileOutputStream out = new FileOutputStream(fichier);
        out.write(contenu.toByteArray());
        out.close();
        contenu.write(0x90);
        contenu.write(0x00);
        return new ReponseCarte(contenu.toByteArray());
    }

    /**
     * Builds a command from its 4-byte header, Lc and the PIN characters, e.g. "1234" gives
     * header 04 31 32 33 34.
     */
    public static byte[] bytesToByteArray(byte[] entete, String pin) {
        byte[] bPin = pin.getBytes(Charset.forName("US-ASCII"));
        byte[] commande = new byte[entete.length + 1 + bPin.length];
        System.arraycopy(entete, 0, commande, 0, entete.length);
        commande[entete.length] = (byte) bPin.length;
        System.arraycopy(bPin, 0, commande, entete.length + 1, bPin.length);
        return commande;
    }

    /**
     * Upper-case hexadecimal, two digits per byte, with no separator.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Decodes a hexadecimal string into the UTF-8 text it holds.
     */
    public static String hexToText(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, Charset.forName("UTF-8"));
    }
}
