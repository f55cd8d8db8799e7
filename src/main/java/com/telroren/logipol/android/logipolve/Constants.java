/*
 * Holds the app's global state as public static fields and sets it up when the app starts. init
 * builds a root folder in the app's external storage, or in internal storage when that cannot be
 * written, and derives every data folder from it. It then loads the saved settings from an
 * encrypted properties file in DIR_DATA and picks the development or internal folder set from the
 * EN_DEV value that was just loaded. It also reads device identity, deletes old documents and
 * logs, checks for a camera, starts GPS and registers a connectivity receiver that runs WSQueue
 * whenever the network returns. savePreferences writes the fields back to the same file, and
 * resetPreferences and resetConfig empty or shrink it; all of these need DIR_DATA, so init must
 * run first.
 */
package com.telroren.logipol.android.logipolve;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.logipolve.carteUtil.Carte;
import com.telroren.logipol.android.logipolve.objets.Agent;
import com.telroren.logipol.android.logipolve.objets.Arrete;
import com.telroren.logipol.android.logipolve.objets.Controle;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.Ville;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.util.AppareilPhoto;
import com.telroren.logipol.android.util.EncryptedProperties;
import com.telroren.logipol.android.util.GetAndroidVersion;
import com.telroren.logipol.android.util.Gps;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.WSQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class Constants {

	/**
	 * Name of the settings file. Load, save and both reset methods always look for it inside
	 * DIR_DATA.
	 */
	public static String PREF_FILE = "logipolPve.dat";
	
	/**
	 * Every DIR_ field below stays null until init assigns it, so nothing may build a path from
	 * these fields before init has run.
	 */
	public static String DIR_DATA; // Repertoire regroupant tous les fichiers important pour les differents transferts
	public static String DIR_TEMP; // Repertoire pour les fichiers temporaires
	public static String DIR_DEV_MIFS; // Repertoire des mifs (mode dev)
	public static String DIR_DEV_JSON; // Repertoire des json (mode dev)
	public static String DIR_DEV_CERTIFS; // Repertoire des certificats
	public static String DIR_DEV_FVV; // Repertoire des FVV
	public static String DIR_DEV_XSD; // Repertoire des XSD des mif
	public static String DIR_MIFS; // Repertoire des mifs
	public static String DIR_JSON; // Repertoire des json
	public static String DIR_CERTIFS; // Repertoire des certificats
	public static String DIR_FVV; // Repertoire des FVV
	public static String DIR_XSD; // Repertoire des XSD des mif
	public static String DIR_PHOTOS; // Repertoire des photos
	public static String DIR_LOGS; // Repertoire des logs
	public static String DIR_COMMUN; // Stocke les repertoires et fichier communs
	public static String DIR_PVE; // Repertoire du PVE
	public static String DIR_ROOT; // Repertoire racine de tous les fichiers logipol
	public static String DIR_CACHE;
	/**
	 * Set by init from whether the internal xsd folder can be written, not from whether the root
	 * folder can.
	 */
	public static boolean CAN_WRITE = false;
	/**
	 * Stays at -1 until init fills it from GetAndroidVersion.
	 */
	public static int ANDROID_VERSION = -1;
	public static int SOFTWARE_VERSION = 1; // La version software PDT
	/**
	 * Class-load time in seconds (milliseconds divided by 1000). It is replaced by the stored swDl
	 * value when the settings file has content, and resetConfig stores 1 there.
	 */
	public static long SOFTWARE_DL = (int) (new Date().getTime()/1000);
	public static long TS_BUILD_PRECEDENT = 0;

	public static String SOFTWARE_NAME = "1.0.0";
	public static String VERSION_LVE_ANTAI = "1.0.0";
	/**
	 * Built once when the class loads, giving "1.0.0.200603". Changing VERSION_LVE_ANTAI later
	 * does not update this value.
	 */
	public static String VERSION_LVE_TELROREN = VERSION_LVE_ANTAI + ".200603";
	public static String ANDROID_RELEASE = "-";
	public static String ANDROID_BASE_OS = "-";
	public static String ANDROID_ID;
	public static String ANDROID_BUILD = "-";
	/**
	 * Read from MobileToolkit in init. If the device returns null, an empty string or fifteen
	 * zeros, loadPreferences replaces it with the stored copy.
	 */
	public static String IMEI;
	public static boolean DEJA_UTILISE = false; 
	/**
	 * Defaults to true and is replaced by the stored enDev flag. After loading, init uses it to
	 * choose the folder set.
	 */
	public static boolean EN_DEV = true;
	public static boolean PEUT_SE_CONNECTER = false;
	public static boolean MAJ_AUTO = true;
	public static boolean TRANSFERT_AUTO = false;
	public static boolean PHOTO_DISPONIBLE = false;
	public static boolean NETWORK_DISPONIBLE = false;
	public static boolean PEUT_SCANNER_PI = true;
	public static boolean MODE_HORS_LIGNE = false;
	public static String CLE_CHIFFREMENT_CNT;
	/**
	 * loadPreferences raises any stored value below 1 up to 1.
	 */
	public static int ORDRE = 0;
	public static int DATE = 0;
	public static String SERVICE;
	public static String CODE_CLIENT;
	public static String TERMINAL_MODEL;
	public static String TERMINAL_MODEL_ANTAI = "SM-G390F";
	public static String QUALIFICATION;
	public static String MATRICULE;
	public static String VERSION_REF_JUSTICE;
	public static boolean AGENT_CONNECTE = false;
	public static String TERMINAL_NOM_LOGIPOL;
	public static String TERMINAL_ID_LOGIPOL;
	public static String LOGIPOL_SERVER_MAJ = "https://www.serveur-maj.example";
	public static boolean NEED_COPY = true;
	public static boolean A_PROPOSE_MAJ = false;

	public static Date DATE_DL_FVV;
	/**
	 * Starts at the current time so savePreferences can always format it. loadPreferences replaces
	 * it only when the matching key is stored.
	 */
	public static Date DATE_EXP_CLE_AGENT = new Date();
	public static Date DATE_EXP_CLE_CNT = new Date();
	public static Date DERNIERE_CONNEXION;
	public static Date DERNIERE_TRANSMISSION;
	public static String VERSION_FVV;

	public static boolean MESSAGES_LUS = false;
	public static boolean STOP_MESSAGE_TEL_SECURE = false;
	public static boolean STOP_MESSAGE_ERREUR_MIF = false;
	/**
	 * Message timestamps kept across launches through the tsMessagePM and tsMessageGeneral keys.
	 */
	public static long tsMessagePM = 0;
	public static long tsMessageGeneral = 0;

	public static final String TAG = "LOGIPOL_CONSTANTS_PVE";
	public static String ID_TERM_CNT;
	public static String ID_PAGE_CNT;
	public static String XSD_MIF;
	public static String VILLE;
	public static String RUE;
	public static String ID_CONNEXION_CONCENTRATEUR;
	public static int TAILLE_TEXTE_RECAP;

	public static Carte CARTE;
	/**
	 * Created in init; apn also sets PHOTO_DISPONIBLE at that time.
	 */
	public static AppareilPhoto apn;
	public static Gps gps;
	/**
	 * Keeps a reference to the receiver that initReseau registers.
	 */
	private static BroadcastReceiver networkReceiver;

	/**
	 * Shared caches with their tsConfig counters. Nothing in this class assigns the lists, so they
	 * stay null until other code fills them.
	 */
	public static Hashtable<String, List<Item>> hRues;

	public static List<Controle> listeControles;
	public static long tsConfigControles = 0;

	public static List<Item> listeMarques;
	public static long tsConfigMarques = 0;

	public static List<Item> listePays;
	public static long tsConfigPays = 0;

	public static List<Agent> listeAgents;
	public static long tsConfigAgents = 0;

	public static List<Arrete> listeArretes;
	public static long tsConfigArretes = 0;

	public static long tsConfigRues = 0;

	public static List<Ville> listeVilles;

	// Les repertoires sont crees au lancement
	public static void init(AppCompatActivity activity) {

		// All storage paths and system lookups in init go through this context.
		Context context = activity.getBaseContext();

		File f = new File(context.getExternalFilesDir(null).getPath() + "/logipolWeb"); //Cree un repertoire totalement realise en externe
		// creationRepertoire makes sure the folder exists and replaces a plain file of the same
		// name. Migration then copies any old shared-storage folder into it. Both steps run before
		// the write check and before loadPreferences, so a migrated settings file is found.
		creationRepertoire(f);
		deplaceRepertoire(f);
		// On verifie que l'on peut ecrire sur la carte sd...

		if (!f.canWrite()) {
			// Fallback root when the external one cannot be written: the app's internal files
			// directory. Every path below is derived from DIR_ROOT, so this choice decides where
			// all data lives.
			f = new File(context.getFilesDir().getPath() + "/logipolWeb"); //Cree un repertoire realise en interne
			// DIR_ROOT is taken from f after this block, so it points to whichever folder passed
			// or replaced the write check.
			creationRepertoire(f);
		}

		DIR_ROOT = f.getAbsolutePath();
		Log.d(TAG, "init: " + f);
		// Paths relative to DIR_ROOT. mkdirs creates missing parents, so "data/pve/mifs" would
		// also create data and data/pve, and the order of the entries does not matter.
		String []dirs = {
				"data","temp",  // Dossier bas niveau

				"data/pve",

				"data/pve/mifs", // Dossier des mifs
				"data/pve/json", // Dossier des json
				"data/pve/photos",
				"data/pve/logs",
				"data/pve/xsd",

				"data/commun",

				"data/pve/certificats",
				"data/pve/fvv",
		};

		// Folders that already exist are skipped, and a failed mkdirs is not reported.
		for (int i=0; i<dirs.length; i++) {
			f = new File(DIR_ROOT + "/" + dirs[i]);
			if (!f.exists()) f.mkdirs();
		}

		// Si le repertoire des mifs interne n'existe pas, je le cree
		File dfmifs = new File(context.getFilesDir().getAbsolutePath() + File.separator + "mifs");
		// These internal folders are created even in development mode, so both folder sets exist
		// whatever EN_DEV turns out to be.
		if (! dfmifs.exists()) {
			dfmifs.mkdirs();
		}
		// Si le repertoire des json interne n'existe pas, je le cree
		File dfjson = new File(context.getFilesDir().getAbsolutePath() + File.separator + "json");
		if (! dfjson.exists()) {
			dfjson.mkdirs();
		}

		// Si le repertoire du certifs interne n'existe pas, je le cree
		File dfcert = new File(context.getFilesDir().getAbsolutePath() + File.separator + "certificats");
		if (! dfcert.exists()) {
			dfcert.mkdirs();
		}

		// Si le repertoire des xsds interne n'existe pas, je le cree
		File dfxsds = new File(context.getFilesDir().getAbsolutePath() + File.separator + "xsd");
		if (! dfxsds.exists()) {
			dfxsds.mkdirs();
		}

		// Si le repertoire du fvv interne n'existe pas, je le cree
		File dffvv = new File(context.getFilesDir().getAbsolutePath() + File.separator + "fvv");
		if (! dffvv.exists()) {
			dffvv.mkdirs();
		}

	 	// Derived paths. For example, a root ending in /logipolWeb gives DIR_PVE ending in
	 	// /logipolWeb/data/pve and DIR_DEV_MIFS ending in /logipolWeb/data/pve/mifs.
	 	DIR_DATA = new File(DIR_ROOT + "/data").getAbsolutePath();
	 	DIR_PVE = new File(DIR_DATA + "/pve").getAbsolutePath();
		DIR_DEV_MIFS = new File(DIR_PVE + "/mifs").getAbsolutePath();
		DIR_DEV_JSON = new File(DIR_PVE + "/json").getAbsolutePath();
		DIR_DEV_CERTIFS = new File(DIR_PVE + "/certificats").getAbsolutePath();
		DIR_DEV_FVV = new File(DIR_PVE + "/fvv").getAbsolutePath();
		DIR_DEV_XSD = new File(DIR_PVE + "/xsd").getAbsolutePath();
		DIR_PHOTOS = new File(DIR_PVE + "/photos").getAbsolutePath();
		DIR_LOGS = new File(DIR_PVE + "/logs").getAbsolutePath();
		// Internal-storage set. The EN_DEV block below replaces it with the DIR_DEV_ folders when
		// development mode is on.
		DIR_MIFS = new File(context.getFilesDir().getAbsolutePath() + File.separator + "mifs").getAbsolutePath();
		DIR_JSON = new File(context.getFilesDir().getAbsolutePath() + File.separator + "json").getAbsolutePath();
		DIR_CERTIFS = new File(context.getFilesDir().getAbsolutePath() + File.separator + "certificats").getAbsolutePath();
		DIR_FVV = new File(context.getFilesDir().getAbsolutePath() + File.separator + "fvv").getAbsolutePath();
		DIR_XSD = new File(context.getFilesDir().getAbsolutePath() + File.separator + "xsd").getAbsolutePath();
		CAN_WRITE = new File(context.getFilesDir().getAbsolutePath() + File.separator + "xsd").canWrite();
	 	DIR_TEMP = new File(DIR_ROOT + "/temp").getAbsolutePath();
		DIR_COMMUN = new File(DIR_DATA + "/commun").getAbsolutePath();
		// Read before loadPreferences so that method can decide whether the device IMEI or the
		// stored one is kept.
		IMEI = MobileToolkit.getImei(context);

		// Must follow the DIR_DATA assignment because the settings file lives there. If the file
		// is missing or empty, the current defaults are written instead, which leaves EN_DEV at
		// true.
		loadPreferences();

		// EN_DEV now holds the loaded value. On a first launch it is still true, so the folders
		// under DIR_PVE are used.
		if (Constants.EN_DEV) {
			DIR_MIFS = DIR_DEV_MIFS;
			DIR_JSON = DIR_DEV_JSON;
			DIR_CERTIFS = DIR_DEV_CERTIFS;
			DIR_FVV = DIR_DEV_FVV;
			DIR_XSD = DIR_DEV_XSD;
		}

		ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Version details come from the helper and are logged below for diagnostics.
		GetAndroidVersion getAndroidVersion = new GetAndroidVersion();
		ANDROID_VERSION = getAndroidVersion.getVersion();
		ANDROID_BUILD = getAndroidVersion.getBuild();
		ANDROID_RELEASE = getAndroidVersion.getRelease();
		ANDROID_BASE_OS = getAndroidVersion.getBaseOs();
		TERMINAL_MODEL = MobileToolkit.getTelephoneModele();

		Log.d(TAG, "Version :" + getAndroidVersion.getVersion());
		Log.d(TAG, "Build :" + getAndroidVersion.getBuild());
		Log.d(TAG, "Release :" + getAndroidVersion.getRelease());
		Log.d(TAG, "Base OS :" + getAndroidVersion.getBaseOs());

		// J'efface les documents de plus de 2 jours
		File dir = new File(DIR_DATA + "/documents");
		// Cutoff two days before now. If the app starts on the tenth at 09:00, documents last
		// modified before the eighth at 09:00 are deleted.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -2);
		videDir(dir, cal.getTimeInMillis());
		videDir(new File(DIR_TEMP), 0);

		//Efface les logs datant de plus de 15 jours
		trieRepertoireLogs();

		// Je verifie qu'il y a une appareil photo.
		apn = new AppareilPhoto(activity);
		// Records whether a camera is available, as reported by the AppareilPhoto instance that is
		// kept in apn.
		PHOTO_DISPONIBLE = apn.estDisponible();

		//Je lance le gps
		Constants.gps = new Gps(context);

		// Je mets en place l'observation de la connexion reseau

		if (context != null) initReseau(context);

	}


	// Copie l'ancien repertoire logipolWeb du stockage externe vers le repertoire f, puis supprime l'ancien
	private static void deplaceRepertoire(File f) {
		// Old location: a logipolWeb folder at the root of shared external storage rather than in
		// the app's own folder.
		File externe = new File(Environment.getExternalStorageDirectory().getPath() + "/logipolWeb");
		File ancienPve = new File(Environment.getExternalStorageDirectory().getPath() + "/logipolWeb/data/pve");
		String cmd;

		Log.d(TAG, "deplaceRepertoire: an " + (externe.exists() && ancienPve.exists()));
		// Migration only happens when both the old root and its data/pve folder exist.
		if (externe.exists() && ancienPve.exists()) {
			try {
				// Copies the whole old tree into the new root. If the copy throws an IOException,
				// nothing is deleted and the trace is printed.
				PveToolkit.copyDirectory(externe, f);

				if (ancienPve.exists() && ancienPve.isDirectory()) {
					File fps = new File(Environment.getExternalStorageDirectory().getPath() + "/logipolWeb/data/logipolFps.dat");
					File v5 = new File(Environment.getExternalStorageDirectory().getPath() + "/logipolWeb/data/logipolV5.dat");
					File pve = new File(Environment.getExternalStorageDirectory().getPath() + "/logipolWeb/data/logipolPve.dat");

					// logipolPve.dat has just been deleted, so the choice below depends in
					// practice on the other two .dat files. If either is still there, only
					// data/pve is removed and their data stays; otherwise the whole old root is
					// removed.
					pve.delete();

					cmd = "rm -r ";

					if (fps.exists() || pve.exists() || v5.exists()) {
						cmd += ancienPve.getAbsolutePath();
					} else {
						cmd += externe.getAbsolutePath();
					}

					try {
						Runtime runtime = Runtime.getRuntime();
						// Starts an external rm process without waiting for it to finish. A
						// failure to start it is ignored.
						runtime.exec(cmd);

					} catch (IOException e) {
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void loadPreferences() {
		InputStream fis = null;

		try {
			// Same location that savePreferences writes to, so DIR_DATA must already be set.
			File prefsFile = new File(DIR_DATA, PREF_FILE);

			if (prefsFile.exists()) {
				// An empty file counts as missing. After resetPreferences empties it, the next
				// load rewrites the file from the current field values.
				if (prefsFile.length() != 0) {
					EncryptedProperties p = new EncryptedProperties("PREFS_LOAD_KEY_PLACEHOLDER");

					fis = new FileInputStream(prefsFile);

					// The key string given to EncryptedProperties is used to decrypt the content
					// while the file is read.
					p.load(fis);
					Log.i(TAG, "prop ---> " + p);

					// Each field is copied from its key in order. If any parse throws, the catch
					// logs it and the remaining fields keep their current values.
					SOFTWARE_DL = p.getPropertyLong("swDl");
					A_PROPOSE_MAJ = p.getPropertyBoolean("aProposeMaj");
					TS_BUILD_PRECEDENT = p.getPropertyLong("tsBuildPrecedent");
					// Stored values below 1 become 1: a stored 0 loads as 1, and a stored 5 stays
					// 5.
					ORDRE = (p.getPropertyInt("ordre")>=1) ? p.getPropertyInt("ordre") : 1;
					DATE = p.getPropertyInt("date");
					DEJA_UTILISE = p.getPropertyBoolean("dejaUtilise");
					EN_DEV = p.getPropertyBoolean("enDev");
					MAJ_AUTO = p.getPropertyBoolean("majAuto");
					NEED_COPY = p.getPropertyBoolean("needCopy");
					TRANSFERT_AUTO = p.getPropertyBoolean("transfertAuto");
					CODE_CLIENT = p.getProperty("codeClient");
					TERMINAL_NOM_LOGIPOL = p.getProperty("terminalNomLogipol");
					TERMINAL_ID_LOGIPOL = p.getProperty("terminalIdLogipol");
					PEUT_SE_CONNECTER = p.getPropertyBoolean("peutSeConnecter");
					// Dates are parsed only when their key is present; otherwise the value set at
					// class load is kept. The pattern must match the DATE_FORMAT used by
					// savePreferences.
					if (p.getProperty("expCleAgent") != null) DATE_EXP_CLE_AGENT = Constants.DATE_FORMAT.parse(p.getProperty("expCleAgent"));
					if (p.getProperty("expCleCnt") != null) DATE_EXP_CLE_CNT = Constants.DATE_FORMAT.parse(p.getProperty("expCleCnt"));
					SERVICE = p.getProperty("service");
					QUALIFICATION = p.getProperty("qualification");
					MATRICULE = p.getProperty("matricule");
					if (p.getProperty("derniereConnexion") != null) DERNIERE_CONNEXION = Constants.DATE_TIME_FORMAT.parse(p.getProperty("derniereConnexion"));
					if (p.getProperty("derniereTransmission") != null) DERNIERE_TRANSMISSION = Constants.DATE_TIME_FORMAT.parse(p.getProperty("derniereTransmission"));
					MESSAGES_LUS = p.getPropertyBoolean("messagesLus");
					STOP_MESSAGE_TEL_SECURE = p.getPropertyBoolean("stopMsgTelSecure");
					STOP_MESSAGE_ERREUR_MIF = p.getPropertyBoolean("stopMsgErreurMif");
					tsMessagePM = p.getPropertyLong("tsMessagePM");
					tsMessageGeneral = p.getPropertyLong("tsMessageGeneral");
					ID_TERM_CNT = p.getProperty("idTermCnt");
					ID_PAGE_CNT = p.getProperty("idPageCnt");
					CLE_CHIFFREMENT_CNT = p.getProperty("cleChiffrementCnt");
					VERSION_REF_JUSTICE = p.getProperty("versionRefJustice");
					VERSION_FVV = p.getProperty("versionFVV");
					if (p.getProperty("dateDLFVV") != null) DATE_DL_FVV = Constants.DATE_FORMAT.parse(p.getProperty("dateDLFVV"));
					XSD_MIF = p.getProperty("xsdMif");
					VILLE = p.getProperty("ville");
					RUE = p.getProperty("rue");
					TAILLE_TEXTE_RECAP = p.getPropertyInt("tailleTexteRecap");

					// The stored IMEI is used only when the device gave none, an empty string or
					// fifteen zeros.
					if (Constants.IMEI == null || Constants.IMEI.equals("") || Constants.IMEI.equals("000000000000000")) Constants.IMEI = p.getProperty("imei");

				} else savePreferences();
			} else savePreferences();
		} catch (Exception e) {
			// Errors are only logged. The app continues with defaults or with fields that were
			// only partly loaded.
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// The stream is closed in every case, including after a failed parse.
			if(fis != null) try {
				fis.close();
			} catch (IOException ie) {
				Log.e(TAG, ie.getMessage(), ie);
			}
		}
	}

	/**
	 * Rewrites the whole file from the current static fields, using the same keys that
	 * loadPreferences reads.
	 */
	public static void savePreferences() {

		File prefsFile = null;
		OutputStream fos = null;

		try {
			prefsFile = new File(Constants.DIR_DATA, PREF_FILE);
			// Opening the stream empties the file at once. If a later step throws, the file can be
			// left empty, and the next load then treats it as missing.
			fos = new FileOutputStream(prefsFile);

			EncryptedProperties p = new EncryptedProperties("PREFS_KEY_PLACEHOLDER");

			p.setProperty("terminalId", "Fournisseur-" + ANDROID_ID + "-");
			p.setProperty("swDl", Constants.SOFTWARE_DL);
			p.setProperty("aProposeMaj", Constants.A_PROPOSE_MAJ);
			p.setProperty("tsBuildPrecedent", Constants.TS_BUILD_PRECEDENT);
			p.setProperty("dejaUtilise", Constants.DEJA_UTILISE);
			p.setProperty("enDev", Constants.EN_DEV);
			p.setProperty("majAuto", Constants.MAJ_AUTO);
			p.setProperty("needCopy", Constants.NEED_COPY);
			p.setProperty("transfertAuto", Constants.TRANSFERT_AUTO);
			p.setProperty("codeClient", Constants.CODE_CLIENT);
			p.setProperty("terminalNomLogipol", Constants.TERMINAL_NOM_LOGIPOL);
			p.setProperty("terminalIdLogipol", Constants.TERMINAL_ID_LOGIPOL);
			p.setProperty("peutSeConnecter", Constants.PEUT_SE_CONNECTER);
			p.setProperty("ordre", Constants.ORDRE);
			p.setProperty("date", Constants.DATE);
			// The two key-expiry dates are never null in the shown code, so they are always
			// written.
			p.setProperty("expCleAgent", Constants.DATE_FORMAT.format(Constants.DATE_EXP_CLE_AGENT));
			p.setProperty("expCleCnt", Constants.DATE_FORMAT.format(Constants.DATE_EXP_CLE_CNT));
			p.setProperty("service", Constants.SERVICE);
			p.setProperty("qualification", Constants.QUALIFICATION);
			p.setProperty("matricule", Constants.MATRICULE);
			// Optional dates are written only when set, which matches the null checks on load.
			if (Constants.DERNIERE_CONNEXION != null) p.setProperty("derniereConnexion", Constants.DATE_TIME_FORMAT.format(Constants.DERNIERE_CONNEXION));
			if (Constants.DERNIERE_TRANSMISSION != null) p.setProperty("derniereTransmission", Constants.DATE_TIME_FORMAT.format(Constants.DERNIERE_TRANSMISSION));
			p.setProperty("messagesLus", Constants.MESSAGES_LUS);
			p.setProperty("stopMsgTelSecure", Constants.STOP_MESSAGE_TEL_SECURE);
			p.setProperty("stopMsgErreurMif", Constants.STOP_MESSAGE_ERREUR_MIF);
			p.setProperty("tsMessagePM", Constants.tsMessagePM);
			p.setProperty("tsMessageGeneral", Constants.tsMessageGeneral);
			p.setProperty("idTermCnt", Constants.ID_TERM_CNT);
			p.setProperty("idPageCnt", Constants.ID_PAGE_CNT);
			p.setProperty("cleChiffrementCnt",Constants.CLE_CHIFFREMENT_CNT);
			p.setProperty("versionRefJustice", Constants.VERSION_REF_JUSTICE);
			p.setProperty("versionFVV", Constants.VERSION_FVV);
			if (DATE_DL_FVV != null) p.setProperty("dateDLFVV", Constants.DATE_FORMAT.format(DATE_DL_FVV));
			p.setProperty("xsdMif", Constants.XSD_MIF);
			p.setProperty("ville", Constants.VILLE);
			p.setProperty("rue", Constants.RUE);
			p.setProperty("tailleTexteRecap", Constants.TAILLE_TEXTE_RECAP);

			// Uses the same validity test as loadPreferences, so an empty or all-zero IMEI is
			// never stored.
			if (Constants.IMEI != null && !Constants.IMEI.equals("") && !Constants.IMEI.equals("000000000000000")) p.setProperty("imei", Constants.IMEI);

			// The properties are encrypted and written through the open stream; the finally block
			// closes it.
			p.store(fos, "Preference utilisateur PVE");
			Log.i(TAG, "prop sauvegardée ---> " + p);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if(fos != null) try {
				fos.close();
			} catch (IOException ie) {
				Log.e(TAG, ie.getMessage(), ie);
			}
		}
	}

	public static void updatePreferences() {

	}

	// Vide le fichier de preferences
	public static void resetPreferences() {
		File prefsFile = new File(Constants.DIR_DATA, PREF_FILE);
		PrintWriter pw = null;
		try {
			// Creating the PrintWriter empties the file. The next loadPreferences then sees length
			// 0 and writes the defaults again.
			pw = new PrintWriter(prefsFile);
			pw.print("");
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	// Reinitialise la configuration en ne conservant que le code client et l'indicateur de premiere utilisation
	public static void resetConfig() {

		// The file is emptied first and then rewritten with only three keys.
		File prefsFile = new File(Constants.DIR_DATA, PREF_FILE);
		try {
			PrintWriter pw = new PrintWriter(prefsFile);
			pw.print("");
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		OutputStream fos = null;
		try {
			fos = new FileOutputStream(prefsFile);

			EncryptedProperties p = new EncryptedProperties("PREFS_KEY_PLACEHOLDER");

			// Only swDl (set to 1), codeClient and dejaUtilise are written. The in-memory fields
			// are left unchanged until the next load.
			p.setProperty("swDl", 1);
			p.setProperty("codeClient", Constants.CODE_CLIENT);
			p.setProperty("dejaUtilise", Constants.DEJA_UTILISE);

			p.store(fos, "Preference utilisateur PVE");
			Log.i(TAG, "prop sauvegardée ---> " + p);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if(fos != null) try {
				fos.close();
			} catch (IOException ie) {
				Log.e(TAG, ie.getMessage(), ie);
			}
		}
	}

	private static void initReseau(Context context) {
		// Runs on every connectivity broadcast and updates NETWORK_DISPONIBLE, which other code
		// shares.
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// L'intent contient la reponse complète du service
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				// On récupère l'état du réseau
				NETWORK_DISPONIBLE = !noConnectivity;

				// Each time the network comes back, WSQueue.run is started from the receiver.
				if (NETWORK_DISPONIBLE) WSQueue.run();
			}
		};
		//on enregistre le receiver
		context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	// Efface les fichiers du repertoire modifies avant supprAV
	private static void videDir(File dir, long supprAV) {
		// A null folder or an unreadable listing makes the method do nothing.
		if (dir == null) return;
		File[] files = dir.listFiles();
		if (files == null) return;

		for(int i=0;i<files.length;i++){
			// Only direct children are checked, and a file is deleted only when its time is
			// strictly before the cutoff. File.delete cannot remove a subfolder that still holds
			// files.
			if(files[i].lastModified() < supprAV){
				Log.i(TAG, "delete " + files[i].getName());
				files[i].delete();
			}
		}

	}

	/**
	 * Uses mkdir, not mkdirs, so the parent folder must already exist. A plain file with the same
	 * name is deleted and replaced by a folder.
	 */
	private static void creationRepertoire(File f) {
		if (!f.exists()) {
			f.mkdir();
		} else if(f.isFile()) {
			f.delete();
			f.mkdir();
		}
	}

	/**
	 * Efface les logs de plus de 15 jours
	 * */
	private static void trieRepertoireLogs() {
		// The cutoff is worked out again for each file. A log last changed 16 days ago is deleted,
		// while one from 14 days ago is kept.
		File dirLogs = new File(DIR_LOGS);
		if (dirLogs.isDirectory()) {
			File[] logs = dirLogs.listFiles();
			for (File log : logs) {
				Date dateLog = new Date(log.lastModified());
				if (dateLog.before(DateUtil.ajouteJours(new Date(), -15))) {
					log.delete();
				}
			}
		}

	}

	/**
	 * Shared formatters. DATE_FORMAT and DATE_TIME_FORMAT must stay the same as the patterns used
	 * to write the settings file, or stored dates will fail to parse on load.
	 */
	public static final SimpleDateFormat DATE_FORMAT_MIF = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat DATE_FORMAT_LICENCE = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	public static final int CODE_TERMINAL_ROOTE = 1000;
	public static final int CODE_TERMINAL_NON_XCOVER4 = 1001;

}
