/*
 * Checks that WSBackground hands an error to the AppelServeur callback when the reply cannot be
 * parsed as JSON. A local JDK HTTP server answers every path with a truncated JSON body, and the
 * test waits until the callback gets an object with an "error" key.
 */
package com.telroren.logipol.android.util;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telroren.logipol.android.logipolve.Contexte;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WSBackgroundTest {

    @Test
    public void uneReponseIllisibleArriveEnErreur() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serveur.createContext("/", echange -> {
            // The body stops after its first key, so it is not valid JSON.
            byte[] tronque = "{\"codeRetour\":".getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body's, so the whole truncated body is sent with
            // status 200.
            echange.sendResponseHeaders(200, tronque.length);
            try (OutputStream sortie = echange.getResponseBody()) {
                sortie.write(tronque);
            }
        });
        serveur.start();
        try {
            // The one-element array lets the callback lambda store its result.
            JSONObject[] retour = new JSONObject[1];
            AppelServeur appel = new AppelServeur(RuntimeEnvironment.getApplication());
            appel.setUrl("http://" + serveur.getAddress().getHostString() + ":" + serveur.getAddress().getPort() + "/terminal");
            appel.setCallback((etape, json) -> retour[0] = json, 1);
            new WSBackground(appel).execute();
            Contexte.attend(() -> retour[0] != null);
            assertTrue(retour[0].toString(), retour[0].has("error"));
        } finally {
            // The server is stopped in finally, so its port is freed even when the assertion
            // fails.
            serveur.stop(0);
        }
    }
}
