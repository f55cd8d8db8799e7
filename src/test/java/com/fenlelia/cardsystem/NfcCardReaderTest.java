package com.fenlelia.cardsystem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.fenlelia.scmiddleware.SCWSSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NfcCardReaderTest {

    private static Tag tag(int technologie) {
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{technologie}, new Bundle[]{new Bundle()}, 0);
    }

    /** The tags CardSystem hands on: IsoDep.get of each tag tapped, null for a tag without ISO-DEP. */
    @Test
    public void lienPerduPuisRepriseEtEtiquetteSansIsoDep() throws Throwable {
        NfcCardReader lecteur = new NfcCardReader(SCWSSystem.getCardSystem(RuntimeEnvironment.getApplication()));
        IsoDep carte = IsoDep.get(tag(TagTechnology.ISO_DEP));
        lecteur.setIsoDep(carte);

        // le lien tombe un instant et se reprend : la carte est toujours là
        carte.close();
        assertTrue(lecteur.isCardPresent());
        lecteur.connect();

        // une étiquette sans ISO-DEP remplace la carte
        lecteur.setIsoDep(IsoDep.get(tag(TagTechnology.NFC_A)));
        assertFalse(lecteur.isCardPresent());
    }
}
