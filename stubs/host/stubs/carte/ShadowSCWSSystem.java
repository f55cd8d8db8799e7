// Stand-in for the card middleware's native library (libnative-lib) behind SCWSSystem's native methods:
// a Robolectric shadow that starts the stand-in web service ServeurScws instead of the host program.
package stubs.carte;

import com.fenlelia.cardsystem.CardReader;
import com.fenlelia.cardsystem.CardSystem;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.fenlelia.scmiddleware.SCWSSystem", isInAndroidSdk = false)
public class ShadowSCWSSystem {

    private static byte[] cache = new byte[0];
    private static long environnements;

    @Implementation
    protected static int startServer(byte[] tokmgr) {
        try {
            return ServeurScws.demarre();
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int isServerStarted() {
        return ServeurScws.port();
    }

    @Implementation
    protected static void stopServer() {
    }

    @Implementation
    protected static void restoreCache(byte[] c) {
        cache = c;
    }

    @Implementation
    protected static byte[] extractCache() {
        return cache;
    }

    @Implementation
    protected static String getConfigDevice() {
        return null;
    }

    @Implementation
    protected static synchronized long newEnvironment() {
        return ++environnements;
    }

    @Implementation
    protected static void deleteEnvironment() {
    }

    @Implementation
    protected static String getEnvironmentId(long session) {
        return String.valueOf(session);
    }

    @Implementation
    protected static void setCardSystem(CardSystem instance) {
    }

    @Implementation
    protected static void notifyStatusChange(CardReader reader) {
    }

    @Implementation
    protected static void notifyWaitDialogClosed(String id) {
    }
}
