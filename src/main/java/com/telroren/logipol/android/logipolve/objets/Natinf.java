/*
 * Builds a fixed record from one database row whose columns all start with NI_. The constructor
 * reads each column by name from the cursor's current row. It turns integer flag columns into
 * booleans through intToBool, and text date columns into Date values through isNull and the shared
 * format. The getters then return those values, and there are no setters. The cursor is not kept
 * after construction, so the object holds only numbers, strings, dates and the format.
 */
package com.telroren.logipol.android.logipolve.objets;

import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Natinf implements Serializable {

	/**
	 * Used only by the date-parsing log call in the constructor; being static, it is not part of
	 * the serialized state.
	 */
	private static String TAG = "LOGIPOL_PVE_NATINF";
	
	/**
	 * Each field below is set once in the constructor from its NI_ column and never written again;
	 * a few names differ from their column, for example libelleNatinf comes from NI_Qualification
	 * and estNonPresentationPiece from NI_EstNPP.
	 */
	private int codeNatinf;
	private String categorie;
	private String codeCategorieNatinf;
	private String codeTypeNatinf;
	private String codeSousTypeNatinf;
	private int classeInfraction;
	private boolean casPieton;
	private int nbPoints;
	/**
	 * Both habilitation lists are kept as the raw stored strings; nothing in this class splits
	 * them into items.
	 */
	private String listeHabilitationCorps;
	private String listeHabilitationFonction;
	private String libelleNatinf;
	private String motsClesRecherche;
	private String textePrevuPar;
	private String texteReprimePar;
	/**
	 * Left null when NI_DateApplication is null or empty, or when parsing it throws
	 * ParseException; callers must check for null before comparing dates.
	 */
	private Date dateApplication;
	/**
	 * Follows the same null rules as dateApplication, and also stays null when parsing
	 * dateApplication failed, because both parses sit in one try block.
	 */
	private Date dateAbrogation;
	/**
	 * The three amounts are whole numbers read with getInt; no unit or scaling is applied here.
	 */
	private int montantForfaitaire;
	private int montantForfaitaireMajore;
	private int montantForfaitaireMinore;
	private boolean eligibleAmendeMinore;
	private boolean imputableConducteur;
	private boolean imputableTCG;
	private boolean imputableDonneurOrdres;
	private boolean imputableEmployeur;
	private boolean contrevenantPersonneMorale;
	private boolean interceptionObligatoire;
	private boolean eligibleContrevenantAbsent;
	private boolean eligibleSignatureModeParapheur;
	private boolean eligibleRetentionPermisConduire;
	private boolean eligibleAutorisationProvisoireCirculer;
	private boolean eligibleRepresentationVehiculeAuPlusTardLe;
	private boolean eligibleEnlevementDemande;
	private boolean eligibleImmobilisationVehicule;
	private boolean eligibleDepistageAlcoolemie;
	private boolean infosComplementairesObligatoire;
	/**
	 * typeAppareilControle and appareilControleObligatoire come from separate columns and are read
	 * independently, so the flag being true does not by itself make the type string non-null.
	 */
	private String typeAppareilControle;
	private boolean appareilControleObligatoire;
	/**
	 * Both bounds are read with getFloat, and seuilUniteMesure holds their unit as text; nothing
	 * here compares mini with maxi.
	 */
	private float seuilValeurMini;
	private float seuilValeurMaxi;
	private String seuilUniteMesure;
	private String rappel;
	private String modeAffichageRappel;
	private boolean saisieVehiculeObligatoire;
	private boolean infractionSansVehicule;
	private String statutTexteLocal;
	/**
	 * Kept as plain text and never used by the format field, which always parses with its own
	 * fixed pattern.
	 */
	private String formatDateInfraction;
	private boolean estNonPresentationPiece;
	
	/**
	 * An instance field, so each Natinf has its own parser, which is serialized with the object;
	 * it expects year-month-day separated by hyphens, and because SimpleDateFormat is lenient by
	 * default, an out-of-range month or day rolls over instead of failing.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd" );
	
	/**
	 * The cursor must already be on a row that has every NI_ column named below; each value is
	 * found by name through getColumnIndex, so the column order in the query does not matter.
	 */
	public Natinf(Cursor cursor){
		codeNatinf = cursor.getInt(cursor.getColumnIndex("NI_CodeNatinf"));
		categorie = cursor.getString(cursor.getColumnIndex("NI_Categorie"));
		codeCategorieNatinf = cursor.getString(cursor.getColumnIndex("NI_CodeCategorieNatinf"));
		codeTypeNatinf = cursor.getString(cursor.getColumnIndex("NI_CodeTypeNatinf"));
		codeSousTypeNatinf = cursor.getString(cursor.getColumnIndex("NI_CodeSousTypeNatinf"));
		classeInfraction = cursor.getInt(cursor.getColumnIndex("NI_ClasseInfraction"));
		// Flag columns go through intToBool: 1 or more gives true, and 0 or less gives false.
		casPieton = intToBool(cursor.getInt(cursor.getColumnIndex("NI_CasPieton")));
		nbPoints = cursor.getInt(cursor.getColumnIndex("NI_NombrePoints"));
		listeHabilitationCorps = cursor.getString(cursor.getColumnIndex("NI_ListeHabilitationCorps"));
		listeHabilitationFonction = cursor.getString(cursor.getColumnIndex("NI_ListeHabilitationFonction"));
		libelleNatinf = cursor.getString(cursor.getColumnIndex("NI_Qualification"));
		motsClesRecherche = cursor.getString(cursor.getColumnIndex("NI_MotsClesRecherche"));
		textePrevuPar = cursor.getString(cursor.getColumnIndex("NI_TextePrevuPar"));
		texteReprimePar = cursor.getString(cursor.getColumnIndex("NI_TexteReprimePar"));
		// A ParseException on NI_DateApplication skips the abrogation parse and leaves both dates
		// null, while a failure on NI_DateAbrogation leaves only that one null; in both cases
		// construction goes on with the remaining columns.
		try {
			// isNull filters out null and the empty string before parsing, because parse(null)
			// throws NullPointerException, which the catch below does not handle; the column is
			// then read a second time for the parse itself.
			if(!isNull(cursor.getString(cursor.getColumnIndex("NI_DateApplication")))){
				// DateFormat.parse reads from the start of the text and ignores anything after a
				// valid date, so a value with a time part after the date still parses to midnight
				// of that day.
				dateApplication = format.parse(cursor.getString(cursor.getColumnIndex("NI_DateApplication")));
			}
			if(!isNull(cursor.getString(cursor.getColumnIndex("NI_DateAbrogation")))){
				dateAbrogation = format.parse(cursor.getString(cursor.getColumnIndex("NI_DateAbrogation")));
			}
		} catch (ParseException e) {
			// The exception is only logged at debug level and not rethrown, so a caller sees a bad
			// date the same way as a missing one, as null.
			Log.d(TAG, "Impossible de parser la date : " + e);
		}
		montantForfaitaire = cursor.getInt(cursor.getColumnIndex("NI_MontantForfaitaire"));
		montantForfaitaireMajore = cursor.getInt(cursor.getColumnIndex("NI_MontantForfaitaireMajore"));
		montantForfaitaireMinore = cursor.getInt(cursor.getColumnIndex("NI_MontantForfaitaireMinore"));
		eligibleAmendeMinore = intToBool(cursor.getInt(cursor.getColumnIndex("NI_EligibleAmendeMinore")));
		imputableConducteur = intToBool(cursor.getInt(cursor.getColumnIndex("NI_ImputableConducteur")));
		imputableTCG = intToBool(cursor.getInt(cursor.getColumnIndex("NI_ImputableTCG")));
		imputableDonneurOrdres = intToBool(cursor.getInt(cursor.getColumnIndex("NI_ImputableDonneurOrdres")));
		imputableEmployeur = intToBool(cursor.getInt(cursor.getColumnIndex("NI_ImputableEmployeur")));
		contrevenantPersonneMorale = intToBool(cursor.getInt(cursor.getColumnIndex("NI_ContrevenantPersonneMorale")));
		interceptionObligatoire = intToBool(cursor.getInt(cursor.getColumnIndex("NI_InterceptionObligatoire")));
		eligibleContrevenantAbsent = intToBool(cursor.getInt(cursor.getColumnIndex("NI_EligibleContrevenantAbsent")));
		eligibleSignatureModeParapheur = intToBool(cursor.getInt(cursor.getColumnIndex("NI_EligibleSignatureModeParapheur")));
		eligibleRetentionPermisConduire = intToBool(cursor.getInt(cursor.getColumnIndex("NI_EligibleRetentionPermisConduire")));
		eligibleAutorisationProvisoireCirculer = intToBool(cursor.getInt(cursor.getColumnIndex("NI_EligibleAutorisationProvisoireCirculer")));
		eligibleRepresentationVehiculeAuPlusTardLe = intToBool(cursor.getInt(cursor.getColumnIndex("NI_EligibleRepresentationVehiculeAuPlusTardLe")));
		eligibleEnlevementDemande = intToBool(cursor.getInt(cursor.getColumnIndex("NI_EligibleEnlevementDemande")));
		eligibleImmobilisationVehicule = intToBool(cursor.getInt(cursor.getColumnIndex("NI_EligibleImmobilisationVehicule")));
		eligibleDepistageAlcoolemie = intToBool(cursor.getInt(cursor.getColumnIndex("NI_EligibleDepistageAlcoolemie")));
		infosComplementairesObligatoire = intToBool(cursor.getInt(cursor.getColumnIndex("NI_InfosComplementairesObligatoire")));
		typeAppareilControle = cursor.getString(cursor.getColumnIndex("NI_TypeAppareilControle"));
		appareilControleObligatoire = intToBool(cursor.getInt(cursor.getColumnIndex("NI_AppareilControleObligatoire")));
		seuilValeurMini = cursor.getFloat(cursor.getColumnIndex("NI_SeuilValeurMini"));
		seuilValeurMaxi = cursor.getFloat(cursor.getColumnIndex("NI_SeuilValeurMaxi"));
		seuilUniteMesure = cursor.getString(cursor.getColumnIndex("NI_SeuilUniteMesure"));
		rappel = cursor.getString(cursor.getColumnIndex("NI_Rappel"));
		modeAffichageRappel = cursor.getString(cursor.getColumnIndex("NI_ModeAffichageRappel"));
		saisieVehiculeObligatoire = intToBool(cursor.getInt(cursor.getColumnIndex("NI_SaisieVehiculeObligatoire")));
		infractionSansVehicule = intToBool(cursor.getInt(cursor.getColumnIndex("NI_InfractionSansVehicule")));
		statutTexteLocal = cursor.getString(cursor.getColumnIndex("NI_StatutTexteLocal"));
		formatDateInfraction = cursor.getString(cursor.getColumnIndex("NI_FormatDateInfraction"));
		estNonPresentationPiece = intToBool(cursor.getInt(cursor.getColumnIndex("NI_EstNPP")));
	}
	
	public int getCodeNatinf() {
		return codeNatinf;
	}

	public String getCategorie() {
		return categorie;
	}

	public String getCodeCategorieNatinf() {
		return codeCategorieNatinf;
	}

	public String getCodeTypeNatinf() {
		return codeTypeNatinf;
	}

	public String getCodeSousTypeNatinf() {
		return codeSousTypeNatinf;
	}

	public int getClasseInfraction() {
		return classeInfraction;
	}

	public boolean isCasPieton() {
		return casPieton;
	}

	public int getNbPoints() {
		return nbPoints;
	}

	public String getListeHabilitationCorps() {
		return listeHabilitationCorps;
	}

	public String getListeHabilitationFonction() {
		return listeHabilitationFonction;
	}

	public String getLibelleNatinf() {
		return libelleNatinf;
	}

	public String getMotsClesRecherche() {
		return motsClesRecherche;
	}

	public String getTextePrevuPar() {
		return textePrevuPar;
	}

	public String getTexteReprimePar() {
		return texteReprimePar;
	}

	/**
	 * May be null; see the rules on the dateApplication field.
	 */
	public Date getDateApplication() {
		return dateApplication;
	}

	public Date getDateAbrogation() {
		return dateAbrogation;
	}

	public int getMontantForfaitaire() {
		return montantForfaitaire;
	}

	public int getMontantForfaitaireMajore() {
		return montantForfaitaireMajore;
	}

	public int getMontantForfaitaireMinore() {
		return montantForfaitaireMinore;
	}

	public boolean isEligibleAmendeMinore() {
		return eligibleAmendeMinore;
	}

	public boolean isImputableConducteur() {
		return imputableConducteur;
	}

	public boolean isImputableTCG() {
		return imputableTCG;
	}

	public boolean isImputableDonneurOrdres() {
		return imputableDonneurOrdres;
	}

	public boolean isImputableEmployeur() {
		return imputableEmployeur;
	}

	public boolean isContrevenantPersonneMorale() {
		return contrevenantPersonneMorale;
	}

	public boolean isInterceptionObligatoire() {
		return interceptionObligatoire;
	}

	public boolean isEligibleContrevenantAbsent() {
		return eligibleContrevenantAbsent;
	}

	public boolean isEligibleSignatureModeParapheur() {
		return eligibleSignatureModeParapheur;
	}

	public boolean isEligibleRetentionPermisConduire() {
		return eligibleRetentionPermisConduire;
	}

	public boolean isEligibleAutorisationProvisoireCirculer() {
		return eligibleAutorisationProvisoireCirculer;
	}

	public boolean isEligibleRepresentationVehiculeAuPlusTardLe() {
		return eligibleRepresentationVehiculeAuPlusTardLe;
	}

	public boolean isEligibleEnlevementDemande() {
		return eligibleEnlevementDemande;
	}

	public boolean isEligibleImmobilisationVehicule() {
		return eligibleImmobilisationVehicule;
	}

	public boolean isEligibleDepistageAlcoolemie() {
		return eligibleDepistageAlcoolemie;
	}

	public boolean isInfosComplementairesObligatoire() {
		return infosComplementairesObligatoire;
	}

	public String getTypeAppareilControle() {
		return typeAppareilControle;
	}

	public boolean isAppareilControleObligatoire() {
		return appareilControleObligatoire;
	}

	public float getSeuilValeurMini() {
		return seuilValeurMini;
	}

	public float getSeuilValeurMaxi() {
		return seuilValeurMaxi;
	}

	public String getSeuilUniteMesure() {
		return seuilUniteMesure;
	}

	public String getRappel() {
		return rappel;
	}

	public String getModeAffichageRappel() {
		return modeAffichageRappel;
	}

	public boolean isSaisieVehiculeObligatoire() {
		return saisieVehiculeObligatoire;
	}

	public boolean isInfractionSansVehicule() {
		return infractionSansVehicule;
	}

	public String getStatutTexteLocal() {
		return statutTexteLocal;
	}

	public String getFormatDateInfraction() {
		return formatDateInfraction;
	}

	public boolean isEstNonPresentationPiece() {
		return estNonPresentationPiece;
	}

	/**
	 * Only null and "" count as absent; a string of spaces passes this check and then fails in
	 * parse with ParseException.
	 */
	private boolean isNull(String chaine){
		return (chaine == null || chaine.equals(""));
	}
	
	/**
	 * Threshold is 1: 0 gives false, 1 gives true, a larger value such as 2 also gives true, and
	 * negative values give false.
	 */
	private boolean intToBool(int valeur){
		return (valeur >= 1);
	}
}
