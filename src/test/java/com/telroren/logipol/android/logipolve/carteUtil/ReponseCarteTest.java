package com.telroren.logipol.android.logipolve.carteUtil;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class ReponseCarteTest {

    private static String hex(String texte) {
        return Carte2.bytesToHex(texte.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void champsDeLaReponse() {
        // « Pérez » (50 C3 : un « 0C » à cheval sur deux octets), un champ de 12 octets (longueur 0C),
        // puis un dernier champ annoncé plus long que ce qui reste
        String champs = "0C06" + hex("Pérez") + "0C0C" + hex("ABCDEFGHIJKL") + "0C05" + hex("ABCD");
        ReponseCarte reponse = new ReponseCarte(Hex.decode(champs + "9000"));
        assertArrayEquals(new String[]{"Pérez", "ABCDEFGHIJKL", null}, reponse.getData());
    }
}
