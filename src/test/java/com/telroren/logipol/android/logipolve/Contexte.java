package com.telroren.logipol.android.logipolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.telroren.logipol.android.logipolve.carteUtil.Carte;
import com.telroren.logipol.android.logipolve.objets.Agent;
import com.telroren.logipol.android.logipolve.objets.Natinf;
import com.telroren.logipol.android.logipolve.objets.Ville;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.OperationsListes;
import com.telroren.logipol.android.util.FileUtil;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.backoffice.BackOffice;
import stubs.carte.CarteLogicielle;

/**
 * Shared setup of the screen tests (Robolectric, card stand-in of stubs/host running).
 * <ul>
 * <li>{@link #demarre()}: the app's start as the start screen does it: a BaseActivityLVe created
 * (it starts the card middleware stand-in), {@code Constants.init}, the agents list (one agent,
 * {@link #agent()}, with the card's matricule), {@code Constants.CARTE = Carte.getInstance(..)};
 * the card is fresh (PIN carte.pin with all its tries) and nobody is connected; the location
 * permission the card system asks for is already granted. Gives the created screen.</li>
 * <li>{@link #attend}: runs the paused main looper until a condition holds (work of Carte's threads
 * and of the stand-in server comes back to it), failing after 20 s.</li>
 * <li>{@link #dialogue(String)}: waits for a shown dialog whose message holds a text.
 * {@link #message}, {@link #champ}: its message and its i-th input field.</li>
 * <li>{@link #presenteCarte()}: the agent taps the card (taken away first if still there) and the
 * PIN dialog comes; {@link #valide} types a code in a dialog and presses "Valider".</li>
 * <li>{@link #connecteAgent()}: the whole login with the right PIN, up to the card licence refusal;
 * then, as every test does behind that licence check, {@code Constants.AGENT_CONNECTE = true}.</li>
 * </ul>
 * Statics (Constants, Carte and its card session, the stand-in's server) live on from test to test
 * in one Robolectric sandbox; these helpers start each test from the same state.
 */
public final class Contexte {

    public static final String PIN = CarteLogicielle.codePin();
    public static final String MESSAGE_PIN = "Veuillez renseigner le code d'accès à la carte";
    public static final String MESSAGE_LICENCE = "La licence de la carte est expirée";

    private Contexte() {
    }

