// Stand-in for the provisioning server http://provisioning.example: /terminal?action= (WsProvisioning) and
// /software?action= (WSServiceLogipol, CheckVersion), over its own data in stubs/data/backoffice.
package stubs.backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Réponses (200, JSON ; erreurs en {"errors":[{"codeRetour":n,"message":...}]}, 100 code client inconnu,
 * 404 objet inconnu) :
 * <ul>
 * <li>location {latitude, longitude} : l'adresse la plus proche de adresses.csv, {"adresse":"12 Rue ...","commune":"..."} ;</li>
 * <li>configTerminal {termId, codeClient, terminal, application} : {"codeRetour":0} et les valeurs sous les noms
 * des préférences de l'application (Constants.savePreferences) : service, terminalNomLogipol, terminalIdLogipol,
 * peutSeConnecter, xsdMif, versionRefJustice, versionFVV, cleChiffrementCnt (nom du certificat PEM du CNT à
 * ranger dans DIR_CERTIFS), expCleCnt ("dd/MM/yyyy", sa fin de validité) et ressources (les noms à demander à
 * getRessource) ;</li>
 * <li>getRessource {listeRessources:[noms]} : {"codeRetour":0,"ressources":[{"nom":...,"fichierBin":Base64}]},
 * "cnt.pem" le certificat du CNT, "fvv.zip" l'archive des fichiers FVV que lit FVV.integre ;</li>
 * <li>getListe {termId, codeClient, application, liste} : la liste nommée (listeAgents, listeVilles, listeRues,
 * listePays, listeMarques, listeControles, listeArretes) comme OperationsListes la range : {"liste":[...],"ts":n} ;</li>
 * <li>/software checkUpdate (tsVersion, numVersion, apk, dev) : {versionOk, versionApk, versionMinimum,
 * versionInstallee}, à jour quand tsVersion est le versionApk servi et numVersion au moins la version servie ;
 * getUpdate (apk) : l'APK ; uploadConfig et uploadLogs : enregistrent le corps, {"codeRetour":0}.</li>
 * </ul>
 * Sur /terminal, l'utilisateur de l'en-tête Basic doit être le codeClient du corps quand il y en a un (sinon 401).
 */
class Provisioning implements HttpHandler {

    @Override
    public void handle(HttpExchange echange) throws IOException {
        try {
            String chemin = echange.getRequestURI().getPath();
            String action = BackOffice.parametres(echange).get("action");
            JSONObject demande = BackOffice.corps(echange);
            if (!"provisioning.example".equals(BackOffice.hote(echange))) {
                BackOffice.repond(echange, 404, BackOffice.erreur(404, "Hôte inconnu"));
            } else if (chemin.equals("/terminal")) {
                String utilisateur = BackOffice.utilisateur(echange);
                if (utilisateur == null || demande.has("codeClient") && !utilisateur.equals(demande.getString("codeClient"))) {
                    BackOffice.repond(echange, 401, BackOffice.erreur(100, "Authentification refusée"));
                } else {
                    BackOffice.repond(echange, 200, terminal(action, demande));
                }
            } else if (chemin.equals("/software") && "getUpdate".equals(action)) {
                Map<String, String> parametres = BackOffice.parametres(echange);
                BackOffice.note("getUpdate " + parametres.get("apk"));
                JSONObject logiciel = logiciel(parametres.get("apk"));
                if (logiciel == null) {
                    BackOffice.repond(echange, 404, BackOffice.erreur(404, "Logiciel inconnu"));
                } else {
                    BackOffice.repond(echange, 200, "application/vnd.android.package-archive",
                            BackOffice.apk(parametres.get("apk") + " " + logiciel.getLong("versionApk")));
                }
            } else if (chemin.equals("/software")) {
                BackOffice.repond(echange, 200, logiciel(action, BackOffice.parametres(echange), demande));
            } else {
                BackOffice.repond(echange, 404, BackOffice.erreur(404, "Chemin inconnu : " + chemin));
            }
        } catch (JSONException | RuntimeException e) {
            BackOffice.repond(echange, 400, BackOffice.erreur(400, e.toString()));
        }
    }

    private JSONObject terminal(String action, JSONObject demande) throws JSONException, IOException {
        JSONObject donnees = BackOffice.donnees("backoffice.json");
        JSONObject client = donnees.getJSONObject("clients").optJSONObject(demande.optString("codeClient"));
        BackOffice.note(action + " " + demande.optString("liste", demande.optString("codeClient")));
        if ("location".equals(action)) {
            return adresseProche(Double.parseDouble(demande.getString("latitude")), Double.parseDouble(demande.getString("longitude")));
        } else if ("getRessource".equals(action)) {
            JSONArray noms = demande.getJSONArray("listeRessources");
            JSONArray ressources = new JSONArray();
            for (int i = 0; i < noms.length(); i++) {
                byte[] octets = ressource(noms.getString(i));
                if (octets == null) return BackOffice.erreur(404, "Ressource inconnue : " + noms.getString(i));
                ressources.put(new JSONObject().put("nom", noms.getString(i)).put("fichierBin", Base64.getEncoder().encodeToString(octets)));
            }
            return BackOffice.ok().put("ressources", ressources);
        } else if (client == null) {
            return BackOffice.erreur(100, "Code client inconnu");
        } else if ("configTerminal".equals(action)) {
            JSONObject configuration = donnees.getJSONObject("configuration");
            JSONObject reponse = BackOffice.ok();
            for (String cle : new String[]{"service", "terminalNomLogipol", "terminalIdLogipol"}) reponse.put(cle, client.getString(cle));
            for (String cle : new String[]{"peutSeConnecter", "xsdMif", "versionRefJustice", "versionFVV", "cleChiffrementCnt", "ressources"}) {
                reponse.put(cle, configuration.get(cle));
            }
            X509Certificate certificat;
            try (InputStream in = new FileInputStream(new File(BackOffice.DONNEES, "ressources/" + configuration.getString("cleChiffrementCnt")))) {
                certificat = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            } catch (java.security.cert.CertificateException e) {
                throw new IOException(e);
            }
            return reponse.put("expCleCnt", new SimpleDateFormat("dd/MM/yyyy").format(certificat.getNotAfter()));
        } else if ("getListe".equals(action)) {
            JSONObject liste = BackOffice.liste(demande.optString("liste"));
            return liste == null ? BackOffice.erreur(404, "Liste inconnue : " + demande.optString("liste")) : liste;
        }
        return BackOffice.erreur(404, "Action inconnue : " + action);
    }

