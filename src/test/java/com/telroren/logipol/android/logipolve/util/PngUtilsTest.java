/*
 * Checks that PngUtils.toMonochrome keeps a grey level unchanged in the palette when it converts a
 * grey one-pixel PNG, with or without alpha. The helper writes the PNG with PNGJ, converts it, and
 * reads back palette entry 0.
 */
package com.telroren.logipol.android.logipolve.util;

import static org.junit.Assert.assertArrayEquals;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PngUtilsTest {

    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    /** Une image grise d'un pixel (avec son alpha opaque si demandé) convertie en palette : la couleur de sa palette. */
    private int[] palette(int gris, boolean alpha) throws Exception {
        File png = dossier.newFile();
        File indexe = dossier.newFile();
        // The image is 1×1 with 8 bits per channel, greyscale and not indexed. With alpha, each
        // pixel takes two samples.
        PngWriter ecriture = new PngWriter(png, new ImageInfo(1, 1, 8, alpha, true, false));
        // With alpha, the second sample, 255, makes the pixel fully opaque.
        ImageLineInt ligne = new ImageLineInt(ecriture.imgInfo, alpha ? new int[]{gris, 255} : new int[]{gris});
        ecriture.writeRow(ligne);
        ecriture.end();
        PngUtils.toMonochrome(png, indexe);
        PngReader lecture = new PngReader(indexe);
        int[] couleur = new int[3];
        // Entry 0 is read as the converted colour.
        lecture.getMetadata().getPLTE().getEntryRgb(0, couleur);
        lecture.close();
        return couleur;
    }

    @Test
    public void lesGrisRestentGris() throws Exception {
        assertArrayEquals(new int[]{128, 128, 128}, palette(128, false));
        assertArrayEquals(new int[]{64, 64, 64}, palette(64, true));
    }
}
