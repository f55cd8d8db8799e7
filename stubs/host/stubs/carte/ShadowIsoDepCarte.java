// Stand-in for the smart card on the NFC path: Robolectric's IsoDep shadow, whose tag answers the APDUs
// as the software card CarteLogicielle does.
package stubs.carte;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowIsoDepCarte extends ShadowIsoDep {

    @Implementation
    @Override
    protected byte[] transceive(byte[] commande) throws IOException {
        if (!isConnected()) {
            throw new IOException("Tag non connecté");
        }
        return CarteLogicielle.get().repond(commande);
    }
}
