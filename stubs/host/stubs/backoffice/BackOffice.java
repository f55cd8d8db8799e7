// Stand-in for the app's back office: the concentrateur (https://pve-dev.example, https://pve-prod.example), the
// provisioning server (http://provisioning.example) and https://downloads.example, on 127.0.0.1:80 and :443.
package stubs.backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Démarre et arrête le back-office de substitution, et donne aux tests ce qu'il a reçu.
 * Ses données sont dans stubs/data/backoffice ; ce qu'il reçoit va dans target/backoffice, vidé au premier
 * démarrage de chaque JVM, avec son journal (une ligne par appel) et le magasin de confiance que
 * -Djavax.net.ssl.trustStore=target/backoffice/truststore.jks désigne.
 */
public final class BackOffice {

    static final File DONNEES = new File("stubs/data/backoffice");
    static final File RECU = new File("target/backoffice");
    private static final String[] HOTES_HTTPS = {"pve-dev.example", "pve-prod.example", "downloads.example"};

    /** Nom du fil qui tient les serveurs : le retrouver dit s'ils tournent, l'interrompre les arrête. */
    private static final String GARDIEN = "stubs.backoffice";
    private static final char[] MOT_DE_PASSE = "backoffice".toCharArray();

    private BackOffice() {
    }

    /** Démarre les serveurs s'ils ne tournent pas déjà dans cette JVM. */
    public static synchronized void demarre() throws Exception {
        if (gardien() != null) return;
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(cleHttps(), MOT_DE_PASSE);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", new Provisioning());
        final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/pve/", new Concentrateur());
        https.createContext("/utils/android/", BackOffice::telechargement);
        for (HttpServer serveur : new HttpServer[]{http, https}) {
            serveur.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, GARDIEN + "-requete");
                t.setDaemon(true);
                return t;
            }));
            serveur.start();
        }
        Thread gardien = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                http.stop(0);
                https.stop(0);
            }
        }, GARDIEN);
        gardien.setDaemon(true);
        gardien.start();
    }

    /** Arrête les serveurs (le CNT ne répond plus) ; demarre() les relance avec le même certificat. */
    public static synchronized void arrete() throws InterruptedException {
        Thread gardien = gardien();
        if (gardien != null) {
            gardien.interrupt();
            gardien.join();
        }
    }

    /** Les appels reçus, dans l'ordre : l'action puis son objet, par exemple "putMIF PDA_1_00.P7M". */
    public static List<String> journal() throws IOException {
        File journal = new File(RECU, "journal.txt");
        return journal.exists() ? Files.readAllLines(journal.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    /** Le P7M reçu sous ce nom, null s'il n'a pas été reçu. */
    public static byte[] mif(String nomMif) throws IOException {
        File f = new File(new File(RECU, "mifs"), nomMif);
        return f.exists() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** Ce que putMIF a reçu avec le P7M : codeClient, termId, recu (ms) et pve {detail, photos}. */
    public static JSONObject detailMif(String nomMif) throws IOException, JSONException {
        return lit(new File(new File(RECU, "mifs"), nomMif + ".json"));
    }

    /** La photo de ce MIF reçue sous ce nom (le JSON {nom, contenu, mif} de l'application), null sinon. */
    public static JSONObject photo(String nomMif, String nom) throws IOException, JSONException {
        File f = new File(new File(new File(RECU, "photos"), nomMif), nom + ".json");
        return f.exists() ? lit(f) : null;
    }

    /** Les rapports d'installation reçus par uploadConfig, dans l'ordre. */
    public static List<JSONObject> rapports() throws IOException, JSONException {
        List<JSONObject> rapports = new ArrayList<>();
        for (File f : new TreeMap<>(fichiers("rapports")).values()) rapports.add(lit(f));
        return rapports;
    }

    /** Les journaux reçus par uploadLogs : nom du fichier, contenu. */
    public static Map<String, String> logs() throws IOException {
        Map<String, String> logs = new HashMap<>();
        for (Map.Entry<String, File> e : fichiers("logs").entrySet()) {
            logs.put(e.getKey(), new String(Files.readAllBytes(e.getValue().toPath()), StandardCharsets.UTF_8));
        }
        return logs;
    }

    /**
     * Une liste de référence telle que getListe la sert ({"liste":[...],"ts":n}), null si inconnue. La date de
     * dernière vérification d'un appareil de contrôle ("fin") est tenue en âge dans les données
     * ("verifieIlYaJours") : elle est servie en date, comptée depuis aujourd'hui.
     */
    public static JSONObject liste(String nom) throws IOException, JSONException {
        JSONObject liste = donnees("listes.json").optJSONObject(nom);
        JSONArray elements = liste == null ? new JSONArray() : liste.getJSONArray("liste");
        for (int i = 0; i < elements.length(); i++) {
            JSONObject e = elements.getJSONObject(i);
            if (e.has("verifieIlYaJours")) {
                long date = System.currentTimeMillis() - e.getLong("verifieIlYaJours") * 86400000L;
                e.put("fin", new java.text.SimpleDateFormat("dd/MM/yyyy").format(new Date(date)));
            }
        }
        return liste;
    }

    // ---------------------------------------------------------------- outils des serveurs

    static Thread gardien() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (GARDIEN.equals(t.getName()) && t.isAlive()) return t;
        }
        return null;
    }

    /**
     * La clé et le certificat HTTPS des trois noms : faits au premier démarrage de la JVM (le magasin de
     * confiance est écrit avant toute connexion HTTPS), repris aux démarrages suivants, que le client a déjà
     * en confiance.
     */
    private static KeyStore cleHttps() throws Exception {
        File magasin = new File(RECU, "https.jks");
        File confiance = new File(RECU, "truststore.jks");
        KeyStore cles = KeyStore.getInstance("JKS");
        if (magasin.lastModified() >= ManagementFactory.getRuntimeMXBean().getStartTime() && confiance.exists()) {
            try (InputStream in = new FileInputStream(magasin)) {
                cles.load(in, MOT_DE_PASSE);
            }
            return cles;
        }
        efface(RECU);
        RECU.mkdirs();
        KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
        generateur.initialize(2048);
        KeyPair paire = generateur.generateKeyPair();
        X500Name nom = new X500Name("CN=" + HOTES_HTTPS[0]);
        GeneralName[] noms = new GeneralName[HOTES_HTTPS.length];
        for (int i = 0; i < noms.length; i++) noms[i] = new GeneralName(GeneralName.dNSName, HOTES_HTTPS[i]);
        long maintenant = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(nom, BigInteger.valueOf(maintenant),
                new Date(maintenant - 86400000L), new Date(maintenant + 365 * 86400000L), nom, paire.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(noms));
        X509Certificate certificat = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(paire.getPrivate())));

        KeyStore magasinConfiance = KeyStore.getInstance("JKS");
        magasinConfiance.load(null, null);
        magasinConfiance.setCertificateEntry("backoffice", certificat);
        try (OutputStream out = new FileOutputStream(confiance)) {
            magasinConfiance.store(out, MOT_DE_PASSE);
        }
        cles.load(null, null);
        cles.setKeyEntry("https", paire.getPrivate(), MOT_DE_PASSE, new Certificate[]{certificat});
        try (OutputStream out = new FileOutputStream(magasin)) {
            cles.store(out, MOT_DE_PASSE);
        }
        return cles;
    }

    /** downloads.example/utils/android/... : les fichiers que ParametresActivity télécharge. */
    private static void telechargement(HttpExchange echange) throws IOException {
        String chemin = echange.getRequestURI().getPath().substring("/utils/android/".length());
        try {
            String description = donnees("backoffice.json").getJSONObject("telechargements").optString(chemin, null);
            if (!"downloads.example".equals(hote(echange)) || description == null) {
                repond(echange, 404, "text/plain", ("Inconnu : " + chemin).getBytes(StandardCharsets.UTF_8));
                return;
            }
            note("GET " + chemin);
            repond(echange, 200, "application/vnd.android.package-archive", apk(description + " (" + chemin + ")"));
        } catch (JSONException e) {
            repond(echange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Un APK de substitution : une archive qui dit ce qu'elle remplace. */
    static byte[] apk(String description) throws IOException {
        return zip(new String[]{"LISEZMOI.txt"}, new String[]{"APK de substitution : " + description + "\n"});
    }

    static byte[] zip(String[] noms, String[] contenus) throws IOException {
        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(octets)) {
            for (int i = 0; i < noms.length; i++) {
                zip.putNextEntry(new ZipEntry(noms[i]));
                zip.write(contenus[i].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return octets.toByteArray();
    }

    /** Le corps JSON d'une requête, que l'application écrit en ISO-8859-1 ; {} s'il est vide. */
    static JSONObject corps(HttpExchange echange) throws IOException, JSONException {
        String texte = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        return texte.trim().isEmpty() ? new JSONObject() : new JSONObject(texte);
    }

    /** Les paramètres de l'URL (?action=...&...). */
    static Map<String, String> parametres(HttpExchange echange) {
        Map<String, String> parametres = new HashMap<>();
        String requete = echange.getRequestURI().getRawQuery();
        if (requete != null) {
            for (String paire : requete.split("&")) {
                int egal = paire.indexOf('=');
                if (egal > 0) {
                    parametres.put(paire.substring(0, egal), URLDecoder.decode(paire.substring(egal + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parametres;
    }

    /** L'utilisateur de l'en-tête Basic "utilisateur:mot de passe", null s'il manque ou est mal formé. */
    static String utilisateur(HttpExchange echange) {
        String entete = echange.getRequestHeaders().getFirst("Authorization");
        if (entete == null || !entete.startsWith("Basic ")) return null;
        try {
            String identifiants = new String(Base64.getDecoder().decode(entete.substring(6)), StandardCharsets.UTF_8);
            int deuxPoints = identifiants.indexOf(':');
            return deuxPoints > 0 ? identifiants.substring(0, deuxPoints) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String hote(HttpExchange echange) {
        String hote = echange.getRequestHeaders().getFirst("Host");
        return hote == null ? "" : hote.replaceFirst(":\\d+$", "");
    }

    static JSONObject erreur(int code, String message) {
        try {
            return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("codeRetour", code).put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("codeRetour", 0);
    }

    static void repond(HttpExchange echange, int statut, JSONObject json) throws IOException {
        repond(echange, statut, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void repond(HttpExchange echange, int statut, String type, byte[] octets) throws IOException {
        echange.getResponseHeaders().set("Content-Type", type);
        echange.sendResponseHeaders(statut, octets.length == 0 ? -1 : octets.length);
        try (OutputStream out = echange.getResponseBody()) {
            out.write(octets);
        }
    }

    /** Ajoute une ligne au journal des appels reçus. */
    static synchronized void note(String ligne) throws IOException {
        RECU.mkdirs();
        Files.write(new File(RECU, "journal.txt").toPath(), (ligne + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Enregistre ce qui est reçu sous target/backoffice/dossier/nom (le nom réduit à son dernier élément). */
    static File enregistre(String dossier, String nom, byte[] octets) throws IOException {
        File dir = new File(RECU, dossier);
        dir.mkdirs();
        File f = new File(dir, new File(nom).getName());
        Files.write(f.toPath(), octets);
        return f;
    }

    static Map<String, File> fichiers(String dossier) {
        Map<String, File> fichiers = new HashMap<>();
        File[] liste = new File(RECU, dossier).listFiles();
        if (liste != null) for (File f : liste) fichiers.put(f.getName(), f);
        return fichiers;
    }

    /** Un fichier JSON des données ; les lignes de commentaire "//" y sont permises. */
    static JSONObject donnees(String nom) throws IOException, JSONException {
        return lit(new File(DONNEES, nom));
    }

    static String texte(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static JSONObject lit(File f) throws IOException, JSONException {
        return new JSONObject(texte(f).replaceAll("(?m)^//.*$", ""));
    }

    private static void efface(File f) {
        File[] enfants = f.listFiles();
        if (enfants != null) for (File enfant : enfants) efface(enfant);
        f.delete();
    }
}
