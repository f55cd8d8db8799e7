/*
 * Builds a scrollable summary screen from the static BlockData fields and the record returned by
 * MoteurPve.getNatinf(). It first fills a photo grid from up to four temporary PNG files. Then it
 * builds one TextView per section, adds it to layoutRecap and records it in listeTextViews, so
 * that the plus, minus and default controls can resize every section together. The chosen text
 * size lives in tailleTexte. It is written back to Constants and saved only when the signature
 * button is pressed, which then hands control to MoteurPve.demandeEcran.
 */
package com.telroren.logipol.android.logipolve;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.util.ExpendableGridview;
import com.telroren.logipol.android.logipolve.util.MyAdapter;
import com.telroren.logipol.android.logipolve.util.PveToolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A read-only summary screen. Its whole content is built once in onCreate from shared static
 * state, and afterwards only the text size changes.
 */
public class RecapitulatifActivity extends BaseActivityLVe {

	/**
	 * The only control that leaves this screen; it also persists the current text size.
	 */
	private Button btnSignatureContrevenant;
	/**
	 * Container that receives the section views in display order; the order of addView calls is
	 * the on-screen order.
	 */
	private LinearLayout layoutRecap;
	private ImageView imgPlus, imgMoins, imgDefaut;
	/**
	 * Every section TextView added to layoutRecap is also added here. The size methods loop over
	 * this list, so a view added to the layout but not to this list would keep its default size.
	 */
	private List<TextView> listeTextViews = new ArrayList<TextView>();
	/**
	 * Copied from the persisted Constants value when the activity is created; a value of 0 is
	 * treated as unset in onCreate and replaced by 14.
	 */
	private int tailleTexte = Constants.TAILLE_TEXTE_RECAP;

	/**
	 * One WRAP_CONTENT parameter object, created in onCreate and shared by every section view.
	 */
	private LinearLayout.LayoutParams lparams;
	
	/**
	 * Grid of photos. Once found, it is reached through the static BlockData.gridView.
	 */
	private ExpendableGridview gridViewRecap;

