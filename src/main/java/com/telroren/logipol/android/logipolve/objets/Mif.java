/*
 * Turns one recorded infraction into a signed and encrypted file set. The constructor copies every
 * input into static fields, so the whole class holds a single shared record and each new Mif
 * replaces the previous one. toFile calls toJson, which calls toXml. toXml builds the XML
 * document, validates it and sets mifName and strXmlMif as side effects. toFile then reads the
 * temporary photos, writes them and the JSON, and passes the XML bytes to
 * CryptoUtil.signAndEcrypt. If the XML comes back empty, it opens NouvelleSaisieActivity instead.
 * Registered MifListener objects are notified when writing or signing throws.
 */
package com.telroren.logipol.android.logipolve.objets;

import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.logipolve.BlockData;
import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.NouvelleSaisieActivity;
import com.telroren.logipol.android.logipolve.R;
import com.telroren.logipol.android.logipolve.SignatureAgentActivity;
import com.telroren.logipol.android.logipolve.carteUtil.Carte;
import com.telroren.logipol.android.logipolve.carteUtil.CryptoUtil;
import com.telroren.logipol.android.logipolve.traitement.LVeManager;
import com.telroren.logipol.android.logipolve.traitement.MifListener;
import com.telroren.logipol.android.logipolve.traitementXml.ValidateXml;
import com.telroren.logipol.android.logipolve.util.ConvertirPhoto;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.PlaqueUtil;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.util.FileUtil;
import com.fenlelia.scmapi.SCMException;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Mif {

    /**
     * Log tag shared by every Log.d call in this class, except the schema validation log inside
     * toXml.
     */
    private static final String TAG = "LOGIPOL_MIF";
    /**
     * Stored by the constructor. Its application context is cast to LVeManager to find the
     * activity currently on screen for intents and snackbars.
     */
    private static AppCompatActivity activity;
    /**
     * Set to the construction time, not the save time. It feeds the JSON "date", the XML
     * SaisieHorodate and the timestamp part of mifName.
     */
    private static Date dateSaisie;
    private static Date horodate;
    private static Agent agentVerbalisateur;
    private static Agent agentOperateur;
    private static Statistique statistique;
    private static Categorie categorie;
    private static Natinf infraction;
    private static Item responsabilitePenale;
    private static AdresseInf adresseInf;
    private static Arrete arrete;
    private static boolean saisieVehicule;
    private static Vehicule vehicule;
    private static Vitesse vitesse;
    private static boolean saisieVitesse;
    private static Alcool alcool;
    private static Agent referenceOPJ;
    private static Bruit bruit;
    private static Pollution pollution;
    private static PieceIdentite pieceIdentite;
    private static Contrevenant contrevenant;
    private static List<Parent> parents;
    private static TiersResponsable tiersResponsable;
    private static String complements;
    private static Geolocalisation geolocalisation;
    private static byte[] signatureAgent;
    private static byte[] signatureContrevenant;
    /**
     * XML text produced by toXml during toJson. An empty string means the XML could not be built
     * or was rejected, and toFile takes its error branch on that value.
     */
    private static String strXmlMif = "";

    /**
     * Static listener list shared by every caller. It is iterated in registration order by
     * notificationMifEnErreur.
     */
    private static ArrayList<MifListener> lListeners = new ArrayList<MifListener>();
    /**
     * Base name of every file of one record: the JSON file, the photo JSON files and the signature
     * attachment names. It stays empty until toXml runs, so anything that names or tags files must
     * run after toJson.
     */
    private static String mifName = "";

    /**
     * Error report set by the business-rule checks in toXml just before they return an empty
     * string. toFile forwards it as an intent extra.
     */
    private static RapportErreur rapportErreur = null;

    /**
     * Registration is idempotent. contains() uses equals, so adding the same listener twice leaves
     * one entry and it is notified once per error.
     */
    public static void ajoutListener(MifListener listener) {

        if (!lListeners.contains(listener)) {
            lListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public static void supprimeListener(MifListener listener) {

        lListeners.remove(listener);
    }

    /**
     * Hands the same report object to each registered listener in turn. The parameter shadows the
     * static rapportErreur field, which this method does not touch.
     */
    public static void notificationMifEnErreur(RapportErreur rapportErreur) {

        for (MifListener ml : lListeners) {

            ml.mifEnErreur(rapportErreur);
        }
    }

    /**
     * Every argument goes into a static field, so the new instance itself carries no state.
     * Building a second Mif before toFile has finished with the first one overwrites the data that
     * toFile will read.
     */
    public Mif(
            AppCompatActivity activity,
            Date horodate,
            Agent agentVerbalisateur,
            Agent agentOperateur,
            Statistique statistique,
            Categorie categorie,
            Natinf infraction,
            Item responsabilitePenale,
            AdresseInf adresseInf,
            Arrete arrete,
            boolean saisieVehicule,
            Vehicule vehicule,
            Vitesse vitesse,
            boolean saisieVitesse,
            Alcool alcool,
            Agent referenceOPJ,
            Bruit bruit,
            Pollution pollution,
            PieceIdentite pieceIdentite,
            Contrevenant contrevenant,
            List<Parent> parents,
            TiersResponsable tiersResponsable,
            String complements,
            Geolocalisation geolocalisation,
            byte[] signatureAgent,
            byte[] signatureContrevenant
    ) {

        Mif.activity = activity;
        // The capture time is taken here, so two records built within the same second produce the
        // same timestamp in mifName and differ only by the order counter.
        Mif.dateSaisie = new Date();
        Mif.horodate = horodate;
        Mif.agentVerbalisateur = agentVerbalisateur;
        Mif.agentOperateur = agentOperateur;
        Mif.statistique = statistique;
        Mif.categorie = categorie;
        Mif.infraction = infraction;
        Mif.responsabilitePenale = responsabilitePenale;
        Mif.adresseInf = adresseInf;
        Mif.arrete = arrete;
        Mif.saisieVehicule = saisieVehicule;
        Mif.vehicule = vehicule;
        Mif.vitesse = vitesse;
        Mif.saisieVitesse = saisieVitesse;
        Mif.alcool = alcool;
        Mif.referenceOPJ = referenceOPJ;
        Mif.bruit = bruit;
        Mif.pollution = pollution;
        Mif.pieceIdentite = pieceIdentite;
        Mif.contrevenant = contrevenant;
        Mif.parents = parents;
        Mif.tiersResponsable = tiersResponsable;
        Mif.complements = complements;
        Mif.geolocalisation = geolocalisation;
        Mif.signatureAgent = signatureAgent;
        Mif.signatureContrevenant = signatureContrevenant;
    }

    /**
     * Runs only when the card's private key is loaded; otherwise it returns silently without
     * writing or notifying anyone. It builds the JSON and XML first, then writes the photos, then
     * either writes the JSON and hands the XML to the signing step, or opens the entry screen with
     * an error report when the XML is empty.
     */
    public static void toFile() {
        try {
            if (Carte.privateKey != null) {
                JSONObject mifData = new JSONObject();
                // toJson must run before getListePhotos because it calls toXml, and toXml sets the
                // mifName used below to tag the photos and name their files.
                mifData.put("mifJson", toJson());

                // getListePhotos deletes each temporary png and code file after reading it, so the
                // photos are consumed here; a second call would return null. The photo files are
                // written before the XML check, so they are produced in both branches below.
                List<JSONObject> photos = Mif.getListePhotos();
                Log.d(TAG, "toFile: " + photos);

                if (photos != null) {
                    for (int i = 0; i < photos.size(); i++) {
                        Log.d(TAG, "toFile: " + photos.size() + " / " + i);

                        // The index is the position in the returned list, not the original slot.
                        // For example, if only slot 2 and the identity photo exist, they are saved
                        // as _00_photo_0 and _00_photo_1.
                        File photoFile = new File(Constants.DIR_PHOTOS + "/" + mifName + "_00_photo_" + i + ".json");
                        // A path that does not exist is never a file, so this condition amounts to
                        // "create when absent".
                        if (!photoFile.exists() && !photoFile.isFile()) {
                            photoFile.createNewFile();
                        }

                        FileUtil.serializeJSON(photoFile, photos.get(i));
                    }
                }


                Log.d(TAG, "toFile: " + mifData);


                // An empty string here comes from toXml, either from a failed business check, a
                // schema rejection or a caught parser or transformer exception.
                if (!strXmlMif.equals("")) {

                    //ecriture du JSON
                    File toWrite = new File(Constants.DIR_JSON + File.separator + mifName + "_00.json");
                    FileUtil.serializeJSON(toWrite, mifData);

                    //  cryptage de la mif
                    CryptoUtil.signAndEcrypt(
                            activity,
                            mifName,
                            strXmlMif.getBytes("ISO-8859-1"),
                            signatureAgent,
                            signatureContrevenant,
                            Carte.privateKey,
                            Carte.certificatSignature.getJCACertificate(),
                            Carte.certificatAuthentification.getJCACertificate(),
                            CryptoUtil.getCleCNT()
                    );

                } else {

                    // The intent is launched from the activity that LVeManager reports as current,
                    // not from the stored activity field.
                    AppCompatActivity localActivity = ((LVeManager) activity.getApplicationContext()).getCurrentActivity();
                    Intent intentNouvelleSaisie = new Intent(localActivity, NouvelleSaisieActivity.class);
                    intentNouvelleSaisie.putExtra("mifEnregistre", false);
                    // This is the report set by toXml's checks. When the empty XML came from
                    // schema validation or a caught exception, toXml does not set it on that path,
                    // so the extra carries whatever value the field already held, which is null at
                    // first.
                    intentNouvelleSaisie.putExtra("rapportErreur", rapportErreur);
                    localActivity.startActivity(intentNouvelleSaisie);
                }
            }
        } catch (JSONException | IOException | SCMException e) {

            e.printStackTrace();
            SignatureAgentActivity.progressSpinner.dismiss();
            Mif.notificationMifEnErreur(new RapportErreur(true, true, CryptoUtil.class.getName()));
            AppCompatActivity localActivity = ((LVeManager) activity.getApplicationContext()).getCurrentActivity();
            PveToolkit.afficheTopSnackbar(localActivity, "Une erreur s'est produite", Snackbar.LENGTH_SHORT, R.color.rouge);
        }
    }


    /**
     * Signs a record saved earlier, using the caller's name, XML and signatures instead of the
     * static fields. It writes no JSON or photo files, and on empty XML it opens the entry screen
     * without a rapportErreur extra.
     */
    public static void toFilePlusTard(
            AppCompatActivity activite,
            String nomMif,
            String xml,
            byte[] signAgent,
            byte[] signContr) {

        try {
            if (Carte.privateKey != null) {
                String jsonPath = Constants.DIR_JSON + File.separator + nomMif + "_00.json";

                File json = new File(jsonPath);
                // The deserialized JSON is only logged. A JSONException or IOException raised
                // while reading it goes to the catch block, so the signing step is then skipped.
                JSONObject jInfraction = FileUtil.deserializeJSON(json);
                Log.d(TAG, "toFile: " + jInfraction);


                // The caller's XML is tested for emptiness the same way toFile tests strXmlMif.
                if (!xml.equals("")) {

                    //  cryptage de la mif
                    CryptoUtil.signAndEcrypt(
                            activite,
                            nomMif,
                            xml.getBytes("ISO-8859-1"),
                            signAgent,
                            signContr,
                            Carte.privateKey,
                            Carte.certificatSignature.getJCACertificate(),
                            Carte.certificatAuthentification.getJCACertificate(),
                            CryptoUtil.getCleCNT()
                    );

                } else {

                    AppCompatActivity localActivity = ((LVeManager) activite.getApplicationContext()).getCurrentActivity();
                    Intent intentNouvelleSaisie = new Intent(localActivity, NouvelleSaisieActivity.class);
                    intentNouvelleSaisie.putExtra("mifEnregistre", false);
                    localActivity.startActivity(intentNouvelleSaisie);
                }
            }
        } catch (JSONException | IOException | SCMException e) {

            // The error handling is the same as in toFile, but the activity lookup goes through
            // the activite parameter.
            e.printStackTrace();
            SignatureAgentActivity.progressSpinner.dismiss();
            Mif.notificationMifEnErreur(new RapportErreur(true, true, CryptoUtil.class.getName()));
            AppCompatActivity localActivity = ((LVeManager) activite.getApplicationContext()).getCurrentActivity();
            PveToolkit.afficheTopSnackbar(localActivity, "Une erreur s'est produite", Snackbar.LENGTH_SHORT, R.color.rouge);
        }

    }

    /**
     * A variant of toFile with no UI. The photos are embedded in the JSON under "photos" instead
     * of separate files, and the result of signAndEcryptForTest is returned. It returns false when
     * there is no private key, when the XML is empty or when an exception was caught.
     */
    public static boolean toFileForTest() {
        boolean result = false;

        try {
            if (Carte.privateKey != null) {
                JSONObject mifData = new JSONObject();
                mifData.put("mifJson", toJson());
                // getPhotos runs after toJson, so mifName is already set. When no photo exists it
                // returns null, and org.json's put with a null value leaves no "photos" key.
                mifData.put("photos", getPhotos());


                if (!strXmlMif.equals("")) {


                    //ecriture du JSON
                    File toWrite = new File(Constants.DIR_JSON + File.separator + mifName + "_00.json");
                    FileUtil.serializeJSON(toWrite, mifData);


                    // Unlike toFile, the test signing call takes no activity. The JSON file is
                    // still written before this call, so it exists even when signing returns
                    // false.
                    result = CryptoUtil.signAndEcryptForTest(
                            mifName,
                            strXmlMif.getBytes("ISO-8859-1"),
                            signatureAgent,
                            signatureContrevenant,
                            Carte.privateKey,
                            Carte.certificatSignature.getJCACertificate(),
                            Carte.certificatAuthentification.getJCACertificate(),
                            CryptoUtil.getCleCNT()
                    );
                }
            }
        } catch (JSONException | IOException | SCMException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the summary JSON stored next to the encrypted XML. Part way through, it calls toXml,
     * which sets mifName and strXmlMif. A JSONException stops filling and the partly built object
     * is still returned. The nested objects are attached before being filled, and later puts on
     * them still appear because org.json keeps the reference.
     */
    private static JSONObject toJson() {

        JSONObject jInfraction = new JSONObject();
        try {

            // Both timestamps use Constants.DATE_TIME_FORMAT, while the XML formats the same dates
            // with DateUtil.toStringDateMif.
            jInfraction.put("date", Constants.DATE_TIME_FORMAT.format(dateSaisie));
            jInfraction.put("horodate", Constants.DATE_TIME_FORMAT.format(horodate));
            jInfraction.put("natinf", infraction.getCodeNatinf());
            JSONObject jAgent = new JSONObject();
            jInfraction.put("agent", jAgent);
            jAgent.put("matricule", agentVerbalisateur.getMatricule());
            // The unit is always sent as an empty string.
            jAgent.put("unite", "");
            jAgent.put("qualification", agentVerbalisateur.getQualification());
            jAgent.put("service", Constants.SERVICE);

            JSONObject jTerminal = new JSONObject();
            jInfraction.put("terminal", jTerminal);
            jTerminal.put("numSerie", Constants.ID_TERM_CNT);
            jTerminal.put("marque", "Samsung");
            jTerminal.put("modele", Constants.TERMINAL_MODEL);

            // checkValeur with false turns null into "" and replaces œ without changing case.
            jInfraction.put("commentaire", checkValeur(complements, false));
            // The JSON "type" is element 0 of getLibelleMif for the category. Unlike
            // TypeInfraction in the XML, it does not fall back to AUT or switch to BRU or POL.
            jInfraction.put("type", Categorie.getLibelleMif(categorie.getCode())[0]);

            JSONObject jVehicule = new JSONObject();
            jInfraction.put("vehicule", jVehicule);
            // The vehicle details are written only when a vehicle exists and was entered.
            // Otherwise the object holds just type "Pieton". The plate is normalized with
            // PlaqueUtil for its country here, while the XML writes the plate as entered,
            // upper-cased.
            if (vehicule != null && saisieVehicule) {
                jVehicule.put("immobilisation", vehicule.isImmobilisation());
                jVehicule.put("pays", checkValeur(vehicule.getPays().getId(), false));
                jVehicule.put("immatriculation", checkValeur(PlaqueUtil.normalisePlaque(vehicule.getImmatriculation(), vehicule.getPays().getId()), false));
                jVehicule.put("type", checkValeur(vehicule.getType().getId(), false));
                jVehicule.put("enlevement", vehicule.isEnlevement());
                jVehicule.put("marque", checkValeur(vehicule.getMarque(), false));
                jVehicule.put("modele", checkValeur(vehicule.getModele(), false));
            } else {
                jVehicule.put("type", "Pieton");
            }

            jInfraction.put("qualification", infraction.getLibelleNatinf());

            // The case code is the offence class followed by B when the offence is eligible for
            // the reduced fine, "P" for the pedestrian case, or the class alone. For example,
            // class 4 eligible for the reduced fine gives "4B". The XML CasInfraction uses the
            // same rule.
            if (infraction.isEligibleAmendeMinore()) {
                jInfraction.put("cas", infraction.getClasseInfraction() + "B");
            } else {
                if (infraction.isCasPieton()) {
                    jInfraction.put("cas", "P");
                } else {
                    jInfraction.put("cas", infraction.getClasseInfraction());
                }
            }

            JSONObject jAdresse = new JSONObject();
            jInfraction.put("lieu", jAdresse);

            // Only postal and PK/PR addresses fill "lieu". A GPS-only address leaves it as an
            // empty object and relies on "geolocalisation" below.
            if (adresseInf.isPostal()) {

                // le numero est facultatif
                if (!adresseInf.getnVoie().equals("")) {

                    jAdresse.put("numero", checkValeur(String.valueOf(adresseInf.getnVoie()), false));
                }

                jAdresse.put("id", checkValeur(adresseInf.getVoie().getId(), false));
                jAdresse.put("inseeCode", checkValeur(String.valueOf(adresseInf.getCommune().getCodeInsee()), false));
                jAdresse.put("nom", checkValeur(adresseInf.getVoie().getLibelle(), false));

                if (!adresseInf.getBisTer().equals("")) {
                    jAdresse.put("bisTer", checkValeur(adresseInf.getBisTer(), false));
                }

                if (adresseInf.getComplement() != null) {
                    jAdresse.put("complement", checkValeur(adresseInf.getComplement().toString(), false));
                }
            } else if (adresseInf.isPkPr()) {
                jAdresse.put("id", checkValeur(adresseInf.getVoie().getId(), false));
                jAdresse.put("inseeCode", checkValeur(String.valueOf(adresseInf.getCommune().getCodeInsee()), false));
                jAdresse.put("nom", checkValeur(adresseInf.getVoie().getLibelle(), false));
                jAdresse.put("pkPr", checkValeur(adresseInf.getPkPr(), false));
                jAdresse.put("circVers", checkValeur(adresseInf.getCircVers(), false));
            }

            // The block is added only when both coordinate strings are non-null and non-empty.
            // Each is parsed as a double and formatted to five decimals. For example, "48.8566134"
            // becomes "48.85661" and "-1.5" becomes "-1.50000". A non-numeric string throws
            // NumberFormatException, which the JSONException catch does not handle.
            if (geolocalisation.getLatitudeGps() != null &&
                    geolocalisation.getLongitudeGps() != null &&
                    !geolocalisation.getLatitudeGps().equals("") &&
                    !geolocalisation.getLongitudeGps().equals("")) {
                JSONObject jGeolocalisation = new JSONObject();
                jInfraction.put("geolocalisation", jGeolocalisation);

                // US symbols with an explicit '.' keep the decimal point independent of the device
                // locale, so a French locale does not produce a comma.
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                otherSymbols.setDecimalSeparator('.');
                DecimalFormat df = new DecimalFormat("#0.00000", otherSymbols);


                jGeolocalisation.put("latitude", df.format(Double.parseDouble(geolocalisation.getLatitudeGps())));
                jGeolocalisation.put("longitude", df.format(Double.parseDouble(geolocalisation.getLongitudeGps())));
            }

            // The by-law block is present only when a by-law was chosen. dateDebut must be
            // non-null for the format call.
            if (arrete != null) {
                JSONObject jArrete = new JSONObject();
                jInfraction.put("arrete", jArrete);
                jArrete.put("libelle", arrete.getLibelle());
                jArrete.put("id", arrete.getId());
                jArrete.put("ref", arrete.getRef());
                jArrete.put("dateDebut", Constants.DATE_TIME_FORMAT.format(arrete.getDateDebut()));
                jArrete.put("type", arrete.getType());
            }

            jInfraction.put("categorie", categorie.getLibelle());

            // getNbPhotos only checks the temporary files without deleting them. It runs here,
            // before toFile's getListePhotos consumes those files, so the count reflects the
            // photos present at save time.
            jInfraction.put("nbPhotos", Mif.getNbPhotos());

            Log.d(TAG, "toJson: " + jInfraction.optInt("nbPhotos"));

            // A fresh random UUID is drawn on every call, so calling toJson twice gives the same
            // record two different ids.
            jInfraction.put("idMif", Mif.getUid());

            // This is where mifName and the XML are produced. On any failure toXml returns "",
            // which toFile then detects through strXmlMif.
            Mif.strXmlMif = Mif.toXml();

            // The name read here is the one toXml has just built.
            JSONObject jMif = new JSONObject();
            jMif.put("nom", mifName);
            jMif.put("contenu", strXmlMif);

            jInfraction.put("mif", jMif);

            // saisine is always false in this JSON.
            jInfraction.put("saisine", false);

            jInfraction.put( "statistiques", Mif.getStatistiques() );


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jInfraction;
    }


    /**
     * Builds the XML record as a DOM tree in a fixed order: Infos, Equipement, Infraction (agents,
     * type, case, texts, vehicle flags, by-law, location, vehicle, category-specific measures),
     * then the intercepted person with parents, address and employer. It serializes the tree,
     * validates it when the schema file exists and replaces œ. It returns "" after setting
     * rapportErreur when a required identity or country is missing, and returns "" without a
     * report on schema rejection or a caught exception.
     */
    private static String toXml() {

        String str = "";

        // SimpleDateFormat uses the default locale and time zone. The pattern gives eight date
        // digits, a dot and six time digits.
        String dateToDisplay = new SimpleDateFormat("yyyyMMdd.HHmmss").format(Mif.dateSaisie);
        // mifName is assembled before the try block, so it is set even when the XML later fails.
        // It is "PDA_", the page id, the agent's matricule, the timestamp and the five-digit order
        // from getOrdre, joined by underscores; order 7 gives a name ending "_00007".
        Mif.mifName = "PDA_" + Constants.ID_PAGE_CNT + "_" + agentVerbalisateur.getMatricule() + "_" +
                dateToDisplay + "_" + Mif.getOrdre();

        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.newDocument();

            Element rootElement = doc.createElement("MIFVAOInfoInitiale");
            doc.appendChild(rootElement);

            Element infos = doc.createElement("Infos");
            rootElement.appendChild(infos);

            Element version = doc.createElement("Version");
            version.appendChild(doc.createTextNode(Constants.XSD_MIF));
            infos.appendChild(version);

            Element horodat = doc.createElement("Horodate");
            horodat.appendChild(doc.createTextNode(DateUtil.toStringDateMif(Mif.horodate)));
            infos.appendChild(horodat);

            Element saisieHorodate = doc.createElement("SaisieHorodate");
            saisieHorodate.appendChild(doc.createTextNode(DateUtil.toStringDateMif(Mif.dateSaisie)));
            infos.appendChild(saisieHorodate);

            // The agent signature is always listed; the offender's signature is listed only when
            // there is an offender. Each entry names a file derived from mifName and carries the
            // 64-character hex SHA-256 of the signature bytes, so the bytes signed later must be
            // exactly these.
            Element pJointes = doc.createElement("PiecesJointes");
            infos.appendChild(pJointes);
            Element signAgent = doc.createElement("PieceJointePresente");
            signAgent.setAttribute("Nature", "SIGNATURE");
            signAgent.setAttribute("FileName", mifName + "_SIGNAGENT.PNG");
            signAgent.setAttribute("SHA256", calculSha256(signatureAgent));
            pJointes.appendChild(signAgent);
            if (contrevenant != null) {
                Element signContr = doc.createElement("PieceJointePresente");
                signContr.setAttribute("Nature", "SIGNATURE");
                signContr.setAttribute("FileName", mifName + "_SIGNCONTR.PNG");
                signContr.setAttribute("SHA256", calculSha256(signatureContrevenant));
                pJointes.appendChild(signContr);
            }
            // Resume is written as an empty element.
            Element resume = doc.createElement("Resume");
            infos.appendChild(resume);


            // The equipment block is built only from constants and literals, so it is the same for
            // every record made on one terminal.
            Element equipement = doc.createElement("Equipement");
            rootElement.appendChild(equipement);
            Element typeEquipement = doc.createElement("TypeEquipement");
            typeEquipement.appendChild(doc.createTextNode("PDA"));
            equipement.appendChild(typeEquipement);
            Element numSerie = doc.createElement("NumeroSerie");
            numSerie.appendChild(doc.createTextNode(Constants.ID_TERM_CNT));
            equipement.appendChild(numSerie);
            Element idEquip = doc.createElement("IdentifiantEquipement");
            idEquip.appendChild(doc.createTextNode(Constants.ID_PAGE_CNT));
            equipement.appendChild(idEquip);
            Element marquePda = doc.createElement("Marque");
            marquePda.appendChild(doc.createTextNode("Samsung"));
            equipement.appendChild(marquePda);
            Element modelePda = doc.createElement("Modele");
            modelePda.appendChild(doc.createTextNode(Constants.TERMINAL_MODEL_ANTAI));
            equipement.appendChild(modelePda);
            Element editeur = doc.createElement("EditeurLogiciel");
            editeur.appendChild(doc.createTextNode("EXEMPLESOFT"));
            equipement.appendChild(editeur);
            Element solution = doc.createElement("SolutionLogiciel");
            solution.appendChild(doc.createTextNode("LVe"));
            equipement.appendChild(solution);
            Element versionLve = doc.createElement("VersionLogiciel");
            versionLve.appendChild(doc.createTextNode(Constants.VERSION_LVE_ANTAI));
            equipement.appendChild(versionLve);

            Element infractionElt = doc.createElement("Infraction");
            rootElement.appendChild(infractionElt);

            Element agentVerb = doc.createElement("AgentVerbalisateur");
            infractionElt.appendChild(agentVerb);
            Element identif = doc.createElement("Identifiant");
            // The matricule is written as is, while the name, first name and function go through
            // checkValeur with upper-casing.
            identif.appendChild(doc.createTextNode(agentVerbalisateur.getMatricule()));
            agentVerb.appendChild(identif);
            Element nom = doc.createElement("Nom");
            nom.appendChild(doc.createTextNode(checkValeur(agentVerbalisateur.getNom(), true)));
            agentVerb.appendChild(nom);
            Element prenom = doc.createElement("Prenom");
            prenom.appendChild(doc.createTextNode(checkValeur(agentVerbalisateur.getPrenom(), true)));
            agentVerb.appendChild(prenom);
            Element service = doc.createElement("Service");
            service.appendChild(doc.createTextNode(Constants.SERVICE));
            agentVerb.appendChild(service);
            Element corpsAgent = doc.createElement("CorpsAppartenance");
            corpsAgent.appendChild(doc.createTextNode("PM"));
            agentVerb.appendChild(corpsAgent);
            Element fonction = doc.createElement("Fonction");
            fonction.appendChild(doc.createTextNode(checkValeur(agentVerbalisateur.getQualification(), true)));
            agentVerb.appendChild(fonction);


            // The operator agent is optional. Its CorpsAppartenance falls back to "PM" when none
            // is set, the value always used for the ticketing agent.
            if (agentOperateur != null) {
                Element agentOpera = doc.createElement("AgentOperateur");
                infractionElt.appendChild(agentOpera);
                Element identifOpera = doc.createElement("Identifiant");
                identifOpera.appendChild(doc.createTextNode(agentOperateur.getMatricule()));
                agentOpera.appendChild(identifOpera);
                Element nomOpera = doc.createElement("Nom");
                nomOpera.appendChild(doc.createTextNode(checkValeur(agentOperateur.getNom(), true)));
                agentOpera.appendChild(nomOpera);
                Element prenomOpera = doc.createElement("Prenom");
                prenomOpera.appendChild(doc.createTextNode(checkValeur(agentOperateur.getPrenom(), true)));
                agentOpera.appendChild(prenomOpera);
                Element serviceOpera = doc.createElement("Service");
                serviceOpera.appendChild(doc.createTextNode(Constants.SERVICE));
                agentOpera.appendChild(serviceOpera);
                Element corpsOpera = doc.createElement("CorpsAppartenance");
                if (agentOperateur.getCorpsAppartenance() != null) {
                    corpsOpera.appendChild(doc.createTextNode(checkValeur(agentOperateur.getCorpsAppartenance().getId(), true)));
                } else {
                    corpsOpera.appendChild(doc.createTextNode("PM"));
                }
                agentOpera.appendChild(corpsOpera);
                Element fonctionOpera = doc.createElement("Fonction");
                fonctionOpera.appendChild(doc.createTextNode(checkValeur(agentOperateur.getQualification(), true)));
                agentOpera.appendChild(fonctionOpera);
            }

            // The sequence number is always "0".
            Element numSequence = doc.createElement("NumeroSequence");
            numSequence.appendChild(doc.createTextNode("0"));
            infractionElt.appendChild(numSequence);


            // TypeInfraction falls back to AUT when the category's measurement data is missing: a
            // Vitesse offence with no speed object and no speed entry, a Bruit offence where a
            // measuring device is not mandatory, or an Alcoolémie offence without an alcohol
            // object. Otherwise element 0 of getLibelleMif is used. Natinf 6126 with noise data
            // then forces BRU, and 9920 with pollution data forces POL. balisCat below repeats the
            // same tests, so the two must change together.
            Element typeInfrac = doc.createElement("TypeInfraction");
            String res;

            if (((infraction.getCategorie().equals("Vitesse") && vitesse == null && !saisieVitesse) ||
                    (infraction.getCategorie().equals("Bruit") && !infraction.isAppareilControleObligatoire()) ||
                    (infraction.getCategorie().equals("Alcoolémie") && alcool == null))) {

                res = "AUT";
            } else {
                res = Categorie.getLibelleMif(categorie.getCode())[0];
            }

            if (infraction.getCodeNatinf() == 6126 && bruit != null) {
                res = "BRU";
            }

            if (infraction.getCodeNatinf() == 9920 && pollution != null) {
                res = "POL";
            }

            typeInfrac.appendChild(doc.createTextNode(checkValeur(res, true)));
            infractionElt.appendChild(typeInfrac);


            // The case code follows the same rule as "cas" in toJson; String.valueOf turns the
            // class into text.
            Element casInfrac = doc.createElement("CasInfraction");
            if (infraction.isEligibleAmendeMinore()) {
                casInfrac.appendChild(doc.createTextNode(infraction.getClasseInfraction() + "B"));
            } else {
                if (infraction.isCasPieton()) {
                    casInfrac.appendChild(doc.createTextNode("P"));
                } else {
                    casInfrac.appendChild(doc.createTextNode(String.valueOf(infraction.getClasseInfraction())));
                }
            }
            infractionElt.appendChild(casInfrac);


            Element codeNatInf = doc.createElement("CodeNatInf");
            codeNatInf.appendChild(doc.createTextNode(checkValeur(String.valueOf(infraction.getCodeNatinf()), true)));
            infractionElt.appendChild(codeNatInf);


            Element qualif = doc.createElement("Qualification");
            qualif.appendChild(doc.createTextNode(checkValeur(String.valueOf(infraction.getLibelleNatinf()), true)));
            infractionElt.appendChild(qualif);


            // The criminal-responsibility item must be non-null, since its id is read directly.
            Element respoPen = doc.createElement("ResponsabilitePenaleRecherchee");
            respoPen.appendChild(doc.createTextNode(checkValeur(responsabilitePenale.getId(), true)));
            infractionElt.appendChild(respoPen);


            // The two legal-text fields are not passed through checkValeur, so they are neither
            // upper-cased nor turned from null into "" here.
            Element prevuPar = doc.createElement("TexteArretePrevuPar");
            prevuPar.appendChild(doc.createTextNode(infraction.getTextePrevuPar()));
            infractionElt.appendChild(prevuPar);


            Element reprime = doc.createElement("TexteArreteReprimePar");
            reprime.appendChild(doc.createTextNode(infraction.getTexteReprimePar()));
            infractionElt.appendChild(reprime);


            // The element is omitted when the complements are null or blank after trimming, but
            // the written value is not trimmed.
            if (complements != null && !complements.trim().equals("")) {
                Element complement = doc.createElement("RenseignementCompl");
                complement.appendChild(doc.createTextNode(checkValeur(complements, false)));
                infractionElt.appendChild(complement);
            }

            // Each flag is written only when the offence is eligible for it. The provisional
            // driving authorization is written only when it was not granted, so its text is always
            // "false". The other three are written only when set, so their text is always "true".
            if (vehicule != null && saisieVehicule) {

                if (infraction.isEligibleAutorisationProvisoireCirculer() && !vehicule.isAutoriseCirc()) {
                    Element elem = doc.createElement("AutorisationCirculationProvisoire");
                    elem.appendChild(doc.createTextNode(String.valueOf(vehicule.isAutoriseCirc())));
                    infractionElt.appendChild(elem);

                }

                if (infraction.isEligibleRetentionPermisConduire() && vehicule.isRetentionPermis()) {
                    Element retentionPermis = doc.createElement("RetentionPermisDeConduire");
                    retentionPermis.appendChild(doc.createTextNode(String.valueOf(vehicule.isRetentionPermis())));
                    infractionElt.appendChild(retentionPermis);
                }

                if (infraction.isEligibleImmobilisationVehicule() && vehicule.isImmobilisation()) {
                    Element immobilisation = doc.createElement("FicheImmobilisationEtablie");
                    immobilisation.appendChild(doc.createTextNode(String.valueOf(vehicule.isImmobilisation())));
                    infractionElt.appendChild(immobilisation);
                }

                if (infraction.isEligibleEnlevementDemande() && vehicule.isEnlevement()) {
                    Element enlevement = doc.createElement("EnlevementDemande");
                    enlevement.appendChild(doc.createTextNode(String.valueOf(vehicule.isEnlevement())));
                    infractionElt.appendChild(enlevement);
                }

            }


            // When there is no offender this explicit true marker is written. The check near the
            // end of the method then requires a plate instead.
            if (contrevenant == null) {
                Element contrevAbsent = doc.createElement("ContrevenantAbsent");
                contrevAbsent.appendChild(doc.createTextNode("true"));
                infractionElt.appendChild(contrevAbsent);
            }


            // Type and reference are upper-cased, and the start date uses DATE_FORMAT_MIF.
            // getType() must be non-null because its id is read.
            if (arrete != null) {

                Element arreteLocal = doc.createElement("ArreteLocal");
                infractionElt.appendChild(arreteLocal);

                Element type = doc.createElement("Type");
                type.appendChild(doc.createTextNode(checkValeur(String.valueOf(arrete.getType().getId()), true)));
                arreteLocal.appendChild(type);

                Element ref = doc.createElement("Reference");
                ref.appendChild(doc.createTextNode(checkValeur(String.valueOf(arrete.getRef()), true)));
                arreteLocal.appendChild(ref);

                Element dat = doc.createElement("Date");
                dat.appendChild(doc.createTextNode(checkValeur(Constants.DATE_FORMAT_MIF.format(arrete.getDateDebut()), false)));
                arreteLocal.appendChild(dat);
            }

            // Emplacement takes one of three shapes: postal address, kilometre marker with
            // address, or GPS commune with coordinates. When none applies, only the optional
            // Complement can fill it.
            Element emplacement = doc.createElement("Emplacement");
            infractionElt.appendChild(emplacement);


            if (adresseInf.isPostal()) {

                Element adresse = doc.createElement("Adresse");
                emplacement.appendChild(adresse);

                // le numero est facultatif
                if (!checkValeur(adresseInf.getnVoie().trim(), false).equals("")) {

                    Element numero = doc.createElement("Numero");
                    numero.appendChild(doc.createTextNode(checkValeur(adresseInf.getnVoie().trim(), false)));
                    adresse.appendChild(numero);

                }

                if (!adresseInf.getBisTer().equals("")) {
                    Element bisTer = doc.createElement("BisTer");
                    bisTer.appendChild(doc.createTextNode(checkValeur(adresseInf.getBisTer(), false)));
                    adresse.appendChild(bisTer);
                }

                // The street label is split at its first space into a nature word and the rest.
                // For example, "RUE DES LILAS" gives nature "RUE" and label "DES LILAS". A label
                // with no space is kept whole, with an empty nature.
                String libelleVoie = "";
                String natureVoie = "";
                int indexEspace = adresseInf.getVoie().getLibelle().indexOf(" ");
                if (indexEspace != -1) {
                    natureVoie = adresseInf.getVoie().getLibelle().substring(0, indexEspace);
                    libelleVoie = adresseInf.getVoie().getLibelle().substring(indexEspace).trim();
                } else {
                    libelleVoie = adresseInf.getVoie().getLibelle();
                }

                // NatureVoie is written only when Constants.EN_DEV is true and the nature is not
                // "chasse". With EN_DEV false, no NatureVoie is written and "RUE DES LILAS"
                // becomes LibelleVoie "DES LILAS". With EN_DEV true and nature "chasse" in any
                // case, the word is joined back in front of the label.
                if (!natureVoie.equals("") && Constants.EN_DEV && !natureVoie.trim().equalsIgnoreCase("chasse")) {
                    Element nature = doc.createElement("NatureVoie");
                    nature.appendChild(doc.createTextNode(checkValeur(natureVoie, false)));
                    adresse.appendChild(nature);
                } else {
                    if (Constants.EN_DEV && natureVoie.trim().equalsIgnoreCase("chasse")) {
                        libelleVoie = natureVoie + " " + libelleVoie;
                    }
                }

                Element libelle = doc.createElement("LibelleVoie");
                libelle.appendChild(doc.createTextNode(checkValeur(libelleVoie, false)));
                adresse.appendChild(libelle);

                Element commune = doc.createElement("Commune");
                commune.appendChild(doc.createTextNode(checkValeur(adresseInf.getCommune().getLibelle(), false)));
                adresse.appendChild(commune);

                // The department is derived from the postal code by PveToolkit.extraitDepartement.
                // The country is always "FRA" for the location.
                Element departement = doc.createElement("Departement");
                departement.appendChild(doc.createTextNode(PveToolkit.extraitDepartement(adresseInf.getCommune().getCodePostal())));
                adresse.appendChild(departement);

                Element code = doc.createElement("CodeInsee");
                code.appendChild(doc.createTextNode(String.valueOf(adresseInf.getCommune().getCodeInsee())));
                adresse.appendChild(code);

                Element pays = doc.createElement("Pays");
                pays.appendChild(doc.createTextNode("FRA"));
                adresse.appendChild(pays);

            } else {
                // For a kilometre marker, RepereKilometrique and SensCirculation sit directly
                // under Emplacement, ahead of Adresse. Here the label must contain a space, since
                // indexOf returning -1 would make substring(0, -1) throw. NatureVoie is always
                // written, whatever EN_DEV is.
                if (adresseInf.isPkPr()) {

                    Element repkm = doc.createElement("RepereKilometrique");
                    repkm.appendChild(doc.createTextNode(checkValeur(adresseInf.getPkPr(), false)));
                    emplacement.appendChild(repkm);

                    Element sensCirculation = doc.createElement("SensCirculation");
                    sensCirculation .appendChild(doc.createTextNode(checkValeur(adresseInf.getCircVers(), false)));
                    emplacement.appendChild(sensCirculation);

                    Element adresse = doc.createElement("Adresse");
                    emplacement.appendChild(adresse);

                    int indexEspace = adresseInf.getVoie().getLibelle().indexOf(" ");
                    String natureVoie = adresseInf.getVoie().getLibelle().substring(0, indexEspace);
                    String libelleVoie = adresseInf.getVoie().getLibelle().substring(indexEspace).trim();

                    Element nature = doc.createElement("NatureVoie");
                    nature.appendChild(doc.createTextNode(checkValeur(natureVoie, false)));
                    adresse.appendChild(nature);

                    Element libelle = doc.createElement("LibelleVoie");
                    libelle.appendChild(doc.createTextNode(checkValeur(libelleVoie, false)));
                    adresse.appendChild(libelle);

                    Element commune = doc.createElement("Commune");
                    commune.appendChild(doc.createTextNode(checkValeur(adresseInf.getCommune().getLibelle(), false)));
                    adresse.appendChild(commune);

                    Element departement = doc.createElement("Departement");
                    departement.appendChild(doc.createTextNode(PveToolkit.extraitDepartement(adresseInf.getCommune().getCodePostal())));
                    adresse.appendChild(departement);

                    Element code = doc.createElement("CodeInsee");
                    code.appendChild(doc.createTextNode(String.valueOf(adresseInf.getCommune().getCodeInsee())));
                    adresse.appendChild(code);

                    Element pays = doc.createElement("Pays");
                    pays.appendChild(doc.createTextNode("FRA"));
                    adresse.appendChild(pays);

                } else {
                    // The GPS shape needs both a GPS-type address and non-empty coordinates. Its
                    // Adresse has no street, only commune, department, INSEE code and country. The
                    // coordinates use the same five-decimal, dot-separated format as toJson.
                    if (adresseInf.isGPS() &&
                            geolocalisation.getLatitudeGps() != null &&
                            geolocalisation.getLongitudeGps() != null &&
                            !geolocalisation.getLatitudeGps().equals("") &&
                            !geolocalisation.getLongitudeGps().equals("")) {

                        Element adresse = doc.createElement("Adresse");
                        emplacement.appendChild(adresse);

                        Element commune = doc.createElement("Commune");
                        commune.appendChild(doc.createTextNode(checkValeur(adresseInf.getCommune().getLibelle(), false)));
                        adresse.appendChild(commune);

                        Element departement = doc.createElement("Departement");
                        departement.appendChild(doc.createTextNode(PveToolkit.extraitDepartement(adresseInf.getCommune().getCodePostal())));
                        adresse.appendChild(departement);

                        Element code = doc.createElement("CodeInsee");
                        code.appendChild(doc.createTextNode(String.valueOf(adresseInf.getCommune().getCodeInsee())));
                        adresse.appendChild(code);

                        Element pays = doc.createElement("Pays");
                        pays.appendChild(doc.createTextNode("FRA"));
                        adresse.appendChild(pays);

                        Element coordonnees = doc.createElement("Coordonnees");
                        emplacement.appendChild(coordonnees);

                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
                        otherSymbols.setDecimalSeparator('.');
                        DecimalFormat df = new DecimalFormat("#0.00000", otherSymbols);

                        Element latitude = doc.createElement("GPSLatitude");
                        latitude.appendChild(doc.createTextNode(df.format(Double.parseDouble(geolocalisation.getLatitudeGps()))));
                        coordonnees.appendChild(latitude);

                        Element longitude = doc.createElement("GPSLongitude");
                        longitude.appendChild(doc.createTextNode(df.format(Double.parseDouble(geolocalisation.getLongitudeGps()))));
                        coordonnees.appendChild(longitude);

                    }
                }
            }


            // The values of the location complement are written raw, neither upper-cased nor
            // null-checked by checkValeur. œ in them is still replaced by the whole-document
            // replaceAll at the end of the method.
            if (adresseInf.getComplement() != null) {

                Element complement = doc.createElement("Complement");
                emplacement.appendChild(complement);

                if (adresseInf.getComplement().getDesignation() != null && !adresseInf.getComplement().getDesignation().equals("")) {
                    Element designation = doc.createElement("Designation");
                    designation.appendChild(doc.createTextNode(adresseInf.getComplement().getDesignation()));
                    complement.appendChild(designation);
                }

                if (adresseInf.getComplement().getNatureVoie() != null && !adresseInf.getComplement().getNatureVoie().equals("")) {
                    Element nature = doc.createElement("NatureVoie");
                    nature.appendChild(doc.createTextNode(adresseInf.getComplement().getNatureVoie()));
                    complement.appendChild(nature);
                }

                if (adresseInf.getComplement().getLibelleVoie() != null && !adresseInf.getComplement().getLibelleVoie().equals("")) {
                    Element libelle = doc.createElement("LibelleVoie");
                    libelle.appendChild(doc.createTextNode(adresseInf.getComplement().getLibelleVoie()));
                    complement.appendChild(libelle);
                }
            }


            // With a vehicle, Genre is the upper-cased type id. Marque, Modele and Immatriculation
            // are skipped when blank, and the country is skipped when its id is "IGNORE". Without
            // a vehicle, only Genre "PIETON" is written. getMarque, getModele and
            // getImmatriculation must be non-null because trim is called on them.
            Element vehic = doc.createElement("Vehicule");
            infractionElt.appendChild(vehic);

            if (vehicule != null && saisieVehicule) {

                Element genre = doc.createElement("Genre");
                genre.appendChild(doc.createTextNode(checkValeur(vehicule.getType().getId(), true)));
                vehic.appendChild(genre);

                if (!vehicule.getMarque().trim().equals("")) {
                    Element marque = doc.createElement("Marque");
                    marque.appendChild(doc.createTextNode(checkValeur(vehicule.getMarque(), true)));
                    vehic.appendChild(marque);
                }

                if (!vehicule.getModele().trim().equals("")) {
                    Element modele = doc.createElement("Modele");
                    modele.appendChild(doc.createTextNode(checkValeur(vehicule.getModele(), false)));
                    vehic.appendChild(modele);
                }

                if (!vehicule.getPays().getId().equals("IGNORE")) {
                    Element pays = doc.createElement("PaysImmatriculation");
                    pays.appendChild(doc.createTextNode(checkValeur(vehicule.getPays().getId(), true)));
                    vehic.appendChild(pays);
                }

                if (!vehicule.getImmatriculation().trim().equals("")) {
                    Element immat = doc.createElement("Immatriculation");
                    // The plate is written as entered and upper-cased, not normalized as in the
                    // JSON.
                    immat.appendChild(doc.createTextNode(checkValeur(vehicule.getImmatriculation(), true)));
                    vehic.appendChild(immat);
                }
            } else {
                Element genre = doc.createElement("Genre");
                genre.appendChild(doc.createTextNode("PIETON"));
                vehic.appendChild(genre);
            }

            // balisCat is the name of the category element created below, chosen by the same tests
            // as TypeInfraction. It falls back to "Autre" and otherwise uses element 1 of
            // getLibelleMif. The later blocks key on this name, so "Autre" yields an empty
            // element.
            String balisCat = "";
            if (((infraction.getCategorie().equals("Vitesse") && vitesse == null && !saisieVitesse) ||
                    (infraction.getCategorie().equals("Bruit") && !infraction.isAppareilControleObligatoire()) ||
                    (infraction.getCategorie().equals("Alcoolémie") && alcool == null))) {


                balisCat = "Autre";
            } else {
                balisCat = Categorie.getLibelleMif(categorie.getCode())[1];
            }

            if (infraction.getCodeNatinf() == 6126 && bruit != null) {
                balisCat = "Bruit";
            }

            if(infraction.getCodeNatinf() == 9920 && pollution != null) {
                balisCat = "PollutionAir";
            }

            Element typeConstatation = doc.createElement(balisCat);
            infractionElt.appendChild(typeConstatation);

            // This test uses the unaccented "Alcoolemie" against balisCat, while the category test
            // above uses the accented "Alcoolémie". The block writes, in order: reason, optional
            // prior offence, OPJ reference, consumption declaration, measures, measurement place
            // and device.
            if (balisCat.equals("Alcoolemie") && alcool != null) {

                Element motif = doc.createElement("Motif");
                motif.appendChild(doc.createTextNode(checkValeur(alcool.getMotif().getId(), true)));
                typeConstatation.appendChild(motif);


                if (alcool.getNatInfPrealable() != null) {
                    Element natureInfraction = doc.createElement("NatureInfractionPrealable");
                    natureInfraction.appendChild(doc.createTextNode(checkValeur(alcool.getNatInfPrealable().getId(), true)));
                    typeConstatation.appendChild(natureInfraction);
                }

                // Each OPJ child is added only when the matching value of the referenceOPJ field
                // is non-blank, and the text written is read from BlockData.referenceOPJ.
                if (referenceOPJ != null) {
                    Element refOpj = doc.createElement("ReferenceOPJ");
                    typeConstatation.appendChild(refOpj);

                    if (!isNullOrEmpty(referenceOPJ.getMatricule())) {
                        Element identifiant = doc.createElement("Identifiant");
                        identifiant.appendChild(doc.createTextNode(checkValeur(BlockData.referenceOPJ.getMatricule(), false)));
                        refOpj.appendChild(identifiant);
                    }

                    if (!isNullOrEmpty(referenceOPJ.getNom())) {
                        Element nomOpj = doc.createElement("Nom");
                        nomOpj.appendChild(doc.createTextNode(checkValeur(BlockData.referenceOPJ.getNom(), true)));
                        refOpj.appendChild(nomOpj);
                    }

                    if (!isNullOrEmpty(referenceOPJ.getPrenom())) {
                        Element prenomOpj = doc.createElement("Prenom");
                        prenomOpj.appendChild(doc.createTextNode(checkValeur(BlockData.referenceOPJ.getPrenom(), true)));
                        refOpj.appendChild(prenomOpj);
                    }

                    if (!isNullOrEmpty(referenceOPJ.getGrade())) {
                        Element grade = doc.createElement("Grade");
                        grade.appendChild(doc.createTextNode(checkValeur(BlockData.referenceOPJ.getGrade(), false)));
                        refOpj.appendChild(grade);
                    }

                    if (!isNullOrEmpty(referenceOPJ.getService())) {
                        Element serviceOpj = doc.createElement("Service");
                        serviceOpj.appendChild(doc.createTextNode(checkValeur(BlockData.referenceOPJ.getService(), false)));
                        refOpj.appendChild(serviceOpj);
                    }

                    if (referenceOPJ.getCorpsAppartenance() != null) {
                        Element corpsOpj = doc.createElement("CorpsAppartenance");
                        corpsOpj.appendChild(doc.createTextNode(checkValeur(BlockData.referenceOPJ.getCorpsAppartenance().getId(), true)));
                        refOpj.appendChild(corpsOpj);
                    }

                    if (!isNullOrEmpty(referenceOPJ.getQualification())) {
                        Element fonctionOpj = doc.createElement("Fonction");
                        fonctionOpj.appendChild(doc.createTextNode(checkValeur(BlockData.referenceOPJ.getQualification(), true)));
                        refOpj.appendChild(fonctionOpj);
                    }
                }

                // The declaration is written as "true" or "false". DateHeureDerniereConso follows
                // only when consumption was declared, so getDateConsommation is read only in that
                // case.
                Element declareFumer = doc.createElement("AvoirFumeOuConsommeProduitDans30min");
                declareFumer.appendChild(doc.createTextNode(boolToStr(alcool.isDeclareAvoirConsomme())));
                typeConstatation.appendChild(declareFumer);

                if (alcool.isDeclareAvoirConsomme()) {
                    Element dateHeure = doc.createElement("DateHeureDerniereConso");
                    dateHeure.appendChild(doc.createTextNode(DateUtil.toStringDateMif(alcool.getDateConsommation())));
                    typeConstatation.appendChild(dateHeure);
                }

                Element premiereMesure = doc.createElement("PremiereMesure");
                typeConstatation.appendChild(premiereMesure);

                Element dateHeure = doc.createElement("DateHeure");
                dateHeure.appendChild(doc.createTextNode(checkValeur(DateUtil.toStringDateMif(alcool.getDatePremiereMesure()), false)));
                premiereMesure.appendChild(dateHeure);

                Element valeur = doc.createElement("Valeur");
                valeur.appendChild(doc.createTextNode(checkValeur(String.valueOf(alcool.getValeurPremiereMesure()), false)));
                premiereMesure.appendChild(valeur);

                // Only the literal "(air)" is removed from the unit, so "mg/l (air)" becomes "mg/l
                // " with its space kept. getUnitePremiereMesure must be non-null.
                Element unite = doc.createElement("Unite");
                String unitePremiereMesure = alcool.getUnitePremiereMesure();
                if (unitePremiereMesure.contains("(air)")) {
                    unitePremiereMesure = unitePremiereMesure.replace("(air)", "");
                }
                unite.appendChild(doc.createTextNode(unitePremiereMesure));
                premiereMesure.appendChild(unite);

                // The requester and the second measure appear only when a second measure was
                // taken. The dateHeure, valeur and unite variables are reused for the new
                // elements.
                if (alcool.isSecondeMesure()) {

                    Element demandeur = doc.createElement("DemandeurSecondeMesure");
                    demandeur.appendChild(doc.createTextNode(checkValeur(alcool.getDemandeur().getId(), true)));
                    typeConstatation.appendChild(demandeur);

                    Element secondeMesure = doc.createElement("SecondeMesure");
                    typeConstatation.appendChild(secondeMesure);

                    dateHeure = doc.createElement("DateHeure");
                    dateHeure.appendChild(doc.createTextNode(checkValeur(DateUtil.toStringDateMif(alcool.getDateSecondeMesure()), false)));
                    secondeMesure.appendChild(dateHeure);

                    valeur = doc.createElement("Valeur");
                    valeur.appendChild(doc.createTextNode(checkValeur(String.valueOf(alcool.getValeurSecondeMesure()), false)));
                    secondeMesure.appendChild(valeur);

                    unite = doc.createElement("Unite");
                    String uniteSecondeMesure = alcool.getUniteSecondeMesure();
                    if (uniteSecondeMesure.contains("(air)")) {
                        uniteSecondeMesure = uniteSecondeMesure.replace("(air)", "");
                    }
                    unite.appendChild(doc.createTextNode(uniteSecondeMesure));
                    secondeMesure.appendChild(unite);
                }

                // The breath-test place is optional. Its postal branch, unlike the location one,
                // always splits the label at the first space, so that label must contain one. It
                // always writes NatureVoie and adds CodePostal.
                if (alcool.getAdresseDepistage() != null) {

                    Element lieuMesure = doc.createElement("LieuMesure");
                    typeConstatation.appendChild(lieuMesure);

                    if (alcool.getAdresseDepistage().isPostal()) {

                        Element adresse = doc.createElement("Adresse");
                        lieuMesure.appendChild(adresse);

                        if (!checkValeur(alcool.getAdresseDepistage().getnVoie().trim(), false).equals("")) {

                            Element numero = doc.createElement("Numero");
                            numero.appendChild(doc.createTextNode(checkValeur(alcool.getAdresseDepistage().getnVoie().trim(), false)));
                            adresse.appendChild(numero);

                        }

                        if (!alcool.getAdresseDepistage().getBisTer().equals("")) {
                            Element bisTer = doc.createElement("BisTer");
                            bisTer.appendChild(doc.createTextNode(checkValeur(alcool.getAdresseDepistage().getBisTer(), false)));
                            adresse.appendChild(bisTer);
                        }

                        int indexEspace = alcool.getAdresseDepistage().getVoie().getLibelle().indexOf(" ");
                        String natureVoie = alcool.getAdresseDepistage().getVoie().getLibelle().substring(0, indexEspace);
                        String libelleVoie = alcool.getAdresseDepistage().getVoie().getLibelle().substring(indexEspace).trim();

                        Element nature = doc.createElement("NatureVoie");
                        nature.appendChild(doc.createTextNode(checkValeur(natureVoie, false)));
                        adresse.appendChild(nature);

                        Element libelle = doc.createElement("LibelleVoie");
                        libelle.appendChild(doc.createTextNode(checkValeur(libelleVoie, false)));
                        adresse.appendChild(libelle);

                        Element commune = doc.createElement("Commune");
                        commune.appendChild(doc.createTextNode(checkValeur(alcool.getAdresseDepistage().getCommune().getLibelle(), false)));
                        adresse.appendChild(commune);

                        Element departement = doc.createElement("Departement");
                        departement.appendChild(doc.createTextNode(PveToolkit.extraitDepartement(alcool.getAdresseDepistage().getCommune().getCodePostal())));
                        adresse.appendChild(departement);

                        Element cpostal = doc.createElement("CodePostal");
                        cpostal.appendChild(doc.createTextNode(String.valueOf(alcool.getAdresseDepistage().getCommune().getCodePostal())));
                        adresse.appendChild(cpostal);

                        Element cinsee = doc.createElement("CodeInsee");
                        cinsee.appendChild(doc.createTextNode(String.valueOf(alcool.getAdresseDepistage().getCommune().getCodeInsee())));
                        adresse.appendChild(cinsee);

                        Element pays = doc.createElement("Pays");
                        pays.appendChild(doc.createTextNode("FRA"));
                        adresse.appendChild(pays);
                    } else {
                        // The kilometre-marker branch writes the full street label as LibelleVoie,
                        // without splitting and without NatureVoie.
                        if (alcool.getAdresseDepistage().isPkPr()) {

                            Element repkm = doc.createElement("RepereKilometrique");
                            repkm.appendChild(doc.createTextNode(checkValeur(alcool.getAdresseDepistage().getPkPr(), false)));
                            lieuMesure.appendChild(repkm);

                            Element sensCirculation = doc.createElement("SensCirculation");
                            sensCirculation.appendChild(doc.createTextNode(checkValeur(alcool.getAdresseDepistage().getCircVers(), false)));
                            lieuMesure.appendChild(sensCirculation);

                            Element adresse = doc.createElement("Adresse");
                            lieuMesure.appendChild(adresse);

                            Element libelle = doc.createElement("LibelleVoie");
                            libelle.appendChild(doc.createTextNode(checkValeur(alcool.getAdresseDepistage().getVoie().getLibelle(), false)));
                            adresse.appendChild(libelle);

                            Element commune = doc.createElement("Commune");
                            commune.appendChild(doc.createTextNode(checkValeur(alcool.getAdresseDepistage().getCommune().getLibelle(), false)));
                            adresse.appendChild(commune);

                            Element departement = doc.createElement("Departement");
                            departement.appendChild(doc.createTextNode(PveToolkit.extraitDepartement(alcool.getAdresseDepistage().getCommune().getCodePostal())));
                            adresse.appendChild(departement);

                            Element cpostal = doc.createElement("CodePostal");
                            cpostal.appendChild(doc.createTextNode(String.valueOf(alcool.getAdresseDepistage().getCommune().getCodePostal())));
                            adresse.appendChild(cpostal);

                            Element cinsee = doc.createElement("CodeInsee");
                            cinsee.appendChild(doc.createTextNode(String.valueOf(alcool.getAdresseDepistage().getCommune().getCodeInsee())));
                            adresse.appendChild(cinsee);

                            Element pays = doc.createElement("Pays");
                            pays.appendChild(doc.createTextNode("FRA"));
                            adresse.appendChild(pays);

                        }
                    }

                    // Unlike the location complement, these values go through checkValeur, which
                    // maps null to "" and replaces œ.
                    if (alcool.getAdresseDepistage().getComplement() != null) {

                        Element complement = doc.createElement("Complement");
                        lieuMesure.appendChild(complement);

                        if (alcool.getAdresseDepistage().getComplement().getDesignation() != null && !alcool.getAdresseDepistage().getComplement().getDesignation().equals("")) {
                            Element designation = doc.createElement("Designation");
                            designation.appendChild(doc.createTextNode(checkValeur(alcool.getAdresseDepistage().getComplement().getDesignation(), false)));
                            complement.appendChild(designation);
                        }

                        if (alcool.getAdresseDepistage().getComplement().getNatureVoie() != null && !alcool.getAdresseDepistage().getComplement().getNatureVoie().equals("")) {
                            Element nature = doc.createElement("NatureVoie");
                            nature.appendChild(doc.createTextNode(checkValeur(alcool.getAdresseDepistage().getComplement().getNatureVoie(), false)));
                            complement.appendChild(nature);
                        }

                        if (alcool.getAdresseDepistage().getComplement().getLibelleVoie() != null && !alcool.getAdresseDepistage().getComplement().getLibelleVoie().equals("")) {
                            Element libelle = doc.createElement("LibelleVoie");
                            libelle.appendChild(doc.createTextNode(checkValeur(alcool.getAdresseDepistage().getComplement().getLibelleVoie(), false)));
                            complement.appendChild(libelle);
                        }
                    }
                }

                // Brand, type and serial are cut to 20 characters, and an empty type becomes "-".
                // Here the brand and serial are cut before checkValeur, so they must be non-null.
                // The type goes through checkValeur first, so a null type ends as "-".
                Element appareil = doc.createElement("AppareilControle");
                typeConstatation.appendChild(appareil);

                Element marque = doc.createElement("MarqueAppareil");
                marque.appendChild(doc.createTextNode(checkValeur(Mif.substring(alcool.getAppareil().getMarque(), 20), false)));
                appareil.appendChild(marque);

                String typeAppareil = Mif.substring(checkValeur(alcool.getAppareil().getType(), false), 20);
                if (typeAppareil.equals("")) {
                    typeAppareil = "-";
                }

                Element type = doc.createElement("TypeAppareil");
                type.appendChild(doc.createTextNode(typeAppareil));
                appareil.appendChild(type);

                Element num = doc.createElement("NumeroSerie");
                num.appendChild(doc.createTextNode(checkValeur(Mif.substring(alcool.getAppareil().getRef(), 20), false)));
                appareil.appendChild(num);

                // Both device dates use DATE_FORMAT_MIF and must be non-null.
                Element dateVerif = doc.createElement("DateDerniereVerif");
                dateVerif.appendChild(doc.createTextNode(checkValeur(Constants.DATE_FORMAT_MIF.format(alcool.getAppareil().getDateDernierControle()), false)));
                appareil.appendChild(dateVerif);

                Element limitVerif = doc.createElement("DateLimiteValiditeDerniereVerif");
                limitVerif.appendChild(doc.createTextNode(checkValeur(Constants.DATE_FORMAT_MIF.format(alcool.getAppareil().getFin()), false)));
                appareil.appendChild(limitVerif);
            }

            // Speeds are rounded half up with Math.round, so a limit of 50.0 gives "50" and a
            // measured 57.5 gives "58". The device block follows the same 20-character and "-"
            // rules as the alcohol one, and TypeVoie closes the element.
            if (balisCat.equals("Vitesse") && vitesse != null && saisieVitesse) {

                Element mesure = doc.createElement("Mesure");
                typeConstatation.appendChild(mesure);

                Element vLim = doc.createElement("VitesseLegaleAutorisee");
                vLim.appendChild(doc.createTextNode(checkValeur(String.valueOf(Math.round(vitesse.getLimitation())), false)));
                mesure.appendChild(vLim);

                Element vMese = doc.createElement("VitesseMesuree");
                vMese.appendChild(doc.createTextNode(checkValeur(String.valueOf(Math.round(vitesse.getMesure())), false)));
                mesure.appendChild(vMese);

                Element vRet = doc.createElement("VitesseRetenue");
                vRet.appendChild(doc.createTextNode(checkValeur(String.valueOf(Math.round(vitesse.getRetenue())), false)));
                mesure.appendChild(vRet);

                Element appareilV = doc.createElement("AppareilControle");
                typeConstatation.appendChild(appareilV);

                Element marque = doc.createElement("MarqueAppareil");
                marque.appendChild(doc.createTextNode(checkValeur(Mif.substring(vitesse.getAppareil().getMarque(), 20), false)));
                appareilV.appendChild(marque);

                String typeAppareil = Mif.substring(checkValeur(vitesse.getAppareil().getType(), false), 20);
                if (typeAppareil.equals("")) {
                    typeAppareil = "-";
                }

                Element type = doc.createElement("TypeAppareil");
                type.appendChild(doc.createTextNode(typeAppareil));
                appareilV.appendChild(type);

                Element num = doc.createElement("NumeroSerie");
                // Here checkValeur runs before the cut, so a null serial number becomes an empty
                // string.
                num.appendChild(doc.createTextNode(Mif.substring(checkValeur(vitesse.getAppareil().getRef(), false), 20)));
                appareilV.appendChild(num);

                Element dateVerif = doc.createElement("DateDerniereVerif");
                dateVerif.appendChild(doc.createTextNode(checkValeur(Constants.DATE_FORMAT_MIF.format(vitesse.getAppareil().getDateDernierControle()), false)));
                appareilV.appendChild(dateVerif);

                Element limitVerif = doc.createElement("DateLimiteValiditeDerniereVerif");
                limitVerif.appendChild(doc.createTextNode(checkValeur(Constants.DATE_FORMAT_MIF.format(vitesse.getAppareil().getFin()), false)));
                appareilV.appendChild(limitVerif);

                Element typeVoie = doc.createElement("TypeVoie");
                typeVoie.appendChild(doc.createTextNode(checkValeur(vitesse.getTypeRoute().getId(), true)));
                typeConstatation.appendChild(typeVoie);
            }


            // The pollution block uses the same natinf 9920 and non-null test that set balisCat to
            // "PollutionAir", so it fills that element. It writes the reference engine speed and
            // emission, then the measured ones, each as a value formatted by
            // PveToolkit.floatToStrMif plus a raw unit, then the device.
            if (infraction.getCodeNatinf() == 9920 && pollution != null) {

                Element regim = doc.createElement("RegimeMoteurStabiliseReference");
                typeConstatation.appendChild(regim);
                Element valeur = doc.createElement("Valeur");
                valeur.appendChild(doc.createTextNode(checkValeur(PveToolkit.floatToStrMif(pollution.getRegimeMoteurStabiliseReference().getValeur()), false)));
                regim.appendChild(valeur);
                Element unite = doc.createElement("Unite");
                unite.appendChild(doc.createTextNode(pollution.getRegimeMoteurStabiliseReference().getUnite()));
                regim.appendChild(unite);

                Element emission = doc.createElement("EmissionPolluantReference");
                typeConstatation.appendChild(emission);
                valeur = doc.createElement("Valeur");
                valeur.appendChild(doc.createTextNode(checkValeur(PveToolkit.floatToStrMif(pollution.getEmissionPolluantReference().getValeur()), false)));
                emission.appendChild(valeur);
                unite = doc.createElement("Unite");
                unite.appendChild(doc.createTextNode(pollution.getEmissionPolluantReference().getUnite()));
                emission.appendChild(unite);

                Element regimMeas = doc.createElement("RegimeMoteurStabilise");
                typeConstatation.appendChild(regimMeas);
                valeur = doc.createElement("Valeur");
                valeur.appendChild(doc.createTextNode(checkValeur(PveToolkit.floatToStrMif(pollution.getRegimeMoteurStabilise().getValeur()), false)));
                regimMeas.appendChild(valeur);
                unite = doc.createElement("Unite");
                unite.appendChild(doc.createTextNode(pollution.getRegimeMoteurStabilise().getUnite()));
                regimMeas.appendChild(unite);

                Element emissionMeas = doc.createElement("EmissionPolluant");
                typeConstatation.appendChild(emissionMeas);
                valeur = doc.createElement("Valeur");
                valeur.appendChild(doc.createTextNode(checkValeur(PveToolkit.floatToStrMif(pollution.getEmissionPolluant().getValeur()), false)));
                emissionMeas.appendChild(valeur);
                unite = doc.createElement("Unite");
                unite.appendChild(doc.createTextNode(pollution.getEmissionPolluant().getUnite()));
                emissionMeas.appendChild(unite);

                Element appareilP = doc.createElement("AppareilControle");
                typeConstatation.appendChild(appareilP);

                Element marque = doc.createElement("MarqueAppareil");
                marque.appendChild(doc.createTextNode(substring(checkValeur(pollution.getAppareilControle().getMarque(), false), 20)));
                appareilP.appendChild(marque);

                String typeAppareil = Mif.substring(checkValeur(pollution.getAppareilControle().getType(), false), 20);
                if (typeAppareil.equals("")) {
                    typeAppareil = "-";
                }

                Element type = doc.createElement("TypeAppareil");
                type.appendChild(doc.createTextNode(typeAppareil));
                appareilP.appendChild(type);

                Element num = doc.createElement("NumeroSerie");
                num.appendChild(doc.createTextNode(Mif.substring(checkValeur(pollution.getAppareilControle().getRef(), false), 20)));
                appareilP.appendChild(num);

                Element dateVerif = doc.createElement("DateDerniereVerif");
                dateVerif.appendChild(doc.createTextNode(checkValeur(Constants.DATE_FORMAT_MIF.format(pollution.getAppareilControle().getDateDernierControle()), false)));
                appareilP.appendChild(dateVerif);

                Element limitVerif = doc.createElement("DateLimiteValiditeDerniereVerif");
                limitVerif.appendChild(doc.createTextNode(checkValeur(Constants.DATE_FORMAT_MIF.format(pollution.getAppareilControle().getFin()), false)));
                appareilP.appendChild(limitVerif);
            }

            // Mirrors the pollution block for natinf 6126 with noise data, which named the element
            // "Bruit", using the sound-emission element names.
            if (infraction.getCodeNatinf() == 6126 && bruit != null) {

                Element regim = doc.createElement("RegimeMoteurStabiliseReference");
                typeConstatation.appendChild(regim);
                Element valeur = doc.createElement("Valeur");
                valeur.appendChild(doc.createTextNode(checkValeur(PveToolkit.floatToStrMif(bruit.getRegimeMoteurStabiliseReference().getValeur()), false)));
                regim.appendChild(valeur);
                Element unite = doc.createElement("Unite");
                unite.appendChild(doc.createTextNode(bruit.getRegimeMoteurStabiliseReference().getUnite()));
                regim.appendChild(unite);

                Element emission = doc.createElement("EmissionSonoreReference");
                typeConstatation.appendChild(emission);
                valeur = doc.createElement("Valeur");
                valeur.appendChild(doc.createTextNode(checkValeur(PveToolkit.floatToStrMif(bruit.getEmissionSonoreReference().getValeur()), false)));
                emission.appendChild(valeur);
                unite = doc.createElement("Unite");
                unite.appendChild(doc.createTextNode(bruit.getEmissionSonoreReference().getUnite()));
                emission.appendChild(unite);

                Element regimMeas = doc.createElement("RegimeMoteurStabilise");
                typeConstatation.appendChild(regimMeas);
                valeur = doc.createElement("Valeur");
                valeur.appendChild(doc.createTextNode(checkValeur(PveToolkit.floatToStrMif(bruit.getRegimeMoteurStabilise().getValeur()), false)));
                regimMeas.appendChild(valeur);
                unite = doc.createElement("Unite");
                unite.appendChild(doc.createTextNode(bruit.getRegimeMoteurStabilise().getUnite()));
                regimMeas.appendChild(unite);

                Element emissionMeas = doc.createElement("EmissionSonore");
                typeConstatation.appendChild(emissionMeas);
                valeur = doc.createElement("Valeur");
                valeur.appendChild(doc.createTextNode(checkValeur(PveToolkit.floatToStrMif(bruit.getEmissionSonore().getValeur()), false)));
                emissionMeas.appendChild(valeur);
                unite = doc.createElement("Unite");
                unite.appendChild(doc.createTextNode(bruit.getEmissionSonore().getUnite()));
                emissionMeas.appendChild(unite);

                Element appareilB = doc.createElement("AppareilControle");
                typeConstatation.appendChild(appareilB);

                Element marque = doc.createElement("MarqueAppareil");
                marque.appendChild(doc.createTextNode(substring(checkValeur(bruit.getAppareilControle().getMarque(), false), 20)));
                appareilB.appendChild(marque);

                String typeAppareil = Mif.substring(checkValeur(bruit.getAppareilControle().getType(), false), 20);
                if (typeAppareil.equals("")) {
                    typeAppareil = "-";
                }

                Element type = doc.createElement("TypeAppareil");
                type.appendChild(doc.createTextNode(typeAppareil));
                appareilB.appendChild(type);

                Element num = doc.createElement("NumeroSerie");
                num.appendChild(doc.createTextNode(Mif.substring(checkValeur(bruit.getAppareilControle().getRef(), false), 20)));
                appareilB.appendChild(num);

                Element dateVerif = doc.createElement("DateDerniereVerif");
                dateVerif.appendChild(doc.createTextNode(checkValeur(Constants.DATE_FORMAT_MIF.format(bruit.getAppareilControle().getDateDernierControle()), false)));
                appareilB.appendChild(dateVerif);

                Element limitVerif = doc.createElement("DateLimiteValiditeDerniereVerif");
                limitVerif.appendChild(doc.createTextNode(checkValeur(Constants.DATE_FORMAT_MIF.format(bruit.getAppareilControle().getFin()), false)));
                appareilB.appendChild(limitVerif);
            }

            // Either an offender or a non-empty plate is required; otherwise rapportErreur is set
            // and "" is returned. The plate is read even when saisieVehicule is false, so vehicule
            // must be non-null whenever there is no offender.
            if (contrevenant == null &&
                    (vehicule.getImmatriculation() == null || vehicule.getImmatriculation().equals(""))) {

                Mif.rapportErreur = new RapportErreur(true, false, "Une erreur s'est produite", "L'immatriculation du véhicule ou l'identité du contrevenant doit obligatoirement être renseignée");
                return "";
            }

            if (contrevenant != null) {

                // PersonneInterceptee hangs from the root, after Infraction, not inside it.
                Element personne = doc.createElement("PersonneInterceptee");
                rootElement.appendChild(personne);

                // The identity-document fields are skipped when the document is declared absent.
                // pieceIdentite itself must be non-null whenever there is an offender.
                if (!pieceIdentite.isAbsencePieceIdentite()) {

                    Element natureIdentite = doc.createElement("NaturePI");
                    natureIdentite.appendChild(doc.createTextNode(checkValeur(pieceIdentite.getNature().getId(), true)));
                    personne.appendChild(natureIdentite);

                    Element dateDelivrance = doc.createElement("DateDelivrancePI");
                    personne.appendChild(dateDelivrance);

                    // Dates are nested Annee, Mois and Jour elements carrying a valeur attribute.
                    // getMonth's result is increased by one before padding, so a returned 0 is
                    // written as "01".
                    Element annee = doc.createElement("Annee");
                    annee.setAttribute("valeur", String.valueOf(DateUtil.getYear(pieceIdentite.getDateDelivrance())));
                    dateDelivrance.appendChild(annee);

                    Element mois = doc.createElement("Mois");
                    mois.setAttribute("valeur", ajouteZero(String.valueOf(DateUtil.getMonth(pieceIdentite.getDateDelivrance()) + 1)));
                    annee.appendChild(mois);

                    Element jour = doc.createElement("Jour");
                    jour.setAttribute("valeur", ajouteZero(String.valueOf(DateUtil.getDay(pieceIdentite.getDateDelivrance()))));
                    mois.appendChild(jour);

                    Element lieuDelivrance = doc.createElement("LieuDelivrancePI");
                    lieuDelivrance.appendChild(doc.createTextNode(checkValeur(pieceIdentite.getLieuDelivrance(), false)));
                    personne.appendChild(lieuDelivrance);

                    Element paysDelivrance = doc.createElement("PaysDelivrancePI");
                    String codePaysDelivrance = "";
                    // The issuing country's label is looked up in Constants.listePays by exact,
                    // case-sensitive match, and the last match wins. No match leaves "", which is
                    // written without raising an error, unlike the birth and address countries.
                    for (Iterator<Item> iterator = Constants.listePays.iterator(); iterator.hasNext(); ) {
                        Item pays = iterator.next();
                        if (pieceIdentite.getPaysDelivrance().equals(pays.getLibelle())) {
                            codePaysDelivrance = pays.getId();
                        }
                    }

                    paysDelivrance.appendChild(doc.createTextNode(checkValeur(codePaysDelivrance, true)));
                    personne.appendChild(paysDelivrance);

                    Element numeroPI = doc.createElement("NumeroPI");
                    numeroPI.appendChild(doc.createTextNode(checkValeur(pieceIdentite.getNumero(), false)));
                    personne.appendChild(numeroPI);

                    // The licence category is written only for a French driving licence (nature
                    // "PCO") whose category is set.
                    if (pieceIdentite.getPaysDelivrance().equals("France") && pieceIdentite.getNature().getId().equals("PCO") && pieceIdentite.getCategoriePermis() != null) {

                        Element categoriePermis = doc.createElement("CategoriePermis");
                        categoriePermis.appendChild(doc.createTextNode(checkValeur(pieceIdentite.getCategoriePermis(), true)));
                        personne.appendChild(categoriePermis);
                    }
                }

                // The title is upper-cased; the name and first names keep their case.
                Element civilite = doc.createElement("Civilite");
                civilite.appendChild(doc.createTextNode(checkValeur(contrevenant.getCivilite(), true)));
                personne.appendChild(civilite);

                Element nomContrevenant = doc.createElement("Nom");
                nomContrevenant.appendChild(doc.createTextNode(checkValeur(contrevenant.getNom(), false)));
                personne.appendChild(nomContrevenant);

                if (contrevenant.getNomUsage() != null && !contrevenant.getNomUsage().equals("")) {

                    Element nomUsage = doc.createElement("NomUsage");
                    nomUsage.appendChild(doc.createTextNode(checkValeur(contrevenant.getNomUsage(), false)));
                    personne.appendChild(nomUsage);
                }

                Element prenomContrevenant = doc.createElement("Prenom");
                prenomContrevenant.appendChild(doc.createTextNode(checkValeur(contrevenant.getPrenom(), false)));
                personne.appendChild(prenomContrevenant);

                Element dateNaissanceContrevenant = doc.createElement("DateNaissance");
                personne.appendChild(dateNaissanceContrevenant);

                Element anneeNaissance = doc.createElement("Annee");
                anneeNaissance.setAttribute("valeur", String.valueOf(DateUtil.getYear(contrevenant.getDateNaissance())));
                dateNaissanceContrevenant.appendChild(anneeNaissance);

                Element moisNaissance = doc.createElement("Mois");
                moisNaissance.setAttribute("valeur", ajouteZero(String.valueOf(DateUtil.getMonth(contrevenant.getDateNaissance()) + 1)));
                anneeNaissance.appendChild(moisNaissance);

                Element jourNaissance = doc.createElement("Jour");
                jourNaissance.setAttribute("valeur", ajouteZero(String.valueOf(DateUtil.getDay(contrevenant.getDateNaissance()))));
                moisNaissance.appendChild(jourNaissance);

                Element communeNaissanceContrevenant = doc.createElement("CommuneNaissance");
                communeNaissanceContrevenant.appendChild(doc.createTextNode(checkValeur(contrevenant.getLieuNaissance(), false)));
                personne.appendChild(communeNaissanceContrevenant);

                // Birth-country lookup is case-insensitive. With no match, rapportErreur is set
                // and the method stops with "".
                String codePaysNaissance = "";
                for (Iterator<Item> iterator = Constants.listePays.iterator(); iterator.hasNext(); ) {
                    Item pays = iterator.next();
                    if (contrevenant.getPaysNaissance().equalsIgnoreCase(pays.getLibelle())) {
                        codePaysNaissance = pays.getId();
                    }
                }

                if (codePaysNaissance.trim().equals("")) {

                    Mif.rapportErreur = new RapportErreur(true, false, "Une erreur s'est produite", "Le pays de naissance du contrevenant n'est pas valide");
                    return "";
                }

                Element paysNaissance = doc.createElement("PaysNaissance");
                paysNaissance.appendChild(doc.createTextNode(checkValeur(codePaysNaissance, true)));
                personne.appendChild(paysNaissance);

                // When filiation is required, parents must contain at least one element and the
                // first parent's name must be non-null. A blank name stops the method with a
                // report.
                if (contrevenant.isFiliation() && parents.get(0) != null && (parents.get(0).getNom().trim().length() == 0) ) {

                    Mif.rapportErreur = new RapportErreur(true, false, "Une erreur s'est produite", "La filiation est obligatoire mais n'a pas été renseignée lors de la saisie");
                    return "";
                }

                if (contrevenant.isFiliation() && parents.get(0) != null && parents.get(0).getNom().trim().length() > 0) {

                    Element parent1 = doc.createElement("Parent1");
                    personne.appendChild(parent1);

                    if (parents.get(0).getIntitule() != null && !parents.get(0).getIntitule().trim().equals("")) {
                        Element intitule = doc.createElement("Intitule");
                        intitule.appendChild(doc.createTextNode(parents.get(0).getIntitule()));
                        parent1.appendChild(intitule);
                    }

                    Element nomParent = doc.createElement("Nom");
                    nomParent.appendChild(doc.createTextNode(checkValeur(parents.get(0).getNom(), false)));
                    parent1.appendChild(nomParent);

                    Element prenomParent = doc.createElement("Prenom");
                    prenomParent.appendChild(doc.createTextNode(checkValeur(parents.get(0).getPrenom(), false)));
                    parent1.appendChild(prenomParent);

                    // Each missing parent detail is written as an explicit "...Ignore" element
                    // holding true instead of being left out.
                    if (parents.get(0).getDateNaissance() != null) {

                        Element dateNaissance = doc.createElement("DateNaissance");
                        parent1.appendChild(dateNaissance);

                        Element annee = doc.createElement("Annee");
                        annee.setAttribute("valeur", String.valueOf(DateUtil.getYear(parents.get(0).getDateNaissance())));
                        dateNaissance.appendChild(annee);

                        Element mois = doc.createElement("Mois");
                        mois.setAttribute("valeur", ajouteZero(String.valueOf(DateUtil.getMonth(parents.get(0).getDateNaissance()) + 1)));
                        annee.appendChild(mois);

                        Element jour = doc.createElement("Jour");
                        jour.setAttribute("valeur", ajouteZero(String.valueOf(DateUtil.getDay(parents.get(0).getDateNaissance()))));
                        mois.appendChild(jour);

                    } else {

                        Element dateNaissanceIgnore = doc.createElement("DateNaissanceIgnore");
                        dateNaissanceIgnore.appendChild(doc.createTextNode("true"));
                        parent1.appendChild(dateNaissanceIgnore);
                    }

                    if (parents.get(0).getLieuNaissance() != null && !parents.get(0).getLieuNaissance().equals("")) {
                        Element communeNaissance = doc.createElement("CommuneNaissance");
                        communeNaissance.appendChild(doc.createTextNode(checkValeur(parents.get(0).getLieuNaissance(), false)));
                        parent1.appendChild(communeNaissance);
                    } else {

                        Element communeNaissanceIgnore = doc.createElement("CommuneNaissanceIgnore");
                        communeNaissanceIgnore.appendChild(doc.createTextNode("true"));
                        parent1.appendChild(communeNaissanceIgnore);
                    }

                    if (parents.get(0).getPaysNaissance() != null && !parents.get(0).getPaysNaissance().equals("")) {

                        Element paysNaissanceParent = doc.createElement("PaysNaissance");

                        // A parent's country label that matches no entry is written as an empty
                        // code, without raising an error.
                        String codePays1 = "";
                        for (Iterator<Item> iterator = Constants.listePays.iterator(); iterator.hasNext(); ) {
                            Item pays = iterator.next();
                            if (parents.get(0).getPaysNaissance().equalsIgnoreCase(pays.getLibelle())) {
                                codePays1 = pays.getId();
                            }
                        }

                        paysNaissanceParent.appendChild(doc.createTextNode(checkValeur(codePays1, true)));
                        parent1.appendChild(paysNaissanceParent);

                    } else {

                        Element paysNaissanceParentIgnore = doc.createElement("PaysNaissanceIgnore");
                        paysNaissanceParentIgnore.appendChild(doc.createTextNode("true"));
                        parent1.appendChild(paysNaissanceParentIgnore);
                    }


                    // The second parent is written whenever the list has more than one element,
                    // with no name check, so parents.get(1) must be non-null. Its title is checked
                    // without trim, unlike the first parent's.
                    if (parents.size() > 1) {

                        Element parent2 = doc.createElement("Parent2");
                        personne.appendChild(parent2);

                        if (parents.get(1).getIntitule() != null && !parents.get(1).getIntitule().equals("")) {
                            Element intitule = doc.createElement("Intitule");
                            intitule.appendChild(doc.createTextNode(parents.get(1).getIntitule()));
                            parent2.appendChild(intitule);
                        }

                        Element nomParent2 = doc.createElement("Nom");
                        nomParent2.appendChild(doc.createTextNode(checkValeur(parents.get(1).getNom(), false)));
                        parent2.appendChild(nomParent2);

                        Element prenomParent2 = doc.createElement("Prenom");
                        prenomParent2.appendChild(doc.createTextNode(checkValeur(parents.get(1).getPrenom(), false)));
                        parent2.appendChild(prenomParent2);


                        if (parents.get(1).getDateNaissance() != null) {


                            Element dateNaissance = doc.createElement("DateNaissance");
                            parent2.appendChild(dateNaissance);

                            Element annee = doc.createElement("Annee");
                            annee.setAttribute("valeur", String.valueOf(DateUtil.getYear(parents.get(1).getDateNaissance())));
                            dateNaissance.appendChild(annee);

                            Element mois = doc.createElement("Mois");
                            mois.setAttribute("valeur", ajouteZero(String.valueOf(DateUtil.getMonth(parents.get(1).getDateNaissance()) + 1)));
                            annee.appendChild(mois);

                            Element jour = doc.createElement("Jour");
                            jour.setAttribute("valeur", ajouteZero(String.valueOf(DateUtil.getDay(parents.get(1).getDateNaissance()))));
                            mois.appendChild(jour);

                        } else {

                            Element dateNaissanceIgnore = doc.createElement("DateNaissanceIgnore");
                            dateNaissanceIgnore.appendChild(doc.createTextNode("true"));
                            parent2.appendChild(dateNaissanceIgnore);
                        }


                        if (parents.get(1).getLieuNaissance() != null && !parents.get(1).getLieuNaissance().equals("")) {

                            Element communeNaissance = doc.createElement("CommuneNaissance");
                            communeNaissance.appendChild(doc.createTextNode(checkValeur(parents.get(1).getLieuNaissance(), false)));
                            parent2.appendChild(communeNaissance);
                        } else {

                            Element communeNaissanceIgnore = doc.createElement("CommuneNaissanceIgnore");
                            communeNaissanceIgnore.appendChild(doc.createTextNode("true"));
                            parent2.appendChild(communeNaissanceIgnore);
                        }


                        if (parents.get(1).getPaysNaissance() != null && !parents.get(1).getPaysNaissance().equals("")) {

                            Element paysNaissanceParent = doc.createElement("PaysNaissance");

                            String codePays2 = "";
                            for (Iterator<Item> iterator = Constants.listePays.iterator(); iterator.hasNext(); ) {
                                Item pays = iterator.next();
                                if (parents.get(1).getPaysNaissance().equalsIgnoreCase(pays.getLibelle())) {
                                    codePays2 = pays.getId();
                                }
                            }

                            paysNaissanceParent.appendChild(doc.createTextNode(checkValeur(codePays2, true)));
                            parent2.appendChild(paysNaissanceParent);
                        } else {

                            Element paysNaissanceParentIgnore = doc.createElement("PaysNaissanceIgnore");
                            paysNaissanceParentIgnore.appendChild(doc.createTextNode("true"));
                            parent2.appendChild(paysNaissanceParentIgnore);
                        }
                    }
                }

                Element adresse = doc.createElement("Adresse");
                personne.appendChild(adresse);

                // Phone and e-mail are optional and written raw, without checkValeur.
                if (contrevenant.getTel() != null && !contrevenant.getTel().equals("")) {

                    Element tel = doc.createElement("Telephone");
                    tel.appendChild(doc.createTextNode(contrevenant.getTel()));
                    adresse.appendChild(tel);
                }

                if (contrevenant.getMail() != null && !contrevenant.getMail().equals("")) {

                    Element mail = doc.createElement("MessagerieElectronique");
                    mail.appendChild(doc.createTextNode(contrevenant.getMail()));
                    adresse.appendChild(mail);
                }

                // For the offender, the street number is an int where -1 means absent. For the
                // location it was a String.
                if (contrevenant.getnVoie() != -1) {
                    Element numero = doc.createElement("Numero");
                    numero.appendChild(doc.createTextNode(checkValeur(String.valueOf(contrevenant.getnVoie()), false)));
                    adresse.appendChild(numero);
                }

                if (!checkValeur(contrevenant.getBisTer(), false).equals("")) {
                    Element bisTer = doc.createElement("BisTer");
                    bisTer.appendChild(doc.createTextNode(checkValeur(contrevenant.getBisTer(), false)));
                    adresse.appendChild(bisTer);
                }

                if (contrevenant.getNatureVoie() != null && !contrevenant.getNatureVoie().equals("")) {
                    Element natureVoie = doc.createElement("NatureVoie");
                    natureVoie.appendChild(doc.createTextNode(checkValeur(contrevenant.getNatureVoie(), false)));
                    adresse.appendChild(natureVoie);
                }

                // The street label, commune and postal code are always written, as empty elements
                // when null.
                Element libelleVoie = doc.createElement("LibelleVoie");
                libelleVoie.appendChild(doc.createTextNode(checkValeur(contrevenant.getVoie(), false)));
                adresse.appendChild(libelleVoie);

                Element commune = doc.createElement("Commune");
                commune.appendChild(doc.createTextNode(checkValeur(contrevenant.getCommune(), false)));
                adresse.appendChild(commune);

                Element cPostal = doc.createElement("CodePostal");
                cPostal.appendChild(doc.createTextNode(checkValeur(contrevenant.getCodePostal(), false)));
                adresse.appendChild(cPostal);

                // An address country that matches no label stops the method with a report, after
                // the earlier elements were already built.
                String codePays = "";
                for (Iterator<Item> iterator = Constants.listePays.iterator(); iterator.hasNext(); ) {
                    Item pays = iterator.next();
                    if (contrevenant.getPays().equalsIgnoreCase(pays.getLibelle())) {
                        codePays = pays.getId();
                    }
                }

                if (codePays.trim().equals("")) {

                    Mif.rapportErreur = new RapportErreur(true, false, "Une erreur s'est produite", "Le pays du contrevenant n'est pas valide");
                    return "";
                }

                Element pays = doc.createElement("Pays");
                pays.appendChild(doc.createTextNode(checkValeur(codePays, true)));
                adresse.appendChild(pays);

                // Recognition is the negation of the refused-signature flag, so a refusal writes
                // "false".
                Element reconnaissance = doc.createElement("ReconnaissanceInfraction");
                reconnaissance.appendChild(doc.createTextNode(boolToStr(!contrevenant.isRefusSignature())));
                personne.appendChild(reconnaissance);


                // The employer block is reached only inside the offender branch, so it never
                // appears without an offender, and it is attached to the root. getSiret and
                // getBisTer must be non-null. NatureVoie is always written.
                if (tiersResponsable != null) {

                    Element employeur = doc.createElement("Employeur");
                    rootElement.appendChild(employeur);

                    Element civilit = doc.createElement("Civilite");
                    civilit.appendChild(doc.createTextNode(checkValeur(tiersResponsable.getCivilite().getId(), true)));
                    employeur.appendChild(civilit);

                    if (!tiersResponsable.getSiret().equals("")) {
                        Element siret = doc.createElement("Siret");
                        siret.appendChild(doc.createTextNode(checkValeur(tiersResponsable.getSiret(), false)));
                        employeur.appendChild(siret);
                    }

                    Element nomEmployeur = doc.createElement("Nom");
                    nomEmployeur.appendChild(doc.createTextNode(checkValeur(tiersResponsable.getNom(), false)));
                    employeur.appendChild(nomEmployeur);

                    Element adress = doc.createElement("Adresse");
                    employeur.appendChild(adress);

                    if (tiersResponsable.getnVoie() != -1) {
                        Element numero = doc.createElement("Numero");
                        numero.appendChild(doc.createTextNode(checkValeur(String.valueOf(tiersResponsable.getnVoie()), false)));
                        adress.appendChild(numero);
                    }

                    if (!tiersResponsable.getBisTer().equals("")) {
                        Element bisTer = doc.createElement("BisTer");
                        bisTer.appendChild(doc.createTextNode(checkValeur(tiersResponsable.getBisTer(), false)));
                        adress.appendChild(bisTer);
                    }

                    Element nature = doc.createElement("NatureVoie");
                    nature.appendChild(doc.createTextNode(checkValeur(tiersResponsable.getNatureVoie(), false)));
                    adress.appendChild(nature);

                    Element libelle = doc.createElement("LibelleVoie");
                    libelle.appendChild(doc.createTextNode(checkValeur(tiersResponsable.getVoie(), false)));
                    adress.appendChild(libelle);

                    Element communeResp = doc.createElement("Commune");
                    communeResp.appendChild(doc.createTextNode(checkValeur(tiersResponsable.getCommune(), false)));
                    adress.appendChild(communeResp);

                    Element codePostalResp = doc.createElement("CodePostal");
                    codePostalResp.appendChild(doc.createTextNode(checkValeur(tiersResponsable.getCodePostal(), false)));
                    adress.appendChild(codePostalResp);

                    Element paysResp = doc.createElement("Pays");
                    paysResp.appendChild(doc.createTextNode(checkValeur(tiersResponsable.getPays().getId(), true)));
                    adress.appendChild(paysResp);
                }
            }


            // The output keeps the XML declaration, is indented and declares ISO-8859-1. The
            // StringWriter still holds Java characters; toFile encodes them with the same charset.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");

            DOMSource source = new DOMSource(doc);
            StringWriter sw = new StringWriter();

            transformer.transform(source, new StreamResult(sw));
            str = sw.toString();

            // Validation runs only when the schema file exists. Without it, any well-formed
            // document is accepted. A rejected document returns "" without setting rapportErreur.
            ValidateXml vx = new ValidateXml();

            if (vx.mifVaoInit.exists()) {
                boolean validationMif = vx.validate(str, vx.mifVaoInit);
                Log.d("----------------", "VALIDATION MIF: " + validationMif);

                if (!validationMif) {

                    return "";
                }
            }

        } catch (ParserConfigurationException | TransformerException e) {
            e.printStackTrace();
        }

        // œ and Œ have no ISO-8859-1 code, so they are spelled out across the whole document,
        // including the values that skipped checkValeur, before the text is encoded.
        str = str.replaceAll("œ", "oe");
        str = str.replaceAll("Œ", "OE");

        Log.d(TAG, "toXml: " + str);

        return str;
    }

    /**
     * Returns a random UUID string of 36 characters in the standard 8-4-4-4-12 hex layout.
     */
    private static String getUid() {

        return UUID.randomUUID().toString();
    }

    /**
     * Counts the readable photos among slots 0 to 3 plus the identity photo, giving 0 to 5,
     * without deleting anything. A slot whose conversion throws JSONException counts as missing.
     */
    private static int getNbPhotos() {

        ConvertirPhoto converti = new ConvertirPhoto();

        int nbPhotos = 0;

        for (int i = 0; i < 4; i++) {

            JSONObject jPhoto = null;
            try {

                jPhoto = converti.getPhoto(
                        Constants.DIR_TEMP + "/photo_pve_" + i + ".png",
                        Constants.DIR_TEMP + "/photo_pve_code_" + i + ".txt");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jPhoto != null) {
                nbPhotos++;
            }
        }


        JSONObject jPhotoPi = null;
        try {
            jPhotoPi = converti.getPhoto(Constants.DIR_TEMP + "/photo_pve_pi.png",
                    Constants.DIR_TEMP + "/photo_pve_pi_code.txt");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jPhotoPi != null) {

            nbPhotos++;
        }

        return nbPhotos;
    }


    /**
     * Returns an object with a "scan" entry only when statistics, a vehicle and a vehicle entry
     * all exist; otherwise it returns an empty object. The plate here is the raw value, not the
     * normalized one.
     */
    private static JSONObject getStatistiques() {

        Log.d( TAG, "getStatistiques: " );

        JSONObject jStats = new JSONObject();

        try {

            if( statistique!=null && vehicule!=null && saisieVehicule ) {

                Log.d( TAG, "getStatistiques: " + statistique.isPlaqueScannee() );
                Log.d( TAG, "getStatistiques: " + statistique.isPlaqueTapee() );
                Log.d( TAG, "getStatistiques: " + statistique.getValeurLueScan() );
                Log.d( TAG, "getStatistiques: " + vehicule.getImmatriculation() );

                JSONObject jScan = new JSONObject();
                jStats.put( "scan",  jScan );
                jScan.put( "scannee", statistique.isPlaqueScannee() );
                jScan.put( "tapee", statistique.isPlaqueTapee() );
                jScan.put( "valeurLue", statistique.getValeurLueScan() );
                jScan.put( "immatriculation", vehicule.getImmatriculation() );
            }

        } catch( JSONException je ) {

            je.printStackTrace();
        }

        Log.d( TAG, "getStatistiques: " + jStats );

        return jStats;
    }

    /**
     * Reads the same five photo paths as getListePhotos but collects them into a JSONArray for
     * toFileForTest. Files that were read are deleted, and the result is null rather than an empty
     * array when none exist.
     */
    private static JSONArray getPhotos() {

        ConvertirPhoto converti = new ConvertirPhoto();

        JSONArray jsonPhotos = new JSONArray();

        boolean fichierExiste = false;
        JSONObject jPhoto = null;

        for (int i = 0; i < 4; i++) {

            jPhoto = null;

            try {

                jPhoto = converti.getPhoto(
                        Constants.DIR_TEMP + "/photo_pve_" + i + ".png",
                        Constants.DIR_TEMP + "/photo_pve_code_" + i + ".txt");

                if (jPhoto != null) {
                    // getPhoto's result is assigned before this put. If the put throws
                    // JSONException, the photo is still added and its files deleted, just without
                    // the "mif" tag.
                    jPhoto.put("mif", mifName);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jPhoto != null) {

                fichierExiste = true;
                jsonPhotos.put(jPhoto);

                //on efface le png
                new File(Constants.DIR_TEMP + "/photo_pve_" + i + ".png").delete();
                new File(Constants.DIR_TEMP + "/photo_pve_code_" + i + ".txt").delete();
            }
        }


        JSONObject jPhotoPi = null;
        try {
            jPhotoPi = converti.getPhoto(Constants.DIR_TEMP + "/photo_pve_pi.png",
                    Constants.DIR_TEMP + "/photo_pve_pi_code.txt");

            if (jPhotoPi != null) {
                jPhotoPi.put("mif", mifName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jPhotoPi != null) {

            jsonPhotos.put(jPhotoPi);

            //on efface le png
            new File(Constants.DIR_TEMP + "/photo_pve_pi.png").delete();
            new File(Constants.DIR_TEMP + "/photo_pve_pi_code.txt").delete();

            fichierExiste = true;
        }

        return fichierExiste ? jsonPhotos : null;
    }

    /**
     * This keeps the first max characters when the text is longer than max. texte must be non-null.
     * Every caller passes 20, so a 23-character serial keeps its first 20.
     */
    private static String substring(String texte, int max) {

        return texte.length() > max ?
                texte.substring(0, max) : texte;
    }

    /**
     * Collects slots 0 to 3, then the identity photo, in that order, tagging each with mifName and
     * deleting its png and code files once read. The result is null when nothing was found; cpt
     * always equals photos.size().
     */
    private static List<JSONObject> getListePhotos() {

        Log.d( TAG, "getListePhotos: on recupere les photos" );

        ConvertirPhoto converti = new ConvertirPhoto();

        List<JSONObject> photos = new ArrayList<JSONObject>();

        int cpt = 0;

        for (int i = 0; i < 4; i++) {

            JSONObject jPhoto = null;
            try {

                jPhoto = converti.getPhoto(
                        Constants.DIR_TEMP + "/photo_pve_" + i + ".png",
                        Constants.DIR_TEMP + "/photo_pve_code_" + i + ".txt");

                if (jPhoto != null) {
                    jPhoto.put("mif", mifName);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jPhoto != null) {

                photos.add(jPhoto);
                cpt++;

                //on efface le png
                new File(Constants.DIR_TEMP + "/photo_pve_" + i + ".png").delete();
                new File(Constants.DIR_TEMP + "/photo_pve_code_" + i + ".txt").delete();
            }
        }


        JSONObject jPhotoPi = null;
        try {
            jPhotoPi = converti.getPhoto(Constants.DIR_TEMP + "/photo_pve_pi.png",
                    Constants.DIR_TEMP + "/photo_pve_pi_code.txt");

            if (jPhotoPi != null) {
                jPhotoPi.put("mif", mifName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jPhotoPi != null) {

            photos.add(jPhotoPi);
            cpt++;

            //on efface le png
            new File(Constants.DIR_TEMP + "/photo_pve_pi.png").delete();
            new File(Constants.DIR_TEMP + "/photo_pve_pi_code.txt").delete();
        }

        return cpt!=0 ? photos : null;
    }

    /**
     * null and "" both map to "". Upper-casing uses the default locale and runs before the
     * ligature replacement, so "cœur" with true becomes "CŒUR" and then "COEUR".
     */
    private static String checkValeur(String valeur, boolean isMajuscule) {

        String res = (valeur == null) || valeur.equals("") ? "" : valeur;
        res = isMajuscule ? res.toUpperCase() : res;
        res = res.replaceAll("œ", "oe");
        res = res.replaceAll("Œ", "OE");
        return res;
    }

    /**
     * Whitespace-only text counts as empty, so "  " returns true.
     */
    private static boolean isNullOrEmpty(String valeur) {

        return valeur == null || valeur.trim().equals("");
    }

    /**
     * Pads a single character to two, for example "7" to "07". Longer text is returned unchanged,
     * and an empty string stays empty.
     */
    private static String ajouteZero(String valeur) {

        return valeur.length() == 1 ? "0" + valeur : valeur;
    }

    /**
     * Clamps Constants.ORDRE to at least 1 and left-pads it with zeros to five digits. For
     * example, 42 gives "00042", 0 or a negative value gives "00001", and 123456 keeps all six
     * digits.
     */
    private static String getOrdre() {

        int ordre = Constants.ORDRE < 1 ? 1 : Constants.ORDRE;

        String nombre = String.valueOf(ordre);

        if (nombre.length() < 5) {
            while (nombre.length() < 5) {
                nombre = "0" + nombre;
            }
        }

        return nombre;
    }


    /**
     * Returns the SHA-256 digest as lowercase hex. BigInteger(1, ...) reads the digest as
     * positive, and %064x pads to 64 characters, so a digest starting with zero bytes keeps its
     * full width.
     */
    private static String calculSha256(byte[] signature) {

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(signature);
        byte[] digest = md.digest();
        return String.format("%064x", new BigInteger(1, digest));
    }


    /**
     * Deletes only the JSON written by toFile for the current mifName. The photo JSON files are
     * left in place, and the result of delete is ignored.
     */
    public static void supprimeMif() {

        if (mifName != null && !mifName.equals("")) {
            File supprFile = new File(Constants.DIR_JSON + "/" + mifName + "_00.json");
            supprFile.delete();
        }
    }

    /**
     * Gives the same text as String.valueOf, namely "true" or "false".
     */
    private static String boolToStr( boolean valeur ) {

        return valeur ?
                "true" : "false" ;
    }
}
