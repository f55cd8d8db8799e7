// Stand-in for the card middleware's local web service (the host program behind SCWSSystem): answers
// on 127.0.0.1 the /dyn/... calls that com.fenlelia.scmapi makes, from the software card CarteLogicielle.
package stubs.carte;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.bouncycastle.util.encoders.Hex;

/**
 * One reader, "Lecteur NFC", holding the card or not. Replies are JSON; an error is HTTP 500 with
 * the content type application/json and {errString, errVal} (PKCS#11 codes). get_event is held
 * until the card comes or goes, at most 10 s, then answers {}.
 */
public class ServeurScws {

    private static final String LECTEUR = "Lecteur NFC";
    private static final String CERTIFICAT_SIGNATURE = "1", CERTIFICAT_AUTHENTIFICATION = "2", CLE = "3";
    private static final BlockingQueue<JSONObject> evenements = new LinkedBlockingQueue<>();
    private static HttpServer serveur;

    /** Starts the server once, on an ephemeral port, and gives that port. */
    static synchronized int demarre() throws IOException {
        if (serveur == null) {
            serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            serveur.createContext("/dyn/", ServeurScws::traite);
            serveur.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "scws-stand-in");
                t.setDaemon(true);
                return t;
            }));
            serveur.start();
        }
        return serveur.getAddress().getPort();
    }

    /** The port, or -1 while the server is not started. */
    static synchronized int port() {
        return serveur == null ? -1 : serveur.getAddress().getPort();
    }

    static void evenement(CarteLogicielle carte) {
        evenements.add(lecteur(carte));
    }

    private static JSONObject lecteur(CarteLogicielle carte) {
        try {
            return new JSONObject().put("name", LECTEUR).put("status", "ok").put("card", carte.estPresente())
                    .put("dongle", false).put("virtual", false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class ErreurCarte extends Exception {
        final int code;

        ErreurCarte(String nom, int code) {
            super(nom);
            this.code = code;
        }
    }

    private static void traite(HttpExchange echange) throws IOException {
        int statut = 200;
        String reponse;
        try {
            Map<String, String> parametres = new HashMap<>();
            String requete = echange.getRequestURI().getRawQuery();
            for (String p : requete == null ? new String[0] : requete.split("&")) {
                int egal = p.indexOf('=');
                parametres.put(egal < 0 ? p : p.substring(0, egal), egal < 0 ? "" : URLDecoder.decode(p.substring(egal + 1), "UTF-8"));
            }
            byte[] corps = echange.getRequestBody().readAllBytes();
            reponse = repond(echange.getRequestURI().getPath().substring("/dyn/".length()), parametres, corps).toString();
        } catch (ErreurCarte e) {
            statut = 500;
            reponse = "{\"errString\":\"" + e.getMessage() + "\",\"errVal\":" + e.code + "}";
        } catch (Exception e) {
            statut = 500;
            reponse = "{\"errString\":\"CKR_GENERAL_ERROR\",\"errVal\":5}";
        }
        byte[] octets = reponse.getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", "application/json");
        echange.sendResponseHeaders(statut, octets.length);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(octets);
        }
    }

    private static Object repond(String action, Map<String, String> p, byte[] corps) throws Exception {
        CarteLogicielle carte = CarteLogicielle.get();
        if (action.equals("get_readers")) {
            return new JSONArray().put(lecteur(carte));
        }
        if (action.equals("get_event")) {
            JSONObject evenement = evenements.poll(10, TimeUnit.SECONDS);
            return evenement == null ? new JSONObject() : new JSONObject().put("reader", evenement);
        }
        if (action.equals("disconnect")) {
            return new JSONObject();
        }
        if (!carte.estPresente()) {
            throw new ErreurCarte("CKR_DEVICE_REMOVED", 50);
        }
        String texte = new String(corps, StandardCharsets.UTF_8);
        switch (action) {
            case "connect":
                return new JSONObject().put("handle", "1");
            case "get_token_info":
                return new JSONObject().put("infos", new JSONArray().put(infos(carte)));
            case "get_token_objects":
                return new JSONObject().put("objects", new JSONArray()
                        .put(objet("privateKey", CLE, "01", "Clé de signature")
                                .put("keyAlg", "RSA").put("keyLength", 2048).put("partialHash", false))
                        .put(certificat(CERTIFICAT_SIGNATURE, "01", "Certificat de signature", carte.certificatSignature))
                        .put(certificat(CERTIFICAT_AUTHENTIFICATION, "02", CarteLogicielle.LABEL_AUTHENTIFICATION, carte.certificatAuthentification)));
            case "export_object":
                return "-----BEGIN CERTIFICATE-----\n"
                        + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(certificat(carte, p.get("object")).getEncoded())
                        + "\n-----END CERTIFICATE-----\n";
            case "get_object_data": {
                RSAPublicKey publique = (RSAPublicKey) carte.cle.getPublic();
                JSONObject details = new JSONObject().put("modulus", publique.getModulus().toString(16))
                        .put("pubExp", publique.getPublicExponent().toString(16));
                if (!p.get("object").equals(CLE)) {
                    details.put("serial", certificat(carte, p.get("object")).getSerialNumber().toString(16));
                }
                return new JSONObject().put("details", details);
            }
            case "login":
                if (carte.pinBloque()) {
                    throw new ErreurCarte("CKR_PIN_LOCKED", 164);
                }
                if (!carte.verifiePin(code(texte))) {
                    throw new ErreurCarte("CKR_PIN_INCORRECT", 160);
                }
                carte.connecteUtilisateur(true);
                return new JSONObject();
            case "login_so":
                if (carte.pukBloque()) {
                    throw new ErreurCarte("CKR_PIN_LOCKED", 164);
                }
                if (!carte.verifiePuk(code(texte))) {
                    throw new ErreurCarte("CKR_PIN_INCORRECT", 160);
                }
                carte.connecteAdministrateur(true);
                return new JSONObject();
            case "init_pin":
                if (!carte.administrateurConnecte()) {
                    throw new ErreurCarte("CKR_USER_NOT_LOGGED_IN", 0x101);
                }
                carte.changePin(code(texte));
                return new JSONObject();
            case "change_pin": {
                String[] codes = texte.split("\n");
                if (carte.pinBloque()) {
                    throw new ErreurCarte("CKR_PIN_LOCKED", 164);
                }
                if (codes.length < 2 || !carte.verifiePin(code(codes[0]))) {
                    throw new ErreurCarte("CKR_PIN_INCORRECT", 160);
                }
                carte.changePin(code(codes[1]));
                return new JSONObject();
            }
            case "logout":
                carte.connecteUtilisateur(false);
                carte.connecteAdministrateur(false);
                return new JSONObject();
            case "get_license_info":
                // The card's licence is always refused here.
                return new JSONObject().put("serialValid", false).put("dateValid", false).put("endDate", "");
            case "sign":
                return JSONObject.quote(signe(carte, p.get("hashAlgorithm"), corps));
            default:
                throw new ErreurCarte("CKR_FUNCTION_NOT_SUPPORTED", 84);
        }
    }

    private static String code(String ligne) throws Exception {
        return URLDecoder.decode(ligne.trim(), "UTF-8");
    }

    private static JSONObject infos(CarteLogicielle carte) throws Exception {
        int essais = carte.essaisPin();
        // Token flags (login required, PIN initialised, token initialised), then PIN 0's own.
        int drapeaux = 0x4 | 0x8 | 0x400 | (essais < CarteLogicielle.ESSAIS ? 0x10000 : 0)
                | (essais == 1 ? 0x20000 : 0) | (essais == 0 ? 0x40000 : 0);
        return new JSONObject().put("manufacturerId", "Stand-in").put("model", "Carte logicielle")
                .put("serialNumber", carte.numeroSerie).put("label", "Agent " + CarteLogicielle.matricule())
                .put("flags", drapeaux).put("pinLabel", "Code PIN").put("pinTriesLeft", essais)
                .put("userLogged", carte.utilisateurConnecte());
    }

    private static JSONObject objet(String type, String handle, String ckId, String label) throws Exception {
        return new JSONObject().put("type", type).put("handle", handle).put("ckId", ckId).put("ckLabel", label).put("vslot", 0);
    }

    private static JSONObject certificat(String handle, String ckId, String label, X509Certificate c) throws Exception {
        return objet("certificate", handle, ckId, label).put("subjectName", c.getSubjectX500Principal().getName())
                .put("issuerName", c.getIssuerX500Principal().getName()).put("notBefore", c.getNotBefore().toString())
                .put("notAfter", c.getNotAfter().toString()).put("rootCert", false);
    }

    private static X509Certificate certificat(CarteLogicielle carte, String handle) throws ErreurCarte {
        if (CERTIFICAT_SIGNATURE.equals(handle)) {
            return carte.certificatSignature;
        }
        if (CERTIFICAT_AUTHENTIFICATION.equals(handle)) {
            return carte.certificatAuthentification;
        }
        throw new ErreurCarte("CKR_OBJECT_HANDLE_INVALID", 0x82);
    }

    /**
     * The one multipart part is "hash" (hex of a digest) or "data" (the bytes to hash first); the
     * answer is the signature in hex.
     */
    private static String signe(CarteLogicielle carte, String algorithme, byte[] corps) throws Exception {
        if (!carte.utilisateurConnecte()) {
            throw new ErreurCarte("CKR_USER_NOT_LOGGED_IN", 0x101);
        }
        if (!"SHA256".equals(algorithme)) {
            throw new ErreurCarte("CKR_MECHANISM_INVALID", 112);
        }
        String texte = new String(corps, StandardCharsets.ISO_8859_1);
        int debut = texte.indexOf("\r\n\r\n") + 4;
        byte[] valeur = Arrays.copyOfRange(corps, debut, texte.lastIndexOf("\r\n--"));
        boolean empreinte = texte.substring(0, debut).contains("name=\"hash\"");
        return Hex.toHexString(carte.signe(empreinte ? Hex.decode(valeur) : valeur, empreinte));
    }
}
