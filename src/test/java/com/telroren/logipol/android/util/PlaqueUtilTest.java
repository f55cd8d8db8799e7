/*
 * Checks that an empty plate string fails PlaqueUtil.checkPlaque with each of its FPS, PVE and
 * mobile plate tables.
 */
package com.telroren.logipol.android.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PlaqueUtilTest {

    @Test
    public void sansPlaqueRienNEstValide() {
        for (String[][] table : new String[][][]{PlaqueUtil.TAB_PLAQUES_FPS, PlaqueUtil.TAB_PLAQUES_PVE, PlaqueUtil.TAB_PLAQUES_MOBILE}) {
            assertFalse(PlaqueUtil.checkPlaque(table, ""));
        }
    }
}
