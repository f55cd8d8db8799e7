package com.telroren.logipol.android.logipolve.traitement;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.logipolve.BlockData;
import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.R;
import com.telroren.logipol.android.logipolve.objets.Natinf;

import java.util.Hashtable;

/**
 * Moteur orientant le flux d'activités/écrans lors du traitement du PV électronique
 *
 */
public class MoteurPve {

	private static final String TAG = "LOGIPOL_PVE_MOTEUR";

	// Ecrans du parcours du PVE

	public static int NOUVELLE_SAISIE = 	117;
	/**
	 * Screen ids are compared by value in getActivite and ecranSuivant and are keys of hEcrans, so
	 * each must stay distinct.
	 */
	public static int RECHERCHE_NATINF =	100;
	public static int CONSTATATION_INFRACTION =	101;
	public static int ARRETE_LOCAL =		102;
	public static int SAISIE_VEHICULE =		103;
	public static int RELEVE_VITESSE =		104;
	public static int RELEVE_ALCOOLEMIE =	105;
	public static int SAISIE_IDENTITE_PERSONNE =106;
	public static int SAISIE_FILIATION =	107;
	public static int SAISIE_PIECE_IDENTITE =			108;
	public static int IMPUTATION =						109;
	public static int SAISIE_TIERS_RESPONSABLE =		110;
	public static int COMPLEMENTS =		111;
	public static int RECAPITULATIF =		113;

	public static int SIGNATURE_AGENT =					114;

	public static int SIGNATURE_CONTREVENANT =			115;

	public static int RELEVE_BRUIT =					118;

	public static int RELEVE_POLLUTION =				119;
	
	

	/**
	 * Hashtable d'écrans, identifiés via une compilation de enums/ints déclarés ci-dessus
	 */
	private static Hashtable<Integer, Ecran> hEcrans;

	/**
	 * Context of the last activity that asked for a screen. Intents are built and started from it.
	 */
	private static Context context;

	/**
	 * NatInfraction pour laquelle se rapporte le PV
	 */
	private static Natinf natinf;

	/**
	 * Constructeur non paramétré.
	 * La méthode start() doit être appelée après l'instanciation
	 */
	public MoteurPve() {
	}

	/**
	 * Initialise l'instance lors de la phase de recherche NATINF.
	 * Doit être invoquée immédiatement après l'instanciation de MoteurPve
	 * @param natinf
	 * @param activite
	 */
	public void start(Natinf natinf, AppCompatActivity activite) {
		// All state is static, so calling start again replaces the natinf and the screen table for
		// every caller.
		MoteurPve.natinf = natinf;
		BlockData.qualifNatinf = natinf.getLibelleNatinf();

		Ecran ecran = new Ecran(MoteurPve.RECHERCHE_NATINF, activite);
		// Recreated on each start. demandeEcran and getActivite use it, so start must run before
		// them.
		hEcrans = new Hashtable<Integer, MoteurPve.Ecran>();
		hEcrans.put(MoteurPve.RECHERCHE_NATINF, ecran);
		this.context = activite;
		// Moves straight on to the screen that follows RECHERCHE_NATINF, which is
		// CONSTATATION_INFRACTION.
		MoteurPve.ecranSuivant(MoteurPve.RECHERCHE_NATINF);
	}

	/**
	 * Enregistre l'écran demandeur puis enchaîne sur l'écran suivant du parcours
	 * Invoquée par les activités du parcours
	 * @param idEcran
	 * @param activite
	 */
	public static void demandeEcran(int idEcran, AppCompatActivity activite) {
		// The requesting screen is stored and becomes the context, then its id alone decides the
		// next screen.
		Ecran ecran = new Ecran(idEcran, activite);
		context= activite;
		hEcrans.put(idEcran, ecran);
		ecranSuivant(idEcran);
	}

