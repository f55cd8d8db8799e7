package com.telroren.logipol.android.logipolve.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaqueUtilTest {

    @Test
    public void plaquesDiplomatiquesEtConsulaires() {
        // la caméra lit une plaque diplomatique K précédée d'un autre caractère
        assertEquals("123 K 4", PlaqueUtil.checkPlaqueScan(PlaqueUtil.TAB_PLAQUES_FPS, "* 123 K 4"));
        // une plaque consulaire tapée avec ses espaces, département entre 90 et 95
        assertTrue(PlaqueUtil.checkPlaque(PlaqueUtil.TAB_PLAQUES_FPS, "123 C 45 93"));
    }
}
