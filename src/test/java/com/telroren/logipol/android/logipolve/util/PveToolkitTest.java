/*
 * Checks two PveToolkit helpers under Robolectric: spelling a decimal measure in French words, and
 * splitting a binary file into JSON pieces whose content gives back the original bytes.
 */
package com.telroren.logipol.android.logipolve.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telroren.logipol.android.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PveToolkitTest {

    @Test
    public void uneMesureEnLettresGardeLeZeroDesCentiemes() {
        // The zero of the hundredths must be kept, so 12.05 is not read as 12.5.
        assertEquals("douze virgule zéro cinq", PveToolkit.nombreEnLettres(12.05));
    }

    @Test
    public void unFichierBinaireDecoupeGardeSesOctets() throws Exception {
        File fichier = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mif_00.P7M");
        // The first piece is expected to hold exactly the first 367001 bytes. The ten extra bytes
        // make a second piece necessary.
        byte[] octets = new byte[367001 + 10];
        // Casting i to a byte cycles through all 256 byte values, including ones that are not
        // text.
        for (int i = 0; i < octets.length; i++) octets[i] = (byte) i;
        Files.write(fichier.toPath(), octets);

        PveToolkit.splitFile(fichier.getPath(), PveToolkit.getNbSplitsForFile(fichier.getPath()));

        String contenu = FileUtil.deserializeJSON(new File(fichier.getPath() + ".0")).getString("content");
        // ISO-8859-1 maps each character 0–255 to one byte, so the string gives the bytes back one
        // for one.
        assertArrayEquals(Arrays.copyOf(octets, 367001), contenu.getBytes(StandardCharsets.ISO_8859_1));
    }
}