    public static BaseActivityLVe demarre() {
        carteNeuve();
        BaseActivityLVe ecran = Robolectric.buildActivity(BaseActivityLVe.class).setup().get();
        Constants.init(ecran);
        Constants.listeAgents = new ArrayList<>();
        Constants.listeAgents.add(agent());
        Constants.CARTE = Carte.getInstance(ecran);
        // Carte looks for a card on AsyncTask's serial executor: the card is tapped after that.
        CountDownLatch fin = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fin::countDown);
        attend("démarrage de la carte", () -> fin.getCount() == 0);
        return ecran;
    }

    /** Nobody connected, a fresh card; the location permission the card system asks for granted. */
    public static void carteNeuve() {
        Constants.AGENT_CONNECTE = false;
        BlockData.agentVerbalisateur = null;
        CarteLogicielle.get().reinitialise();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static Agent agent() {
        return new Agent("1", "APM", CarteLogicielle.matricule(), "DUPONT Jean", "DUPONT", "Jean");
    }

    public static void attend(String quoi, BooleanSupplier condition) {
        long limite = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                fail("attendu : " + quoi);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static AlertDialog dialogue(String texte) {
        AlertDialog[] trouve = new AlertDialog[1];
        attend("dialogue « " + texte + " »", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && message(d).contains(texte)) {
                    trouve[0] = (AlertDialog) d;
                }
            }
            return trouve[0] != null;
        });
        return trouve[0];
    }

    public static String message(Dialog d) {
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    public static EditText champ(Dialog d, int i) {
        List<EditText> champs = new ArrayList<>();
        cherche(d.getWindow().getDecorView(), champs);
        return champs.get(i);
    }

    private static void cherche(View v, List<EditText> champs) {
        if (v instanceof EditText) {
            champs.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                cherche(((ViewGroup) v).getChildAt(i), champs);
            }
        }
    }

    public static AlertDialog presenteCarte() {
        CarteLogicielle carte = CarteLogicielle.get();
        if (carte.estPresente()) {
            carte.retire();
            attend("carte retirée", () -> Constants.CARTE.getSerialNumber().equals("Carte invalide"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        carte.presente();
        return dialogue(MESSAGE_PIN);
    }

    public static void valide(AlertDialog d, String... codes) {
        for (int i = 0; i < codes.length; i++) {
            champ(d, i).setText(codes[i]);
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void connecteAgent() {
        valide(presenteCarte(), PIN);
        dialogue(MESSAGE_LICENCE);
        Constants.AGENT_CONNECTE = true;
    }

    // ---------------------------------------------------------------- back office


    public static final String CODE_CLIENT = "LVE001";

    private static Context contexte;

    public static void prepare() throws Exception {
        BackOffice.demarre();
        BlockData.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AppCompatActivity activite = Robolectric.buildActivity(AppCompatActivity.class).get();
        contexte = activite.getBaseContext();
        Constants.init(activite);
        // Chaque test a ses propres dossiers : FileProvider ne doit pas garder les racines d'un test précédent.
        Field racines = FileProvider.class.getDeclaredField("sCache");
        racines.setAccessible(true);
        ((Map<?, ?>) racines.get(null)).clear();
        Constants.CODE_CLIENT = CODE_CLIENT;
        Constants.NETWORK_DISPONIBLE = true;
        Constants.MODE_HORS_LIGNE = false;
    }

    /**
     * Ce que le démarrage fournit aux écrans de saisie : le référentiel natinf du serveur, là où le
     * téléchargement le range, ses listes passées par OperationsListes, et l'agent de la carte connecté.
     */
    public static void prepareSaisie() throws Exception {
        prepare();
        Files.copy(new File("stubs/data/backoffice/natinf.sql").toPath(), new File(Constants.DIR_PVE, "fichierNatinf.sql").toPath());
        for (String nom : new String[]{"listeAgents", "listeVilles", "listeRues", "listePays", "listeMarques", "listeControles", "listeArretes"}) {
            JSONObject liste = BackOffice.liste(nom);
            OperationsListes.saveListe(liste.getJSONArray("liste"), liste.getLong("ts"), nom);
        }
        Constants.listeAgents = OperationsListes.getListeAgents(OperationsListes.getListe("listeAgents"));
        Constants.listeVilles = OperationsListes.getListeVilles(OperationsListes.getListe("listeVilles"));
        Constants.hRues = OperationsListes.getListeRues(OperationsListes.getListe("listeRues"));
        Constants.listePays = OperationsListes.getListe(OperationsListes.getListe("listePays"), "libelle", "pays");
        Constants.listeMarques = OperationsListes.getListe(OperationsListes.getListe("listeMarques"), "libelle", "marques");
        Constants.listeControles = OperationsListes.getListeControles(OperationsListes.getListe("listeControles"));
        Constants.listeArretes = OperationsListes.getListeArretes(OperationsListes.getListe("listeArretes"));
        // La licence de la carte est refusée par son substitut : le test connecte l'agent lui-même.
        for (Agent agent : Constants.listeAgents) {
            if (agent.getMatricule().equals("123456")) BlockData.agentVerbalisateur = agent;
        }
        Constants.AGENT_CONNECTE = true;
    }

    /**
     * Un MIF en attente d'envoi, comme Mif.toFile et CryptoUtil le laissent : DIR_JSON/&lt;nom&gt;.json
     * ({"mifJson":...}) et DIR_MIFS/&lt;nom&gt;.P7M. Rend son nom, unique
     * sauf s'il est donné.
     */
    public static String mifEnAttente() throws Exception {
        return mifEnAttente("PDA_P0042_123456_" + System.nanoTime() + "_00");
    }

    public static String mifEnAttente(String nom) throws Exception {
        FileUtil.serializeJSON(new File(Constants.DIR_JSON, nom + ".json"),
                new JSONObject().put("mifJson", new JSONObject().put("idMif", nom).put("natinf", 201)));
        Files.write(new File(Constants.DIR_MIFS, nom + ".P7M").toPath(), ("P7M de " + nom).getBytes(StandardCharsets.UTF_8));
        return nom;
    }

    /**
     * La première photo du MIF en attente d'envoi, DIR_PHOTOS/&lt;mif&gt;_photo_0.json comme Mif.toFile l'écrit :
     * photo_pve_0.png, le nom de la première photo de chaque MIF. Rend ce nom.
     */
    public static String photoEnAttente(String nomMif) throws Exception {
        String nom = "photo_pve_0.png";
        FileUtil.serializeJSON(new File(Constants.DIR_PHOTOS, nomMif + "_photo_0.json"),
                new JSONObject().put("nom", nom).put("contenu", "iVBORw0KGgo=").put("mif", nomMif));
        return nom;
    }

    /** La dernière position connue du GPS que lit Constants.gps. */
    public static void positionGps(double latitude, double longitude) {
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) contexte.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, position);
    }

    /**
     * Fait tourner le fil principal (réponses des AsyncTask, messages) jusqu'à ce que la condition soit vraie,
     * pendant que le serveur et les tâches de fond travaillent ; échoue après 20 s.
     */
    public static void attend(Callable<Boolean> condition) throws Exception {
        long fin = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > fin) fail("condition jamais remplie");
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Les textes affichés dans la fenêtre de l'activité, snackbars comprises, un par ligne. */
    public static String textes(Activity activite) {
        StringBuilder textes = new StringBuilder();
        ajouteTextes(activite.getWindow().getDecorView(), textes);
        return textes.toString();
    }

    private static void ajouteTextes(View vue, StringBuilder textes) {
        if (vue instanceof TextView) textes.append(((TextView) vue).getText()).append('\n');
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) ajouteTextes(((ViewGroup) vue).getChildAt(i), textes);
        }
    }

    // ---------------------------------------------------------------- MIF signés (issue 8)

    /**
     * Ce que le provisioning et le CNT donnent au démarrage pour écrire un MIF signé (client LVE001 du back office) :
     * terminal, page, service, version des XSD et le certificat du CNT (cnt.pem) dans DIR_CERTIFS.
     */
    public static void configurationCnt() throws Exception {
        Constants.ID_TERM_CNT = "000017";
        Constants.ID_PAGE_CNT = "P0042";
        Constants.SERVICE = "PM76242";
        Constants.XSD_MIF = "2.9";
        Constants.CLE_CHIFFREMENT_CNT = "cnt.pem";
        Files.copy(new File("stubs/data/backoffice/ressources/cnt.pem").toPath(), new File(Constants.DIR_CERTIFS, "cnt.pem").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Le lot de test de l'administration (bouton « générer ») : nb MIF de natinf 201 signés par la carte ; attend le dernier. */
    public static void lotDeTest(ParametresAdministration administration, int nb) {
        int avant = new File(Constants.DIR_MIFS).list().length;
        administration.findViewById(R.id.btn_genere_mifs).performClick();
        valide((AlertDialog) ShadowDialog.getLatestDialog(), String.valueOf(nb));
        attend("lot de test", () -> new File(Constants.DIR_MIFS).list().length == avant + nb
                && !ParametresAdministration.progressSpinner.isShowing());
    }

    /** Un P7M ouvert avec la clé du CNT (stubs/data/backoffice/cnt.key) : le message signé qu'il enveloppe. */
    public static org.bouncycastle.mail.smime.SMIMESigned ouvreP7m(File p7m) throws Exception {
        java.security.PrivateKey cle;
        try (org.bouncycastle.openssl.PEMParser pem = new org.bouncycastle.openssl.PEMParser(new java.io.FileReader("stubs/data/backoffice/cnt.key"))) {
            cle = new org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter().getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) pem.readObject());
        }
        byte[] clair = new org.bouncycastle.cms.CMSEnvelopedData(Files.readAllBytes(p7m.toPath())).getRecipientInfos().getRecipients()
                .iterator().next().getContent(new org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient(cle));
        return new org.bouncycastle.mail.smime.SMIMESigned(new javax.mail.internet.MimeBodyPart(new java.io.ByteArrayInputStream(clair)));
    }

    // ---------------------------------------------------------------- saisie (2) : contrevenant, photos, signatures

    /** L'écran que le parcours vient de démarrer (MoteurPve, CryptoUtil, Mif...), attendu puis créé. */
    public static <T extends Activity> T suivant(Class<T> ecran) {
        android.content.Intent[] intent = new android.content.Intent[1];
        attend(ecran.getSimpleName(), () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        org.junit.Assert.assertEquals(ecran.getName(), intent[0].getComponent().getClassName());
        return ouvre(ecran, intent[0]);
    }

    /** Un écran ouvert comme MoteurPve l'ouvre (sans extra, FLAG_ACTIVITY_NEW_TASK). */
    public static <T extends Activity> T ouvre(Class<T> ecran) {
        return ouvre(ecran, new android.content.Intent(RuntimeEnvironment.getApplication(), ecran).setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static <T extends Activity> T ouvre(Class<T> ecran, android.content.Intent intent) {
        org.robolectric.android.controller.ActivityController<T> cree = Robolectric.buildActivity(ecran, intent).create();
        // getCurrentFocus de Robolectric ne rend que ce qu'un test lui donne : le champ qui a le focus, comme sur un appareil.
        shadowOf(cree.get()).setCurrentFocus(cree.get().getWindow().getCurrentFocus());
        return cree.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    /** Un clic sur le bouton de l'écran, puis l'écran suivant. */
    public static <T extends Activity> T clic(Activity activite, int bouton, Class<T> ecran) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        activite.findViewById(bouton).performClick();
        return suivant(ecran);
    }

    public static void saisit(Activity ecran, int champ, String texte) {
        ((TextView) ecran.findViewById(champ)).setText(texte);
    }

    public static String texte(Activity ecran, int champ) {
        return ((TextView) ecran.findViewById(champ)).getText().toString();
    }

    /** Une saisie nouvelle (prepareSaisie), l'agent sur place : 12 Rue de l'Eglise, Ernemont-la-villette d'après le GPS. */
    public static void saisie() throws Exception {
        BlockData.reset();
        prepareSaisie();
        positionGps(49.4836, 1.6882);
    }

    /** La saisie de la natinf commencée comme la recherche la commence (MoteurPve.start), jusqu'au lieu constaté. */
    public static ConstatationInfActivity constatation(int natinf) throws Exception {
        saisie();
        RechercheNatinfActivity recherche = Robolectric.buildActivity(RechercheNatinfActivity.class).setup().get();
        com.telroren.logipol.android.logipolve.traitementSql.DataSource base = new com.telroren.logipol.android.logipolve.traitementSql.DataSource(recherche);
        base.open();
        BlockData.choixCategorie = base.getCategorie(natinf);
        new com.telroren.logipol.android.logipolve.traitement.MoteurPve().start(base.getNatinf(natinf), recherche);
        ConstatationInfActivity constatation = suivant(ConstatationInfActivity.class);
        attend(() -> texte(constatation, R.id.txt_nb_rue).equals("12"));
        return constatation;
    }

    /**
     * Une photo prise dans la première case vide : l'appareil photo du téléphone, un autre programme,
     * est joué ici (il écrit une image JPEG dans le fichier EXTRA_OUTPUT et rend RESULT_OK).
     */
    public static void photo(PrendrePhotoActivity ecran, int couleur) throws Exception {
        android.content.ComponentName appareil = new android.content.ComponentName("com.android.camera", "com.android.camera.Camera");
        android.content.IntentFilter prisePhoto = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        prisePhoto.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        shadowOf(ecran.getPackageManager()).addActivityIfNotPresent(appareil);
        shadowOf(ecran.getPackageManager()).addIntentFilterForActivity(appareil, prisePhoto);
        int avant = BlockData.compteurPhoto;
        android.widget.GridView grille = ecran.findViewById(R.id.gridview);
        grille.performItemClick(null, avant, avant);
        shadowOf(ecran).getNextStartedActivity();
        org.robolectric.shadows.ShadowActivity.IntentForResult prise = shadowOf(ecran).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals(1, prise.requestCode);
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(160, 120, android.graphics.Bitmap.Config.ARGB_8888);
        image.eraseColor(couleur);
        try (java.io.OutputStream sortie = ecran.getContentResolver().openOutputStream(prise.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            image.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, sortie);
        }
        shadowOf(ecran).receiveResult(prise.intent, Activity.RESULT_OK, null);
        attend(() -> ((com.telroren.logipol.android.logipolve.util.MyAdapter.Item) grille.getAdapter().getItem(avant)).photoPrise);
    }

    /** Une signature tracée du doigt dans la zone de signature de l'écran. */
    public static void signe(Activity ecran, int zone) {
        shadowOf(Looper.getMainLooper()).idle();
        View feuille = ((ViewGroup) ecran.findViewById(zone)).getChildAt(0);
        float l = feuille.getWidth();
        float h = feuille.getHeight();
        for (int i = 1; i < 10; i++) {
            int geste = i == 1 ? android.view.MotionEvent.ACTION_DOWN : i == 9 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            feuille.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i * 20, geste, l * i / 10, h * (i % 2 == 0 ? 0.3f : 0.7f), 0));
        }
    }

    /** Les parties du MIF (XML, signatures PNG) que le P7M enveloppe, sa signature vérifiée avec le certificat de la carte. */
    public static javax.mail.internet.MimeMultipart partiesDuMif(File p7m) throws Exception {
        org.bouncycastle.mail.smime.SMIMESigned signe = ouvreP7m(p7m);
        org.junit.Assert.assertTrue(signe.getSignerInfos().getSigners().iterator().next()
                .verify(new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder().build(CarteLogicielle.get().certificatSignature)));
        return (javax.mail.internet.MimeMultipart) signe.getContent().getContent();
    }

    // ---------------------------------------------------------------- saisie d'une infraction (#6)

    /**
     * prepareSaisie(), sans la session de carte qu'un test précédent a pu laisser au singleton Carte : à chaque
     * reprise d'écran BaseActivityLVe la revaliderait (carte bloquée : agent déconnecté). Ces tests n'ont pas de carte.
     */
    public static void prepareSaisieSansCarte() throws Exception {
        prepareSaisie();
        Constants.CARTE = null;
    }

    /** L'intent de l'écran lancé ensuite (par MoteurPve ou un startActivity) ; échoue si c'est un autre écran. */
    public static Intent lance(Class<? extends Activity> classe) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(classe.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Une nouvelle saisie (ni reprise, ni écran encore en attente) : « Rechercher » de ChoixInfActivity puis la
     * ligne de la natinf ; rend l'écran de constatation.
     */
    public static ConstatationInfActivity choisitNatinf(int code) {
        BlockData.bRepriseSaisie = false;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        Robolectric.buildActivity(ChoixInfActivity.class).setup().get().findViewById(R.id.btn_recherche_natinf).performClick();
        ListView natinfs = suivant(RechercheNatinfActivity.class).findViewById(R.id.listview_natinf);
        int ligne = 0;
        while (((Natinf) natinfs.getItemAtPosition(ligne)).getCodeNatinf() != code) ligne++;
        natinfs.performItemClick(null, ligne, ligne);
        return suivant(ConstatationInfActivity.class);
    }

    /** La constatation validée à sa date proposée, au 3 Rue de l'Eglise, Ernemont-la-villette. */
    public static void constate(ConstatationInfActivity constatation) {
        Spinner villes = constatation.findViewById(R.id.spinnerVilles);
        for (int i = 0; i < villes.getCount(); i++) {
            if (((Ville) villes.getItemAtPosition(i)).getLibelle().equals("Ernemont-la-villette")) villes.setSelection(i);
        }
        ((TextView) constatation.findViewById(R.id.autoCompleteTextViewRues)).setText("Rue de l'Eglise");
        ((TextView) constatation.findViewById(R.id.txt_nb_rue)).setText("3");
        constatation.findViewById(R.id.btn_type_vehicule).performClick();
    }

    /** La natinf choisie et constatée, jusqu'à l'écran du véhicule. */
    public static VehiculeActivity jusquAuVehicule(int code) {
        constate(choisitNatinf(code));
        return suivant(VehiculeActivity.class);
    }

    /** Le véhicule validé : une voiture française de la plaque donnée, marque Renault. */
    public static void valideVehicule(VehiculeActivity vehicule, String plaque) {
        ((TextView) vehicule.findViewById(R.id.txt_immat_vehicule)).setText(plaque);
        ((TextView) vehicule.findViewById(R.id.AutoCompleteTextViewMarques)).setText("Renault");
        vehicule.findViewById(R.id.btn_identite).performClick();
    }
}