	/**
	 * Builds the whole screen in a fixed order: photo grid, Natinf header, sections, text size,
	 * then listeners. Optional sections are skipped entirely when their BlockData object is null
	 * or their flag is off.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, or those calls find nothing.
		setContentView(R.layout.activity_recapitulatif);

		// init ihm
		btnSignatureContrevenant = findViewById(R.id.btn_signature_contrevenant);
		layoutRecap = findViewById(R.id.layout_recap);
		imgPlus = findViewById(R.id.img_plus);
		imgMoins = findViewById(R.id.img_moins);
		imgDefaut = findViewById(R.id.img_defaut);
		
		gridViewRecap = findViewById(R.id.gridview_recap);
		// The grid is published in static BlockData, so other code can reach it; the rest of this
		// method uses that static reference.
		BlockData.gridView = gridViewRecap;
		BlockData.gridView.setExpanded(true);
				
		// BitmapFactory.decodeFile returns null when a file is missing or cannot be decoded, so up
		// to four photos are loaded.
		Bitmap b0 = BitmapFactory.decodeFile(Constants.DIR_TEMP+"/photo_pve_0.png");
		Bitmap b1 = BitmapFactory.decodeFile(Constants.DIR_TEMP+"/photo_pve_1.png");
		Bitmap b2 = BitmapFactory.decodeFile(Constants.DIR_TEMP+"/photo_pve_2.png");
		Bitmap b3 = BitmapFactory.decodeFile(Constants.DIR_TEMP+"/photo_pve_3.png");
		
		ArrayList<MyAdapter.Item> myList = new ArrayList<MyAdapter.Item>();
		// Only decoded photos are kept, in file-number order with the gaps closed, so the list
		// holds between zero and four items.
		if(b0!=null)myList.add(new MyAdapter.Item(true, b0));
		if(b1!=null)myList.add(new MyAdapter.Item(true, b1));
		if(b2!=null)myList.add(new MyAdapter.Item(true, b2));
		if(b3!=null)myList.add(new MyAdapter.Item(true, b3));
		
		// Picks the column count and pads with null-bitmap items so the photos sit toward the
		// middle. With one photo [p] becomes [p, null], then the swap gives [null, p] in 3
		// columns. With two, [a, b] becomes [a, b, null, null], then the swap gives [null, b, a,
		// null] in 4 columns, so the two photos appear in reverse order. With zero photos none of
		// these branches runs.
		if(myList.size()==1) {
			BlockData.gridView.setNumColumns(3);
			myList.add(new MyAdapter.Item(true, null));
			Collections.swap(myList, 0, 1);
		} else if(myList.size()==2) {
			BlockData.gridView.setNumColumns( 4 );
			myList.add(new MyAdapter.Item(true, null));
			myList.add(new MyAdapter.Item(true, null));
			Collections.swap(myList, 0, 2);
		} else if(myList.size()==3) {
			BlockData.gridView.setNumColumns( 3 );
		} else if(myList.size()==4) {
			BlockData.gridView.setNumColumns( 4 );
		}

		BlockData.gridView.setAdapter(new MyAdapter(this, myList));
		// Forces the grid to rebuild its item views from the new adapter.
		BlockData.gridView.invalidateViews();
		
		// taille de texte par défaut si non définie
		if(tailleTexte==0) {
			// The same value defautTailleTexte uses, so an unset preference and the default button
			// give the same size.
			tailleTexte = 14;
		}
		// éléments à afficher
		lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The bold Natinf header comes first. Its trailing newline leaves a blank line under it.
		TextView tvNatinf = new TextView(this);
		tvNatinf.setTypeface(null, Typeface.BOLD);
		tvNatinf.setLayoutParams(lparams);
		tvNatinf.setText(MoteurPve.getNatinf().getCodeNatinf()+" - "+MoteurPve.getNatinf().getLibelleNatinf()+"\n");
		layoutRecap.addView(tvNatinf);
		listeTextViews.add(tvNatinf);
		
		TextView tvInfraction = new TextView(this);
		tvInfraction.setLayoutParams(lparams);
		// The infraction place is written in one of two formats: postal, or PK/PR. If the address
		// is neither, the view is still added but holds no text.
		if(BlockData.adresseInf.isPostal()) {
			tvInfraction.setText("Lieu d'infraction :\nCommune : "
					+ PveToolkit.checkEmpty(BlockData.adresseInf.getCommune().getLibelle())+"\n");
			// The house number and bis/ter are compared with equals(""), so they are expected to
			// be non-null strings; an empty string simply leaves that part out.
			if(!BlockData.adresseInf.getnVoie().equals("")) {
				tvInfraction.setText(tvInfraction.getText()+"N°"
						+ PveToolkit.checkEmpty(BlockData.adresseInf.getnVoie())+" ");
			}
			if(!BlockData.adresseInf.getBisTer().equals("")) {
				tvInfraction.setText(tvInfraction.getText()+" "+BlockData.adresseInf.getBisTer()+" ");
			}
			// The house number and bis/ter parts end with a space instead of a newline, so "Voie
			// :" follows on the same line. For example, number 12 with no bis/ter gives "N°12 Voie
			// : ...".
			tvInfraction.setText(tvInfraction.getText()
					+ "Voie : "+BlockData.adresseInf.getVoie()+"\n");
			// The complement block is appended only when a complement object exists; its last
			// field has no trailing newline.
			if(BlockData.adresseInf.getComplement()!=null) {
				tvInfraction.setText(tvInfraction.getText()+
						"Complément : "
						+"\nDésignation : "
						+PveToolkit.checkEmpty(BlockData.adresseInf.getComplement().getDesignation())
						+"\nNature de voie : "
						+PveToolkit.checkEmpty(BlockData.adresseInf.getComplement().getNatureVoie()+"\n")
						+"Libellé de voie : "
						+PveToolkit.checkEmpty(BlockData.adresseInf.getComplement().getLibelleVoie()));
			}
		} else if(BlockData.adresseInf.isPkPr()) {
			// The PK/PR format replaces the text in a single call and adds the kilometre point and
			// the direction of travel.
			tvInfraction.setText("Lieu d'infraction :\nCommune : "
					+ PveToolkit.checkEmpty(BlockData.adresseInf.getCommune().getLibelle())+"\n"
					+ "Voie : "
					+ BlockData.adresseInf.getVoie()+"\n"
					+ "PK/PR : "
					+ PveToolkit.checkEmpty(BlockData.adresseInf.getPkPr())+"\n"
					+ "Circ. vers : "
					+ PveToolkit.checkEmpty(BlockData.adresseInf.getCircVers())+"\n"
					);
		}
		layoutRecap.addView(tvInfraction);
		listeTextViews.add(tvInfraction);
		
		TextView tvAgent = new TextView(this);
		tvAgent.setLayoutParams(lparams);
		// The agent section is always shown. Each value goes through PveToolkit.checkEmpty before
		// being displayed.
		tvAgent.setText("Agent verbalisateur :\nNom/Prénom : "
				+ PveToolkit.checkEmpty(BlockData.agentVerbalisateur.getNc())+"\n"
				+ "Matricule : "
				+ PveToolkit.checkEmpty(BlockData.agentVerbalisateur.getMatricule())+"\n"
				+ "Qualification : "
				+ PveToolkit.checkEmpty(BlockData.agentVerbalisateur.getQualification())+"\n"
				);
		layoutRecap.addView(tvAgent);
		listeTextViews.add(tvAgent);

		TextView tvConstatation = new TextView(this);
		tvConstatation.setLayoutParams(lparams);
		// The date is formatted with the date-time pattern, while birth and issue dates further
		// down use Constants.DATE_FORMAT.
		tvConstatation.setText("Constatation :\nDate de constatation : "
				+ PveToolkit.checkEmpty(Constants.DATE_TIME_FORMAT.format(BlockData.dateConstatation))+"\n"
				+ "Natinf : "
				+ MoteurPve.getNatinf().getCodeNatinf()+" "
				+ MoteurPve.getNatinf().getLibelleNatinf()+"\n"
				);
		layoutRecap.addView(tvConstatation);
		listeTextViews.add(tvConstatation);

		// The operator section appears only when an operator is set; its body (corps
		// d'appartenance) line is appended only when that object is present.
		if(BlockData.operateur!=null) {
			TextView tvOperateur = new TextView(this);
			tvOperateur.setLayoutParams(lparams);
			tvOperateur.setText("Opérateur :\nNom/Prénom : "
					+ PveToolkit.checkEmpty(BlockData.operateur.getNc())+"\n"
					+ "Matricule : "
					+ PveToolkit.checkEmpty(BlockData.operateur.getMatricule())+"\n"
					+ "Qualification : "
					+ PveToolkit.checkEmpty(BlockData.operateur.getQualification())+"\n"
					);
			if(BlockData.operateur.getCorpsAppartenance()!=null) {
				tvOperateur.setText(tvOperateur.getText()+
						"Corps d'appartenance : "
						+PveToolkit.checkEmpty(BlockData.operateur.getCorpsAppartenance().getLibelle())+"\n");
			}
			layoutRecap.addView(tvOperateur);
			listeTextViews.add(tvOperateur);
		}

		// Shown only when the arrete flag is set, and only then is arreteInf read. The end date is
		// optional and is appended only when it is non-null.
		if(BlockData.arrete) {
			TextView tvArrete = new TextView(this);
			tvArrete.setLayoutParams(lparams);
			tvArrete.setText("Arrêté :\nLibellé : "
					+ PveToolkit.checkEmpty(BlockData.arreteInf.getLibelle())+"\n"
					+ "Type d'arrêté : "
					+ PveToolkit.checkEmpty(BlockData.arreteInf.getType().getLibelle())+"\n"
					+ "Référence : "
					+ PveToolkit.checkEmpty(String.valueOf(BlockData.arreteInf.getRef()))+"\n"
					+ "Date de début : "
					+ PveToolkit.checkEmpty(Constants.DATE_TIME_FORMAT.format(BlockData.arreteInf.getDateDebut()))+"\n"
					);
			if(BlockData.arreteInf.getDateFin()!=null) {
				tvArrete.setText(tvArrete.getText()+
						"Date de fin : "
						+ PveToolkit.checkEmpty(Constants.DATE_TIME_FORMAT.format(BlockData.arreteInf.getDateFin()))+"\n"
						);
			}
			layoutRecap.addView(tvArrete);
			listeTextViews.add(tvArrete);
		}

		// Needs both a vehicle object and the saisieVehicule flag. Either one alone hides the
		// section.
		if(BlockData.vehicule!=null && BlockData.saisieVehicule) {
			TextView tvVehicule = new TextView(this);
			tvVehicule.setLayoutParams(lparams);
			// The four yes/no lines are turned into text by PveToolkit.boolToStr before being
			// passed to checkEmpty.
			tvVehicule.setText("Véhicule :\nType de véhicule : "
					+ PveToolkit.checkEmpty(BlockData.vehicule.getType().getLibelle())+"\n"
					+ "Pays du véhicule : "
					+ PveToolkit.checkEmpty(BlockData.vehicule.getPays().getLibelle())+"\n"
					+ "Immatriculation : "
					+ PveToolkit.checkEmpty(BlockData.vehicule.getImmatriculation())+"\n"
					+ "Marque : "
					+ PveToolkit.checkEmpty(BlockData.vehicule.getMarque())+"\n"
					+ "Modèle : "
					+ PveToolkit.checkEmpty(BlockData.vehicule.getModele())+"\n"
					+ "Véhicule intercepté : "
					+ PveToolkit.checkEmpty(PveToolkit.boolToStr(BlockData.vehicule.isIntercepte()))+"\n"
					+ "Véhicule autorisé à circuler : "
					+ PveToolkit.checkEmpty(PveToolkit.boolToStr(BlockData.vehicule.isAutoriseCirc()))+"\n"
					+ "Véhicule immobilisé : "
					+ PveToolkit.checkEmpty(PveToolkit.boolToStr(BlockData.vehicule.isImmobilisation()))+"\n"
					+ "Enlèvement demandé : "
					+ PveToolkit.checkEmpty(PveToolkit.boolToStr(BlockData.vehicule.isEnlevement()))+"\n"
					);
			layoutRecap.addView(tvVehicule);
			listeTextViews.add(tvVehicule);
		}

		// The alcohol section is built step by step on one view: motive, the optional prior
		// Natinf, the declaration and the first measure. The second measure, the OPJ reference,
		// the screening place and the device are appended under their own conditions.
		if(BlockData.alcool!=null) {
			TextView tvAlcool = new TextView(this);
			tvAlcool.setLayoutParams(lparams);
			tvAlcool.setText("Mesure d'alcoolémie :\nMotif : "
					+ PveToolkit.checkEmpty(BlockData.alcool.getMotif().getLibelle())+"\n"
					);
			if(BlockData.alcool.getNatInfPrealable()!=null) {
				tvAlcool.setText(tvAlcool.getText()
						+ "Nature d'infraction préalable : "
						+ PveToolkit.checkEmpty(BlockData.alcool.getNatInfPrealable().getLibelle())+"\n"
						);
			}
			// The consumption flag is always printed; the consumption date that follows is added
			// only when the flag is true.
			tvAlcool.setText(tvAlcool.getText()
					+ "Contrevenant déclare avoir consommé : "
					+ PveToolkit.boolToStr(BlockData.alcool.isDeclareAvoirConsomme())+"\n"
					);
			if(BlockData.alcool.isDeclareAvoirConsomme()) {
				tvAlcool.setText(tvAlcool.getText()
						+ "Date de consommation : "
						+ PveToolkit.checkEmpty(Constants.DATE_TIME_FORMAT.format(BlockData.alcool.getDateConsommation())+"\n")
						);
			}
			tvAlcool.setText(tvAlcool.getText()
					+ "Date de première mesure : "
					+ PveToolkit.checkEmpty(Constants.DATE_TIME_FORMAT.format(BlockData.alcool.getDatePremiereMesure()))+"\n"
					+ "Valeur première mesure : "
					+ PveToolkit.checkEmpty(BlockData.alcool.getValeurPremiereMesure()+" "+BlockData.alcool.getUnitePremiereMesure())+"\n"
					);
			// The requester, the date and the value of the second measure are shown only when a
			// second measure was taken. Each value is printed with its unit, separated by a space.
			if(BlockData.alcool.isSecondeMesure()) {
				tvAlcool.setText(tvAlcool.getText()
						+ "Demandeur : "
						+ PveToolkit.checkEmpty(BlockData.alcool.getDemandeur().getLibelle())+"\n"
						+ "Date de seconde mesure : "
						+ PveToolkit.checkEmpty(Constants.DATE_TIME_FORMAT.format(BlockData.alcool.getDateSecondeMesure()))+"\n"
						+ "Valeur seconde mesure : "
						+ PveToolkit.checkEmpty(BlockData.alcool.getValeurSecondeMesure()+" "+BlockData.alcool.getUniteSecondeMesure())+"\n"
						);
			}
			// The OPJ reference is nested in the alcohol section, so it is never displayed when
			// alcool is null, even if referenceOPJ is set.
			if(BlockData.referenceOPJ!=null) {
				tvAlcool.setText(tvAlcool.getText()
						+ "\nRéférence OPJ :\nNom : "
						+ PveToolkit.checkEmpty(BlockData.referenceOPJ.getNom())+"\n"
						+ "Prénom : "
						+ PveToolkit.checkEmpty(BlockData.referenceOPJ.getPrenom())+"\n"
						+ "Matricule : "
						+ PveToolkit.checkEmpty(BlockData.referenceOPJ.getMatricule())+"\n"
						+ "Grade : "
						+ PveToolkit.checkEmpty(BlockData.referenceOPJ.getGrade())+"\n"
						+ "Service : "
						+ PveToolkit.checkEmpty(BlockData.referenceOPJ.getService())+"\n"
						+ "Qualification : "
						+ PveToolkit.checkEmpty(BlockData.referenceOPJ.getQualification())+"\n"
						+ "Corps d'appartenance : "
						+ PveToolkit.checkEmpty(BlockData.referenceOPJ.getCorpsAppartenance().getLibelle())+"\n"
						);
			}
			// The screening place uses the same two formats as the infraction place, each preceded
			// by a blank line. Unlike the infraction place, its complement block ends with a
			// newline.
			if(BlockData.alcool.getAdresseDepistage()!=null) {
				if(BlockData.alcool.getAdresseDepistage().isPostal()) {
					tvAlcool.setText(tvAlcool.getText()+"\nLieu de dépistage :\nCommune : "
							+ PveToolkit.checkEmpty(BlockData.alcool.getAdresseDepistage().getCommune().getLibelle())+"\n");
					if(!BlockData.alcool.getAdresseDepistage().getnVoie().equals("")) {
						tvAlcool.setText(tvAlcool.getText()+"N°"
								+ PveToolkit.checkEmpty(BlockData.alcool.getAdresseDepistage().getnVoie())+" ");
					}
					if(!BlockData.alcool.getAdresseDepistage().getBisTer().equals("")) {
						tvAlcool.setText(tvAlcool.getText()+" "+BlockData.alcool.getAdresseDepistage().getBisTer()+" ");
					}
					tvAlcool.setText(tvAlcool.getText()
							+ "Voie : "+BlockData.alcool.getAdresseDepistage().getVoie()+"\n");
					if(BlockData.alcool.getAdresseDepistage().getComplement()!=null) {
						tvAlcool.setText(tvAlcool.getText()+
								"Complément : "
								+"\nDésignation : "
								+PveToolkit.checkEmpty(BlockData.alcool.getAdresseDepistage().getComplement().getDesignation())
								+"\nNature de voie : "
								+PveToolkit.checkEmpty(BlockData.alcool.getAdresseDepistage().getComplement().getNatureVoie()+"\n")
								+"Libellé de voie : "
								+PveToolkit.checkEmpty(BlockData.alcool.getAdresseDepistage().getComplement().getLibelleVoie())
								+"\n"
								);
					}
				} else if(BlockData.alcool.getAdresseDepistage().isPkPr()) {
					tvAlcool.setText(tvAlcool.getText()+"\nLieu de dépistage :\nCommune : "
							+ PveToolkit.checkEmpty(BlockData.alcool.getAdresseDepistage().getCommune().getLibelle())+"\n"
							+ "Voie : "
							+ BlockData.alcool.getAdresseDepistage().getVoie()+"\n"
							+ "PK/PR : "
							+ PveToolkit.checkEmpty(BlockData.alcool.getAdresseDepistage().getPkPr())+"\n"
							+ "Circ. vers : "
							+ PveToolkit.checkEmpty(BlockData.alcool.getAdresseDepistage().getCircVers())+"\n"
							);
				}
			}
			// The measuring device details are always appended last in the alcohol section. The
			// device type goes through String.valueOf before checkEmpty.
			tvAlcool.setText(tvAlcool.getText()
					+ "Appareil de mesure : "
					+ PveToolkit.checkEmpty(BlockData.alcool.getAppareil().getLibelle())+"\n"
					+ "Type : "
					+ PveToolkit.checkEmpty(String.valueOf(BlockData.alcool.getAppareil().getType()))+"\n"
					+ "Date de dernière vérification : "
					+ PveToolkit.checkEmpty(Constants.DATE_TIME_FORMAT.format(BlockData.alcool.getAppareil().getDateDernierControle()))+"\n"
					+ "Date limite de validité : "
					+ PveToolkit.checkEmpty(Constants.DATE_TIME_FORMAT.format(BlockData.alcool.getAppareil().getFin()))+"\n"
					);
			layoutRecap.addView(tvAlcool);
			listeTextViews.add(tvAlcool);
		}

		// Needs both the vitesse object and the saisieVitesse flag. The speeds are shown as whole
		// numbers with Math.round, so a measure of 87.6 is displayed as "88km/h".
		if(BlockData.vitesse!=null && BlockData.saisieVitesse) {
			TextView tvVitesse = new TextView(this);
			tvVitesse.setLayoutParams(lparams);
			tvVitesse.setText("Mesure de vitesse :\nVitesse légale autorisée : "
					+ PveToolkit.checkEmpty(String.valueOf(Math.round(BlockData.vitesse.getLimitation())))+"km/h\n"
					+ "Vitesse mesurée : "
					+ PveToolkit.checkEmpty(String.valueOf(Math.round(BlockData.vitesse.getMesure())))+"km/h\n"
					+ "Vitesse retenue : "
					+ PveToolkit.checkEmpty(String.valueOf(Math.round(BlockData.vitesse.getRetenue())))+"km/h\n"
					+ "Type de voie : "
					+ PveToolkit.checkEmpty(BlockData.vitesse.getTypeRoute().getLibelle())+"\n"
					+ "Appareil de contrôle : "
					+ PveToolkit.checkEmpty(BlockData.vitesse.getAppareil().getLibelle())+"\n"
					+ "Marque : "
					+ PveToolkit.checkEmpty(String.valueOf(BlockData.vitesse.getAppareil().getMarque()))+"\n"
					+ "Type : "
					+ PveToolkit.checkEmpty(String.valueOf(BlockData.vitesse.getAppareil().getType()))+"\n"
					+ "Date de dernière vérification : "
					+ PveToolkit.checkEmpty(Constants.DATE_TIME_FORMAT.format(BlockData.vitesse.getAppareil().getDateDernierControle()))+"\n"
					+ "Date limite : "
					+ PveToolkit.checkEmpty(Constants.DATE_TIME_FORMAT.format(BlockData.vitesse.getAppareil().getFin()))+"\n"
					);
			layoutRecap.addView(tvVitesse);
			listeTextViews.add(tvVitesse);
		}

		// The offender's identity, address, parents, identity document and liable third party are
		// all inside this block, so none of them is shown without an offender.
		if(BlockData.contrevenant!=null) {
			TextView tvContrevenant = new TextView(this);
			tvContrevenant.setLayoutParams(lparams);
			tvContrevenant.setText("Identité du contrevenant :\nCivilité : "
					+ PveToolkit.checkEmpty(BlockData.contrevenant.getCivilite())+"\n"
					+ "Nom : "
					+ PveToolkit.checkEmpty(BlockData.contrevenant.getNom())+"\n"
					+ "Nom d'usage : "
					+ PveToolkit.checkEmpty(BlockData.contrevenant.getNomUsage())+"\n"
					+ "Prénom : "
					+ PveToolkit.checkEmpty(BlockData.contrevenant.getPrenom())+"\n"
					+ "Date de naissance : "
					+ PveToolkit.checkEmpty(Constants.DATE_FORMAT.format(BlockData.contrevenant.getDateNaissance()))+"\n"
					+ "Lieu de naissance : "
					+ PveToolkit.checkEmpty(BlockData.contrevenant.getLieuNaissance())+"\n"
					);
			tvContrevenant.setText(tvContrevenant.getText()
					+"Pays de naissance : "
					+ PveToolkit.checkEmpty(BlockData.contrevenant.getPaysNaissance())+"\n"
					);
			layoutRecap.addView(tvContrevenant);
			listeTextViews.add(tvContrevenant);

			TextView tvAdresse = new TextView(this);
			tvAdresse.setLayoutParams(lparams);
			// The postal code is joined to the commune without checkEmpty, so it is printed as it
			// is.
			tvAdresse.setText("Adresse du contrevenant :\nCommune : "
					+ BlockData.contrevenant.getCodePostal()+" "
					+ PveToolkit.checkEmpty(BlockData.contrevenant.getCommune())+"\n"
					);
			// Here the house number is numeric, with -1 meaning no number, whereas the infraction
			// address stores it as a string.
			if(BlockData.contrevenant.getnVoie()!=-1) {
				tvAdresse.setText(tvAdresse.getText()+
						"N° "
						+PveToolkit.checkEmpty(String.valueOf(BlockData.contrevenant.getnVoie()))+"\n");
			}
			if(!BlockData.contrevenant.getBisTer().equals("")) {
				tvAdresse.setText(tvAdresse.getText()+
						"Bis/Ter : "
						+PveToolkit.checkEmpty(BlockData.contrevenant.getBisTer())+"\n");
			}
			tvAdresse.setText(tvAdresse.getText()
					+"Voie : "
					+ PveToolkit.checkEmpty(BlockData.contrevenant.getNatureVoie()+" "+BlockData.contrevenant.getVoie())+"\n"
					+"Pays : "
					+ PveToolkit.checkEmpty(BlockData.contrevenant.getPays())+"\n"
					+ "Téléphone : "
					+ PveToolkit.checkEmpty(BlockData.contrevenant.getTel())+"\n"
					+ "Email : "
					+ PveToolkit.checkEmpty(BlockData.contrevenant.getMail())
					);
			layoutRecap.addView(tvAdresse);
			listeTextViews.add(tvAdresse);

			// With filiation, index 0 is read without a size check, so parents must hold at least
			// one entry. A second parent view is added only when the list holds two or more
			// entries.
			if(BlockData.contrevenant.isFiliation()) {
				TextView tvParents1 = new TextView(this);
				tvParents1.setLayoutParams(lparams);
				tvParents1.setText("Identité parent 1 :\nIntitulé : "
						+ PveToolkit.checkEmpty(BlockData.parents.get(0).getIntitule())+"\n"
						+ "Civilité : "
						+ PveToolkit.checkEmpty(BlockData.parents.get(0).getCivilite())+"\n"
						+ "Nom : "
						+ PveToolkit.checkEmpty(BlockData.parents.get(0).getNom())+"\n"
						+ "Prénom : "
						+ PveToolkit.checkEmpty(BlockData.parents.get(0).getPrenom())+"\n"
						);
				// Each birth detail of a parent is appended only when it is non-null, so missing
				// fields leave no empty label.
				if(BlockData.parents.get(0).getDateNaissance()!=null) {
					tvParents1.setText(tvParents1.getText()+
							"Date de naissance : "
							+ PveToolkit.checkEmpty(Constants.DATE_FORMAT.format(BlockData.parents.get(0).getDateNaissance()))+"\n"
							);
				}
				if(BlockData.parents.get(0).getLieuNaissance()!=null) {
					tvParents1.setText(tvParents1.getText()+
							"Lieu de naissance : "
							+ PveToolkit.checkEmpty(BlockData.parents.get(0).getLieuNaissance())+"\n"
							);
				}
				if(BlockData.parents.get(0).getPaysNaissance()!=null) {
					tvParents1.setText(tvParents1.getText()+
							"Pays de naissance : "
							+ PveToolkit.checkEmpty(BlockData.parents.get(0).getPaysNaissance())+"\n"
							);
				}
				layoutRecap.addView(tvParents1);
				listeTextViews.add(tvParents1);

				if(BlockData.parents.size()>1) {
					TextView tvParents2 = new TextView(this);
					tvParents2.setLayoutParams(lparams);
					tvParents2.setText("Identité parent 2 :\nIntitulé : "
							+ PveToolkit.checkEmpty(BlockData.parents.get(1).getIntitule())+"\n"
							+ "Civilité : "
							+ PveToolkit.checkEmpty(BlockData.parents.get(1).getCivilite())+"\n"
							+ "Nom : "
							+ PveToolkit.checkEmpty(BlockData.parents.get(1).getNom())+"\n"
							+ "Prénom : "
							+ PveToolkit.checkEmpty(BlockData.parents.get(1).getPrenom())+"\n"
							);
					if(BlockData.parents.get(1).getDateNaissance()!=null) {
						tvParents2.setText(tvParents2.getText()+
								"Date de naissance : "
								+ PveToolkit.checkEmpty(Constants.DATE_FORMAT.format(BlockData.parents.get(1).getDateNaissance()))+"\n"
								);
					}
					if(BlockData.parents.get(1).getLieuNaissance()!=null) {
						tvParents2.setText(tvParents2.getText()+
								"Lieu de naissance : "
								+ PveToolkit.checkEmpty(BlockData.parents.get(1).getLieuNaissance())+"\n"
								);
					}
					if(BlockData.parents.get(1).getPaysNaissance()!=null) {
						tvParents2.setText(tvParents2.getText()+
								"Pays de naissance : "
								+ PveToolkit.checkEmpty(BlockData.parents.get(1).getPaysNaissance())+"\n"
								);
					}
					layoutRecap.addView(tvParents2);
					listeTextViews.add(tvParents2);
				}
			}

			// The identity document section is shown unless the absence flag is set. The
			// pieceIdentite object itself is always dereferenced here, whenever an offender is
			// present.
			if(!BlockData.pieceIdentite.isAbsencePieceIdentite()) {
				TextView tvPieceIdentite = new TextView(this);
				// The retention text is "Non" unless a vehicle exists and its retention flag is
				// set. It is printed only together with a permit category.
				String retention = "Non";
				if(BlockData.vehicule!=null && BlockData.vehicule.isRetentionPermis()) {
					retention="Oui";
				}
				tvPieceIdentite.setLayoutParams(lparams);
				tvPieceIdentite.setText("Pièce d'identité :\nNature : "
						+ PveToolkit.checkEmpty(BlockData.pieceIdentite.getNature().getLibelle())+"\n"
						+ "N° "
						+ PveToolkit.checkEmpty(BlockData.pieceIdentite.getNumero())+"\n");
				if(BlockData.pieceIdentite.getCategoriePermis()!=null) {
					tvPieceIdentite.setText(tvPieceIdentite.getText()+
							"Catégorie du permis : "
							+ PveToolkit.checkEmpty(BlockData.pieceIdentite.getCategoriePermis())+"\n"
							+ "Rétention du permis : "
							+ retention+"\n"
							);
				}
				tvPieceIdentite.setText(tvPieceIdentite.getText()+
						"Date d'obtention : "
						+ PveToolkit.checkEmpty(Constants.DATE_FORMAT.format(BlockData.pieceIdentite.getDateDelivrance()))+"\n"
						+ "Lieu d'obtention : "
						+ PveToolkit.checkEmpty(BlockData.pieceIdentite.getLieuDelivrance())+"\n"
						+ "Pays d'obtention : "
						+ PveToolkit.checkEmpty(BlockData.pieceIdentite.getPaysDelivrance())+"\n"
						);
				layoutRecap.addView(tvPieceIdentite);
				listeTextViews.add(tvPieceIdentite);
			}

			// The liable third party produces two views, identity then address, and both are added
			// to the resize list.
			if(BlockData.bTiersResponsable) {
				TextView tvTiersResponsable = new TextView(this);
				tvTiersResponsable.setLayoutParams(lparams);
				tvTiersResponsable.setText("Identité du Tiers Responsable :\nCivilité : "
						+ PveToolkit.checkEmpty(BlockData.tiersResponsable.getCivilite().getLibelle())+"\n"
						+ "Nom : "
						+ PveToolkit.checkEmpty(BlockData.tiersResponsable.getNom())+"\n"
						+ "SIRET : "
						+ PveToolkit.checkEmpty(BlockData.tiersResponsable.getSiret())+"\n"
						);
				layoutRecap.addView(tvTiersResponsable);
				listeTextViews.add(tvTiersResponsable);

				TextView tvAdresseTiersResponsable = new TextView(this);
				tvAdresseTiersResponsable.setLayoutParams(lparams);
				tvAdresseTiersResponsable.setText("Adresse du Tiers Responsable :\nTéléphone : "
						+PveToolkit.checkEmpty(BlockData.tiersResponsable.getTel()+"\n")
						+"Email : "
						+PveToolkit.checkEmpty(BlockData.tiersResponsable.getMail()+"\n")
						+"Pays : "
						+PveToolkit.checkEmpty(BlockData.tiersResponsable.getPays().getLibelle()+"\n")
						+ "Commune : "
						+ PveToolkit.checkEmpty(BlockData.tiersResponsable.getCodePostal())+" "
						+ PveToolkit.checkEmpty(BlockData.tiersResponsable.getCommune())+"\n"
						);
				// The number and bis/ter follow the same rules as the offender's address: -1 means
				// no number, and an empty string means no suffix.
				if(BlockData.tiersResponsable.getnVoie()!=-1) {
					tvAdresseTiersResponsable.setText(tvAdresseTiersResponsable.getText()+
							"N° "
							+PveToolkit.checkEmpty(String.valueOf(BlockData.tiersResponsable.getnVoie()))+"\n");
				}
				if(!BlockData.tiersResponsable.getBisTer().equals("")) {
					tvAdresseTiersResponsable.setText(tvAdresseTiersResponsable.getText()+
							"Bis/Ter : "
							+PveToolkit.checkEmpty(BlockData.tiersResponsable.getBisTer())+"\n");
				}
				tvAdresseTiersResponsable.setText(tvAdresseTiersResponsable.getText()
						+"Voie : "
						+ PveToolkit.checkEmpty(BlockData.tiersResponsable.getNatureVoie()+
								" "+BlockData.tiersResponsable.getVoie())+"\n"
						);
				layoutRecap.addView(tvAdresseTiersResponsable);
				listeTextViews.add(tvAdresseTiersResponsable);
			}
		}

		// The complementary information and the amounts are always shown, even when no offender
		// section was built.
		TextView tvComplements = new TextView(this);
		tvComplements.setLayoutParams(lparams);
		tvComplements.setText("Renseignements complémentaires :\n"
				+ PveToolkit.checkEmpty(BlockData.complements)+"\n"
				);
		layoutRecap.addView(tvComplements);
		listeTextViews.add(tvComplements);

		TextView tvMontants = new TextView(this);
		tvMontants.setLayoutParams(lparams);
		// The fixed and increased amounts come straight from the Natinf record with a euro sign
		// appended. The reduced amount is added only when the record is eligible for it.
		tvMontants.setText("Montants :\nMontant forfaitaire : "
				+ MoteurPve.getNatinf().getMontantForfaitaire()+"€\nMontant majoré : "
				+ MoteurPve.getNatinf().getMontantForfaitaireMajore()+"€\n"
				);
		if(MoteurPve.getNatinf().isEligibleAmendeMinore()) {
			tvMontants.setText(tvMontants.getText()+
					"Montant minoré : "
					+ MoteurPve.getNatinf().getMontantForfaitaireMinore()+"€\n");
		}
		layoutRecap.addView(tvMontants);
		listeTextViews.add(tvMontants);

		// The points section is omitted when the Natinf record carries zero points.
		if(MoteurPve.getNatinf().getNbPoints()!=0) {
			TextView tvPoints = new TextView(this);
			tvPoints.setLayoutParams(lparams);
			tvPoints.setText("Nombre de points : \n"
					+ MoteurPve.getNatinf().getNbPoints()+" points\n"
					);
			layoutRecap.addView(tvPoints);
			listeTextViews.add(tvPoints);
		}

		// This must run after every section has been added to listeTextViews, so that the stored
		// size applies to all of them.
		afficheTailleTexte();

		// listeners
		btnSignatureContrevenant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the only place the size is persisted: it is copied into Constants and
				// saved before MoteurPve.demandeEcran is asked to move on from the RECAPITULATIF
				// screen.
				Constants.TAILLE_TEXTE_RECAP = tailleTexte;
				Constants.savePreferences();
				MoteurPve.demandeEcran(MoteurPve.RECAPITULATIF, RecapitulatifActivity.this);
			}
		});

		imgDefaut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the size on screen only; the reset is saved only if the signature button
				// is pressed later.
				defautTailleTexte();
			}
		});

		// Returning true on ACTION_DOWN keeps the following move events coming to this listener.
		// Each ACTION_MOVE adds another step, so pressing and sliding through five move events
		// raises the size by 6 sp.
		imgPlus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
					augmenteTailleTexte();
					return true;
				} else if(motionEvent.getAction()==MotionEvent.ACTION_MOVE) {
					augmenteTailleTexte();
				}
				return false;
			}
		});

		// Mirrors the plus control: one step on press and one more per move event, limited by the
		// lower bound in diminueTailleTexte.
		imgMoins.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
					diminueTailleTexte();
					return true;
				} else if(motionEvent.getAction()==MotionEvent.ACTION_MOVE) {
					diminueTailleTexte();
				}
				return false;
			}
		});
	}

	/**
	 * Augmente la taille du texte de tous les éléments
	 */
	private void augmenteTailleTexte() {
		// There is no upper bound: each call adds one sp and reapplies the size to every collected
		// view.
		tailleTexte++;
		for(TextView tv: listeTextViews) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleTexte);
		}
	}

	/**
	 * Diminue la taille du texte de tous les éléments
	 */
	private void diminueTailleTexte() {
		// One sp per call, down to 1 sp so that the text stays visible. Like the increase, it is
		// persisted only by the signature button.
		if (tailleTexte > 1) {
			tailleTexte--;
		}
		// Reapplies the size to every view even when it stayed at 1 sp.
		for(TextView tv: listeTextViews) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleTexte);
		}
	}

	/**
	 * Affiche la taille de texte définie pour tous les éléments
	 */
	private void afficheTailleTexte() {
		// Called once at the end of onCreate to apply the initial or persisted size to the views
		// built there.
		for(TextView tv: listeTextViews) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleTexte);
		}
	}

	/**
	 * Définit la taille de texte par défaut pour tous les éléments
	 */
	private void defautTailleTexte() {
		// Sets the same 14 sp used when the stored preference is 0, then applies it to every
		// collected view.
		tailleTexte = 14;
		for(TextView tv: listeTextViews) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, tailleTexte);
		}
	}
}
