/*
 * Wraps one raw card reply. The constructor cuts off the last two bytes as the return code and
 * keeps the bytes before them as the payload. getData, getCertificat and getDatesExp each turn the
 * payload into hex text with Carte2.bytesToHex and split it at a marker with decoupe. Each then
 * drops the text before the first marker and decodes one value after each later marker; segments
 * skipped as too short leave null slots at the end of the returned array.
 */
package com.telroren.logipol.android.logipolve.carteUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ReponseCarte {
    private final String TAG = "OBJ_REPONSE_CARTE";
    byte[] reponse;
    byte[] bCode;

    /**
     * b needs at least two bytes or the indexing throws; with exactly two bytes, reponse stays
     * null.
     */
    ReponseCarte(byte[] b) {
        bCode = new byte[2];
        bCode[0] = b[b.length-2];
        bCode[1] = b[b.length-1];
        if(b.length>2) {
            reponse = new byte[b.length - 2];
            for (int i = 0; i < b.length-2; i++) {
                reponse[i] = b[i];
            }
        }
    }

    public byte[] getReponse(){
        return reponse;
    }
    public byte[] getCodeRetour(){return bCode;}

    /**
     * Adding 256 and taking the remainder turns the signed byte into 0..255, so a byte stored as
     * -112 matches k = 144 (0x90).
     */
    public boolean checkCode(int k){
        return ((bCode[0] + 256) % 256 == k);
    }
    public boolean checkCode(int k, int l){
        return (((bCode[0] + 256) % 256 == k)&&((bCode[1] + 256) % 256 == l));
    }

    /**
     * Splits the hex text like split(marqueur), but only where the marker starts on a byte
     * boundary. The byte after the marker's tag byte is the field's length, and the search goes on
     * after the field's value, so marker bytes inside a value start no field.
     */
    private static String[] decoupe(String hex, String marqueur) {
        List<String> segments = new ArrayList<>();
        int debut = 0;
        int i = 0;
        while (i + 4 <= hex.length()) {
            if (hex.startsWith(marqueur, i)) {
                segments.add(hex.substring(debut, i));
                debut = i + marqueur.length();
                // The jump reads the byte after the marker's first byte. For "0C03414243" at i = 0
                // it reads 03 and moves i to 10. For "0420" the length 0x20 is part of the marker
                // itself, so i moves on 4 + 64 characters.
                i += 4 + 2 * Integer.parseInt(hex.substring(i + 2, i + 4), 16);
            } else {
                i += 2;
            }
        }
        segments.add(hex.substring(debut));
        return segments.toArray(new String[0]);
    }

    public String[] getData(){
        String sRep = Carte2.bytesToHex(reponse);
        String[] sRepS = decoupe(sRep, "0C");
        sRepS = Arrays.copyOfRange(sRepS, 1, sRepS.length);
        String t[] = new String[sRepS.length];
        int c = 0;
        for(String s : sRepS){
            // Each segment starts with its length byte: "03414243" gives l = 6, which passes the
            // check, becomes 8, and substring(2, 8) yields "414243".
            int l = Integer.parseInt(s.length()<2 ? s : s.substring(0,2),16)*2;
            if(l + 2 > s.length())continue;
            l += 2;
            t[c++] = Carte2.hexToText(s.substring(2,l));
        }
        return t;
    }

    public String[] getCertificat(){
        String sRep = Carte2.bytesToHex(reponse);
        String[] sRepS = decoupe(sRep, "0420");
        sRepS = Arrays.copyOfRange(sRepS, 1, sRepS.length);
        String t[] = new String[sRepS.length];
        int c = 0;
        for(String s : sRepS){
            int l = 0x20*2;
            if(l > s.length())continue;
            t[c++] = Carte2.hexToText(s.substring(0,l));
        }
        return t;
    }

    public Date[] getDatesExp(){
        String sRep = Carte2.bytesToHex(reponse);
        String[] sRepS = decoupe(sRep, "170D");
        sRepS = Arrays.copyOfRange(sRepS, 1, sRepS.length);
        Date t[] = new Date[sRepS.length];
        int c = 0;
        for(String s : sRepS){
            int l = 0x0D*2;
            if(l > s.length())continue;
            String str = Carte2.hexToText(s.substring(0,l));
            // The final "Z" means UTC
            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // c is advanced before parse runs, so a value that fails to parse leaves its slot
                // null and the following dates fill the next slots.
                t[c++] = format.parse(str);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return t;
    }
}