	/**
	 * Ouvre un écran et le place en tête de pile
	 * Invoquée par la méthode ecranSuivant()
	 * @param idEcran
	 */
	private static void appelleEcran(int idEcran) {

		//get l'activité en mémoire (utile si elle existe déjà, par exemple lors d'un retour)
		Ecran ecran = hEcrans.get(idEcran);

		AppCompatActivity activiteOuverte;
		//si l'écran n'existe pas en mémoire
		if (ecran == null) {
			//retrouver l'activité via le catalogue des activités / écrans
			ecran = getActivite(idEcran);
		}
		// Only the class of the stored activity is used to build the intent. The stored instance
		// itself is never started.
		activiteOuverte = ecran.activite;


		Intent intent = getIntent(activiteOuverte.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no agent connected, a card request is made instead and the screen is not opened.
		if(!Constants.AGENT_CONNECTE){
			Constants.CARTE.demandeCarte();
		}else{
			context.startActivity(intent);
		}

	}

	/**
	 * Définit les activités/écrans et la mécanique pour appeler l'activité
	 * Invoquée par la méthode appelleEcran()
	 * @param idEcran
	 * @return
	 */
	private static Ecran getActivite(int idEcran){

		String nomActivite=null;

		if (idEcran == RECHERCHE_NATINF) {
			nomActivite = "RechercheNatinfActivity";
		} else if (idEcran == CONSTATATION_INFRACTION) {
			nomActivite = "ConstatationInfActivity";
		} else if (idEcran == ARRETE_LOCAL) {
			nomActivite = "ArreteLocalActivity";
		} else if (idEcran == SAISIE_VEHICULE) {
			nomActivite = "VehiculeActivity";
		} else if (idEcran == RELEVE_VITESSE) {
			nomActivite = "ReleveVitesseActivity";
		} else if (idEcran == RELEVE_ALCOOLEMIE) {
			nomActivite = "ReleveAlcoolemieActivity";
		} else if (idEcran == RELEVE_BRUIT) {
			nomActivite = "ReleveBruitActivity";
		} else if (idEcran == RELEVE_POLLUTION) {
			nomActivite = "RelevePollutionActivity";
		} else if (idEcran == SAISIE_IDENTITE_PERSONNE) {
			nomActivite = "IdentitePersonneActivity";
		} else if (idEcran == SAISIE_FILIATION) {
			nomActivite = "FiliationActivity";
		} else if (idEcran == SAISIE_PIECE_IDENTITE) {
			nomActivite = "PieceIdentiteActivity";
		} else if (idEcran == IMPUTATION) {
			nomActivite = "ImputationActivity";
		} else if (idEcran == SAISIE_TIERS_RESPONSABLE) {
			nomActivite = "IdentiteTRActivity";
		} else if (idEcran == COMPLEMENTS) {
			nomActivite = "ComplementsActivity";
		} else if (idEcran == RECAPITULATIF) {
			nomActivite = "RecapitulatifActivity";
		} else if (idEcran == SIGNATURE_AGENT) {
			nomActivite = "SignatureAgentActivity";
		} else if (idEcran == SIGNATURE_CONTREVENANT) {
			nomActivite = "SignatureContrevenantActivity";
		} else if (idEcran == NOUVELLE_SAISIE) {
			nomActivite = "NouvelleSaisieActivity";
		} else {
			nomActivite = null;
			Log.d(TAG, "getActivite: ECRAN INCONNU AU BATAILLON");
		}

		//Appel Activité
		Class<?> pvClass = getActivityClass(context.getPackageName() + "." + nomActivite);
		Ecran ecran = null;
		try {
			// newInstance only creates an object to carry the class. It needs a public no-argument
			// constructor.
			ecran = new Ecran(idEcran, (AppCompatActivity)pvClass.newInstance());

		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}

		// Cached so that later requests for this id skip the reflection.
		hEcrans.put(idEcran, ecran);
		return ecran;

	}

	/**
	 * Invoquée quand une activité (écran) demande un autre écran
	 */
	private static void ecranSuivant(int idEcran) {

		// The argument is the screen just completed. Each branch opens the screen that follows it.
		if (idEcran == RECHERCHE_NATINF) {
			appelleEcran(CONSTATATION_INFRACTION); //demander constatation infraction
		} else if (idEcran == CONSTATATION_INFRACTION) {

			Log.d(TAG,"ecranSuivant: saisie vehicule obg : " + natinf.isSaisieVehiculeObligatoire() +
					" / inf sans vehicule : " + natinf.isInfractionSansVehicule() +
					" / eligible contr abst : " + natinf.isEligibleContrevenantAbsent() +
					" / cas pieton : " + natinf.isCasPieton() +
					" / saisie vehicule" + BlockData.vehiculeASaisir);

			// The local ordinance screen takes priority whenever its text is mandatory or
			// BlockData.arrete is set. Vehicle and identity routing then continues from
			// ARRETE_LOCAL.
			if (natinf.getStatutTexteLocal().equals("OBLIGATOIRE") || BlockData.arrete) {
				appelleEcran(ARRETE_LOCAL);
			} else {
				//Saisie d'un véhicule obligatoire
				if (natinf.isInfractionSansVehicule() || natinf.isSaisieVehiculeObligatoire() || BlockData.vehiculeASaisir){

					//Sur le PV il y a obligatiore le PV il y a la saisie du véhicule mais cas exceptionnel en a envie
					if(!natinf.isSaisieVehiculeObligatoire() && natinf.isInfractionSansVehicule()){

						//Le véhicule n'est pas obligatoire et le contrevenant est eligible au contrevant absent
						if(natinf.isSaisieVehiculeObligatoire() || natinf.isEligibleContrevenantAbsent()){

							//On v'erifie si c'est un pieton ou une infraction ne necessitant pas le véhicule
							if(natinf.isCasPieton() || natinf.isInfractionSansVehicule()){

								//On saisie l'identité de la personne
								appelleEcran(SAISIE_IDENTITE_PERSONNE);

							}else{
								appelleEcran(SAISIE_VEHICULE);
							}

						}else{
							appelleEcran(SAISIE_IDENTITE_PERSONNE);
						}

					}else{
						// Reached when vehicle entry is mandatory, or when vehiculeASaisir is set
						// for an infraction not flagged as without vehicle.
						appelleEcran(SAISIE_VEHICULE);

					}

				} else {

					// No vehicle flag and no vehiculeASaisir, so the flow goes straight to the
					// person's identity.
					appelleEcran(SAISIE_IDENTITE_PERSONNE);


				}
				
			}
		} /*--------------------Fin CONSTATATION_INFRACTION*/
		else if (idEcran == ARRETE_LOCAL) { //Enchainement si l'arrêté local a été affiché
			// Mandatory vehicle entry comes first. Otherwise pedestrian or vehicle-less cases
			// eligible for an absent offender go to identity.
			if (natinf.isSaisieVehiculeObligatoire()) {
				appelleEcran(SAISIE_VEHICULE);
			} else {
				if(natinf.isSaisieVehiculeObligatoire() || natinf.isEligibleContrevenantAbsent()){

					if(natinf.isCasPieton() || natinf.isInfractionSansVehicule()){

						//On saisie l'identité de la personne
						appelleEcran(SAISIE_IDENTITE_PERSONNE);

					}else{
						appelleEcran(SAISIE_VEHICULE);
					}

				} else {
					appelleEcran(SAISIE_IDENTITE_PERSONNE);
				}

			}
		} /*--------------------Fin ARRETE_LOCAL*/
		else if (idEcran == SAISIE_VEHICULE) {

			// Noise and pollution readings are inserted only for these two NATINF codes, and only
			// when requested.
			if(natinf.getCodeNatinf() == 6126 && BlockData.mesureBruitDemande){
				appelleEcran(RELEVE_BRUIT);
			}
			else if(natinf.getCodeNatinf() == 9920 && BlockData.mesurePollutionDemande){
				appelleEcran(RELEVE_POLLUTION);
			}
			else {

				// A requested breath test on an intercepted vehicle comes before any speed
				// reading.
				if (BlockData.vehicule.isIntercepte()
						&& BlockData.depistageDemande) {
					appelleEcran(RELEVE_ALCOOLEMIE);
				} else if (natinf.getCategorie().equals("Vitesse")
						&& natinf.isAppareilControleObligatoire()) {
					appelleEcran(RELEVE_VITESSE);
				} else {

					//Saisi véhicule intercepe (alors on saisie identité)
					if(BlockData.vehicule.isIntercepte()){
						appelleEcran(SAISIE_IDENTITE_PERSONNE);
					}else{

						// An empty registration number leads to identity entry rather than
						// imputation.
						if(BlockData.vehicule != null && BlockData.vehicule.getImmatriculation().equals("")){
							appelleEcran(SAISIE_IDENTITE_PERSONNE);
						}else{

							//Saisi identité du contrevenant
							if (natinf.isInterceptionObligatoire() && ! natinf.isEligibleContrevenantAbsent()) {
								appelleEcran(SAISIE_IDENTITE_PERSONNE);
							} else {

								//Cas si le véhicule a été intercepté
								if(BlockData.vehicule.isIntercepte() && natinf.isEligibleContrevenantAbsent()){
									appelleEcran(SAISIE_IDENTITE_PERSONNE);
								}else{
									// Imputation is reached without identity entry only when the
									// vehicle was not intercepted and interception is not
									// required.
									appelleEcran(IMPUTATION);
								}

							}

						}



					}


				}

			}

		} else if (idEcran == RELEVE_BRUIT) { //Enchainement via cet ajout permet de savoir si le test alcoolemie doit etre fait

			if (BlockData.vehicule.isIntercepte()
					&& BlockData.depistageDemande) {
				appelleEcran(RELEVE_ALCOOLEMIE);
			} else if (natinf.getCategorie().equals("Vitesse")
					&& natinf.isAppareilControleObligatoire()) {
				appelleEcran(RELEVE_VITESSE);
			}
			else {


				if (natinf.isInterceptionObligatoire() && ! natinf.isEligibleContrevenantAbsent()) {
					appelleEcran(SAISIE_IDENTITE_PERSONNE);
				} else {

					//Cas si le véhicule a été intercepté
					if(BlockData.vehicule.isIntercepte() && natinf.isEligibleContrevenantAbsent()){
						appelleEcran(SAISIE_IDENTITE_PERSONNE);
					}else{
						appelleEcran(IMPUTATION);
					}


				}

			}


		} else if (idEcran == RELEVE_POLLUTION) {

			//On n'appelle pas le relevé d'alcoolemie dans le cas d'une saisie de pollution
			 if (natinf.getCategorie().equals("Vitesse")
					&& natinf.isAppareilControleObligatoire()) {
				appelleEcran(RELEVE_VITESSE);
			}
			else {

				appelleEcran(SAISIE_IDENTITE_PERSONNE);

			}



		}else if (idEcran == RELEVE_ALCOOLEMIE) { //Enchainement quelque soit la valeur mesurée après le contrôle d'alcoolémie
			if (natinf.getCategorie().equals("Vitesse")
					&& natinf.isAppareilControleObligatoire()) {
				appelleEcran(RELEVE_VITESSE);
			}
			else {
				appelleEcran(SAISIE_IDENTITE_PERSONNE);
			}
		} else if (idEcran == RELEVE_VITESSE) { //Enchainement quelque soit la valeur mesurée après le contrôle de vitesse
			if (BlockData.vehicule.isIntercepte()) { //si véhicule intercepté
				appelleEcran(SAISIE_IDENTITE_PERSONNE);
			} else {
				appelleEcran(IMPUTATION);
			}

		} else if (idEcran == SAISIE_IDENTITE_PERSONNE) {

			// The filiation screen is inserted only when the offender needs filiation. Both paths
			// then reach the identity document screen.
			if (BlockData.contrevenant.isFiliation()) {
				appelleEcran(SAISIE_FILIATION);
			} else {
				appelleEcran(SAISIE_PIECE_IDENTITE);
			}

		} else if (idEcran == SAISIE_FILIATION) {

			appelleEcran(SAISIE_PIECE_IDENTITE);

		} else if (idEcran == SAISIE_PIECE_IDENTITE) {

			appelleEcran(IMPUTATION);

		} else if (idEcran == IMPUTATION) {

			if (BlockData.bTiersResponsable) {
				appelleEcran(SAISIE_TIERS_RESPONSABLE);
			} else {
				appelleEcran(COMPLEMENTS);
			}

		} else if (idEcran == SAISIE_TIERS_RESPONSABLE) {

			appelleEcran(COMPLEMENTS);

		} else if (idEcran == COMPLEMENTS) {

			// When complements are mandatory and missing, the flow stays on the current screen.
			// The error is shown on txt_complements of the context activity, which demandeEcran
			// has just set to the COMPLEMENTS activity.
			if (natinf.isInfosComplementairesObligatoire()) {
				if (BlockData.complements == null || BlockData.complements.equals("")) {
					//Si pas de texte complementaire, affichage d'erreur et reste sur ecran
					EditText txtComplements = ((AppCompatActivity) context).findViewById(R.id.txt_complements);
					txtComplements.setError("Le texte complémentaire est obligatoire");
					return;
				}
			}

			appelleEcran(RECAPITULATIF);

		} else if (idEcran == RECAPITULATIF) {
			// Without an offender, the offender signature is skipped.
			if (BlockData.contrevenant == null) {
				appelleEcran(SIGNATURE_AGENT);
			} else {
				appelleEcran(SIGNATURE_CONTREVENANT);
			}

		} else if (idEcran == SIGNATURE_CONTREVENANT) {


			appelleEcran(SIGNATURE_AGENT);


		} else if (idEcran == SIGNATURE_AGENT) {

			// After the agent signs, NOUVELLE_SAISIE leads back to CONSTATATION_INFRACTION with
			// the same natinf.
			appelleEcran(NOUVELLE_SAISIE);

		} else if (idEcran == NOUVELLE_SAISIE) {

			appelleEcran(CONSTATATION_INFRACTION);

		} else {
			Log.d(TAG, "coucou c'est ecranSuivant, je sais pas qui demander :-(");
		}
	}

	/**
	 * NatInfraction utilisée au sein du moteur. Ses propriétés définissent le parcours
	 */

	public static Natinf getNatinf() {
		return natinf;
	}

	/**
	 * Retourne un objet Intent nécessaire pour ouvrir une activité
	 * @param classeActivite classe d'un écran
	 * @return
	 */
	private static Intent getIntent(Class classeActivite)	{
		return new Intent(context, classeActivite);
	}

	/**
	 * Returns null when no class has this name.
	 */
	private static Class<?> getActivityClass(String className) {

		Class classe = null;
		try {
			classe = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return classe;
	}

	/**
	 * Ecran
	 *
	 */
	private static class Ecran {
		/**
		 * Pairs a screen id with an activity instance. className holds the simple class name.
		 */
		private int idEcran;
		private AppCompatActivity activite;
		private String className;
		private Ecran(int idEcran, AppCompatActivity activity) {
			this.idEcran = idEcran;
			this.activite = activity;
			// The activity must not be null.
			this.className = activity.getClass().getSimpleName();
		}
	}

}
