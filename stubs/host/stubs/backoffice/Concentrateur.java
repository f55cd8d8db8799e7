// Stand-in for the concentrateur (CNT) at https://pve-dev.example and https://pve-prod.example (WsConcentrateur):
// /pve/initTerminal, ping, putMIF, putPhoto, getFile, finTransmition, over its clients and what it has received.
package stubs.backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chaque appel reçoit le JSON {termId, codeClient, connexionId, ...} de WsConcentrateur et répond 200 avec
 * {"codeRetour":0, ...} ou {"errors":[{"codeRetour":n,"message":...}]} :
 * 100 terminal ou code client inconnu (initTerminal, ping) et connexion inconnue, 150 "Le MIF existe déja.",
 * 404 fichier inconnu. Un en-tête Basic dont l'utilisateur n'est pas "_" + codeClient est refusé (401).
 */
class Concentrateur implements HttpHandler {

    /** Les connexions ouvertes par initTerminal : connexionId, code client. finTransmition les ferme. */
    private static final Map<String, String> connexions = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange echange) throws IOException {
        try {
            String action = echange.getRequestURI().getPath().substring("/pve/".length());
            JSONObject demande = BackOffice.corps(echange);
            String utilisateur = BackOffice.utilisateur(echange);
            if (!BackOffice.hote(echange).startsWith("pve-")) {
                BackOffice.repond(echange, 404, BackOffice.erreur(404, "Hôte inconnu"));
                return;
            }
            if (utilisateur == null || demande.has("codeClient") && !utilisateur.equals("_" + demande.getString("codeClient"))) {
                BackOffice.repond(echange, 401, BackOffice.erreur(100, "Authentification refusée"));
                return;
            }
            JSONObject clients = BackOffice.donnees("backoffice.json").getJSONObject("clients");
            String codeClient = demande.optString("codeClient");
            JSONObject reponse;
            switch (action) {
                case "initTerminal":
                    BackOffice.note("initTerminal " + codeClient);
                    reponse = initTerminal(clients.optJSONObject(codeClient), codeClient);
                    break;
                case "ping":
                    BackOffice.note("ping " + codeClient);
                    reponse = clients.has(codeClient) ? BackOffice.ok() : BackOffice.erreur(100, "Terminal non initialisé ou code client inconnu");
                    break;
                case "putMIF":
                    BackOffice.note("putMIF " + demande.optString("nomMif"));
                    reponse = putMif(demande);
                    break;
                case "putPhoto":
                    BackOffice.note("putPhoto " + demande.getJSONObject("photo").optString("nom"));
                    reponse = putPhoto(demande);
                    break;
                case "getFile":
                    BackOffice.note("getFile " + demande.optString("cle"));
                    reponse = getFile(demande);
                    break;
                case "finTransmition":
                    BackOffice.note("finTransmition");
                    reponse = connexions.remove(demande.optString("connexionId")) != null ? BackOffice.ok() : connexionInconnue();
                    break;
                default:
                    BackOffice.repond(echange, 404, BackOffice.erreur(404, "Action inconnue : " + action));
                    return;
            }
            BackOffice.repond(echange, 200, reponse);
        } catch (JSONException | RuntimeException e) {
            BackOffice.repond(echange, 400, BackOffice.erreur(400, e.toString()));
        }
    }

    private JSONObject initTerminal(JSONObject client, String codeClient) throws JSONException {
        if (client == null) return BackOffice.erreur(100, "Terminal non initialisé ou code client inconnu");
        String connexionId = UUID.randomUUID().toString();
        connexions.put(connexionId, codeClient);
        return BackOffice.ok()
                .put("connexionId", connexionId)
                .put("page", client.getString("page"))
                .put("numeroSerie", client.getString("numeroSerie"))
                .put("dateDerniereTransmitionMIF", derniereTransmission(codeClient));
    }

    /** La date du dernier MIF reçu de ce client, au format "dd/MM/yyyy HH:mm" que lit DateUtil ; "" s'il n'y en a pas. */
    private String derniereTransmission(String codeClient) throws JSONException {
        long derniere = 0;
        for (Map.Entry<String, File> e : BackOffice.fichiers("mifs").entrySet()) {
            if (e.getKey().endsWith(".json")) {
                try {
                    JSONObject detail = new JSONObject(BackOffice.texte(e.getValue()));
                    if (codeClient.equals(detail.optString("codeClient"))) derniere = Math.max(derniere, detail.getLong("recu"));
                } catch (IOException ex) {
                    // un fichier en cours d'écriture compte au prochain appel
                }
            }
        }
        return derniere == 0 ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(derniere));
    }

    /** Décode le P7M (Base64) et l'enregistre sous son nomMif avec son détail ; un nom déjà reçu est refusé. */
    private JSONObject putMif(JSONObject demande) throws JSONException, IOException {
        String codeClient = connexions.get(demande.optString("connexionId"));
        if (codeClient == null) return connexionInconnue();
        String nomMif = demande.getString("nomMif");
        if (BackOffice.fichiers("mifs").containsKey(nomMif)) return BackOffice.erreur(150, "Le MIF existe déja.");
        byte[] p7m = Base64.getDecoder().decode(demande.getString("mif"));
        JSONObject detail = new JSONObject()
                .put("codeClient", codeClient)
                .put("termId", demande.opt("termId"))
                .put("recu", System.currentTimeMillis())
                .put("pve", demande.getJSONObject("pve"));
        BackOffice.enregistre("mifs", nomMif + ".json", detail.toString().getBytes(StandardCharsets.UTF_8));
        BackOffice.enregistre("mifs", nomMif, p7m);
        return BackOffice.ok();
    }

    private JSONObject putPhoto(JSONObject demande) throws JSONException, IOException {
        if (!connexions.containsKey(demande.optString("connexionId"))) return connexionInconnue();
        JSONObject photo = demande.getJSONObject("photo");
        BackOffice.enregistre("photos/" + photo.getString("mif"), photo.getString("nom") + ".json", photo.toString().getBytes(StandardCharsets.UTF_8));
        return BackOffice.ok();
    }

    /**
     * {"fichiers":[{"nom":..., "fichierBin": Base64}]} : "refJustice" est le référentiel natinf (natinf.sql) en
     * octets Windows-1252, toute autre clé une des ressources que getRessource sert.
     */
    private JSONObject getFile(JSONObject demande) throws JSONException, IOException {
        if (!connexions.containsKey(demande.optString("connexionId"))) return connexionInconnue();
        String cle = demande.optString("cle");
        String nom = cle;
        byte[] octets;
        if ("refJustice".equals(cle)) {
            nom = "natinf.sql";
            octets = BackOffice.texte(new File(BackOffice.DONNEES, nom)).getBytes(Charset.forName("windows-1252"));
        } else {
            octets = Provisioning.ressource(cle);
        }
        if (octets == null) return BackOffice.erreur(404, "Fichier inconnu : " + cle);
        JSONObject fichier = new JSONObject().put("nom", nom).put("fichierBin", Base64.getEncoder().encodeToString(octets));
        return BackOffice.ok().put("fichiers", new JSONArray().put(fichier));
    }

    private JSONObject connexionInconnue() throws JSONException {
        return BackOffice.erreur(100, "Connexion inconnue");
    }
}