    /** La ligne de adresses.csv la plus proche des coordonnées. */
    private JSONObject adresseProche(double latitude, double longitude) throws JSONException, IOException {
        String[] proche = null;
        double distanceProche = Double.MAX_VALUE;
        for (String ligne : BackOffice.texte(new File(BackOffice.DONNEES, "adresses.csv")).split("\n")) {
            if (ligne.startsWith("#") || ligne.trim().isEmpty()) continue;
            String[] champs = ligne.split(";");
            double dLat = Double.parseDouble(champs[0]) - latitude;
            double dLon = (Double.parseDouble(champs[1]) - longitude) * Math.cos(Math.toRadians(latitude));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < distanceProche) {
                distanceProche = distance;
                proche = champs;
            }
        }
        return new JSONObject().put("adresse", proche[2]).put("commune", proche[3].trim());
    }

    /** Les octets d'une ressource : "fvv.zip" fait de fvv.txt, sinon un fichier de ressources/ ; null si inconnue. */
    static byte[] ressource(String nom) throws IOException {
        if ("fvv.zip".equals(nom)) return fvv();
        File f = new File(new File(BackOffice.DONNEES, "ressources"), new File(nom).getName());
        return f.isFile() ? java.nio.file.Files.readAllBytes(f.toPath()) : null;
    }

    /**
     * Les fichiers FVV_PREMIER_CARACTERE_&lt;code&gt;.txt que cherche FVV : pour chaque plaque de fvv.txt, les 10
     * premiers caractères de Base64(SHA-1(sel + plaque)), rangés selon le code du premier caractère.
     */
    private static byte[] fvv() throws IOException {
        Map<String, StringBuilder> fichiers = new TreeMap<>();
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            for (String plaque : BackOffice.texte(new File(BackOffice.DONNEES, "fvv.txt")).split("\n")) {
                if (plaque.startsWith("#") || plaque.trim().isEmpty()) continue;
                String empreinte = Base64.getEncoder().encodeToString(sha1.digest(("5fDt6" + plaque.trim()).getBytes(StandardCharsets.UTF_8)));
                fichiers.computeIfAbsent("FVV_PREMIER_CARACTERE_" + (int) empreinte.charAt(0) + ".txt", k -> new StringBuilder())
                        .append(empreinte, 0, 10).append('\n');
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        List<String> contenus = new ArrayList<>();
        for (StringBuilder contenu : fichiers.values()) contenus.add(contenu.toString());
        return BackOffice.zip(fichiers.keySet().toArray(new String[0]), contenus.toArray(new String[0]));
    }

    private JSONObject logiciel(String apk) throws JSONException, IOException {
        return apk == null ? null : BackOffice.donnees("backoffice.json").getJSONObject("logiciels").optJSONObject(apk);
    }

    private JSONObject logiciel(String action, Map<String, String> parametres, JSONObject demande) throws JSONException, IOException {
        if ("checkUpdate".equals(action)) {
            BackOffice.note("checkUpdate " + parametres.get("apk") + " " + parametres.get("tsVersion"));
            JSONObject logiciel = logiciel(parametres.get("apk"));
            if (logiciel == null) return BackOffice.erreur(404, "Logiciel inconnu");
            int numVersion = Integer.parseInt(parametres.get("numVersion"));
            boolean aJour = Long.parseLong(parametres.get("tsVersion")) == logiciel.getLong("versionApk")
                    && numVersion >= logiciel.getInt("numVersion");
            return new JSONObject()
                    .put("versionOk", aJour)
                    .put("versionApk", logiciel.getLong("versionApk"))
                    .put("versionMinimum", logiciel.getInt("versionMinimum"))
                    .put("versionInstallee", numVersion);
        } else if ("uploadConfig".equals(action)) {
            BackOffice.note("uploadConfig");
            BackOffice.enregistre("rapports", String.format("config_%tQ.json", System.currentTimeMillis()),
                    demande.toString().getBytes(StandardCharsets.UTF_8));
            return BackOffice.ok();
        } else if ("uploadLogs".equals(action)) {
            JSONArray logs = demande.getJSONArray("logs");
            BackOffice.note("uploadLogs " + logs.length());
            for (int i = 0; i < logs.length(); i++) {
                JSONObject log = logs.getJSONObject(i);
                BackOffice.enregistre("logs", log.getString("nom"), log.getString("contenu").getBytes(StandardCharsets.UTF_8));
            }
            return BackOffice.ok();
        }
        return BackOffice.erreur(404, "Action inconnue : " + action);
    }
}
