package com.telroren.logipol.android.logipolve;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.PieceIdentite;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitement.MoteurPve;
import com.telroren.logipol.android.logipolve.util.AlerteText;
import com.telroren.logipol.android.logipolve.util.DateWatcher;
import com.telroren.logipol.android.logipolve.util.ListesPve;
import com.telroren.logipol.android.logipolve.util.PveToolkit;

import java.text.ParseException;
import java.util.Date;

/**
 * Activite présentant les champs de saisie d'une pièce d'identité.
 */
public class PieceIdentiteActivity extends BaseActivityLVe {

	/** Bouton pour valider les informations saisies */
	private Button btnImputation;

	/** Checkbox permettant de valider si la pièce d'identité a été saisie ou non */
	private CheckBox checkPiece;

	/** Layout contenant les champs de renseignements de la pièce d'identité */
	private LinearLayout layoutPiece;

    /** Layout contenant les informations d'un permis */
    private LinearLayout layoutPermis;

    /** Layout contenant le champ de saisie de la nature de la pièce d'identité */
    private LinearLayout layoutNaturePI;

	/** Zone de saisie de la nature de la pièce d'identité */
    private EditText txtNaturePiece;

	/** Zone de saisie du numéro de la pièce d'identité */
	private EditText txtNbPiece;

	/** Zone de saisie de la date d'obtention de la pièce d'identité */
	private EditText txtDatePiece;

	/** Zone de saisie du lieu d'obtention de la pièce d'identité */
	private EditText txtLieuPiece;

	/** Zone de saisie du pays de la pièce d'identité */
	private AutoCompleteTextView autoTextPays;

    /** Zone de saisie de la catégorie de permis */
    private AutoCompleteTextView autoTextCategoriePermis;

    /** checkbox après le champ "Categorie permis" pour définir si le permis a été retenu */
    private CheckBox checkBoxRetentionPermis;

	/** Nature de la pièce d'identité à renseigner */
	private Spinner spNaturePiece;

	/** Date d'obtention de la pièce d'identité */
	private Date datePiece;

	/** Gestionnaire du clavier */
	private InputMethodManager imm;

    /** Position de le Spinner nature pièce **/
    private int positionSpNature;

	/* (non-Javadoc)
	 * @see com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_piece_identite);

		btnImputation = findViewById(R.id.btn_imputation);
		checkPiece = findViewById(R.id.checkbox_piece_identite);
        layoutNaturePI = findViewById(R.id.layout_nature_pi);
        txtNaturePiece = findViewById(R.id.txt_nature_piece);
		txtNbPiece = findViewById(R.id.txt_numero_piece);
		txtDatePiece = findViewById(R.id.txt_date_piece_identite);
		txtLieuPiece = findViewById(R.id.txt_lieu_piece);
		autoTextPays = findViewById(R.id.autoCompleteTextViewPaysPiece);
		layoutPiece = findViewById(R.id.layout_piece_identite);
		spNaturePiece = findViewById(R.id.sp_nature_piece);
        layoutPermis = findViewById(R.id.layout_permis);
        autoTextCategoriePermis = findViewById(R.id.autoCompleteTextViewPermis);
        checkBoxRetentionPermis = findViewById(R.id.checkBox_retention);

        txtNaturePiece.addTextChangedListener(new AlerteText(this, txtNaturePiece, R.drawable.warning));
		txtNbPiece.addTextChangedListener(new AlerteText(this, txtNbPiece, R.drawable.warning));
		txtDatePiece.addTextChangedListener(new AlerteText(this, txtDatePiece, R.drawable.warning));
		txtLieuPiece.addTextChangedListener(new AlerteText(this, txtLieuPiece, R.drawable.warning));
		autoTextPays.addTextChangedListener(new AlerteText(this, autoTextPays, R.drawable.warning));
        autoTextCategoriePermis.addTextChangedListener(new AlerteText(this, autoTextCategoriePermis, R.drawable.warning));

		// Formattage automatique du champ de saisie de date
		txtDatePiece.addTextChangedListener(new DateWatcher(txtDatePiece));

		// The country list comes from Constants.listePays, the same list the click handler checks
		// the entry against.
		ArrayAdapter<Item> listeAdapter = 
				new ArrayAdapter<Item>(this, android.R.layout.simple_list_item_1, Constants.listePays);

		autoTextPays.setAdapter(listeAdapter);

		// 2 caractères requis pour proposer une liste
		autoTextPays.setThreshold(2);

		// Renseignement automatique de France
		autoTextPays.setText("France");

        ArrayAdapter<String> listePermisAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ListesPve.listeCategoriePermis);

        autoTextCategoriePermis.setAdapter(listePermisAdapter);
        autoTextCategoriePermis.setThreshold(1);

		ArrayAdapter<Item> natureAdapter = new ArrayAdapter<Item>(this,
				android.R.layout.simple_spinner_item, ListesPve.listePieces);
		
		natureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spNaturePiece.setAdapter(natureAdapter);

		if(BlockData.pieceIdentite != null && !BlockData.pieceIdentite.isAbsencePieceIdentite()){

			txtNbPiece.setText(BlockData.pieceIdentite.getNumero());
			// Only entries not marked as absent are restored here, so the fields stay empty when
			// the previous choice was "no identity document".
			txtDatePiece.setText(Constants.DATE_FORMAT.format(BlockData.pieceIdentite.getDateDelivrance()));
			txtLieuPiece.setText(BlockData.pieceIdentite.getLieuDelivrance());
			autoTextPays.setText(BlockData.pieceIdentite.getPaysDelivrance());

			int compteur = 0;
			for(Item item : ListesPve.listePieces){
				if(item.getId().equals(BlockData.pieceIdentite.getNature().getId())){
					spNaturePiece.setSelection(compteur);
					break;
				}
				compteur++;
			}

            if(BlockData.pieceIdentite.getCategoriePermis() != null){
                autoTextCategoriePermis.setText(BlockData.pieceIdentite.getCategoriePermis());
            }

            if(MoteurPve.getNatinf().isEligibleRetentionPermisConduire()){
                checkBoxRetentionPermis.setChecked(BlockData.vehicule.isRetentionPermis());
            }
		}

        // A number in BlockData.nbPiece replaces the restored one and locks the checkbox
        // unchecked, so the fields cannot be skipped.
        if(BlockData.nbPiece != null && !BlockData.nbPiece.trim().equals("")){
            txtNbPiece.setText(BlockData.nbPiece);
            checkPiece.setChecked(false);
            checkPiece.setEnabled(false);
        }

        // This runs after the restore above, so a scanned document type wins over the stored
        // nature; an id missing from the list leaves the selection unchanged.
        if(BlockData.pieceScannee != null && !BlockData.pieceScannee.trim().equals("")){
            for(int i=0; i<ListesPve.listePieces.size();i++){
                if(ListesPve.listePieces.get(i).getId().equals(BlockData.pieceScannee)){
                    spNaturePiece.setSelection(i);
                    break;
                }
            }
        }

        // la case à cocher n'est visible que si l'infraction est éligible à la rétention du permis
        if(MoteurPve.getNatinf().isEligibleRetentionPermisConduire()) {
            // The box only shows the retention already set on BlockData.vehicule; it is disabled
            // and never read back on this screen.
            checkBoxRetentionPermis.setVisibility(View.VISIBLE);
            checkBoxRetentionPermis.setChecked(BlockData.vehicule.isRetentionPermis());
            checkBoxRetentionPermis.setEnabled(false);
        }

		// Force l'affichage du clavier au niveau du champ de saisie du numéro de la pièce
		txtNbPiece.requestFocus();
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		// Affichage si le spinner est sur le item "Permis de conduire"
		spNaturePiece.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                positionSpNature = position;

				// Si "Permis de conduire" on affiche le champ catégorie de permis
                if(position == 0){
                    layoutPermis.setVisibility(View.VISIBLE);
                }
                // Si "Autre" on affiche le champ nature de la pièce d'identité
                else if(position == 4){
                    layoutPermis.setVisibility(View.GONE);
                    layoutNaturePI.setVisibility(View.VISIBLE);
                }

                else{
                    layoutPermis.setVisibility(View.GONE);
                    layoutNaturePI.setVisibility(View.GONE);
                }

				// Force l'affichage du clavier
                txtNbPiece.requestFocus();
                // The keyboard is hidden first because toggleSoftInput flips its current state;
                // the toggle that follows then shows it.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		// Si la case à cocher indiquant qu'une pièce d'identité ne peut être renseignée est cochée
		checkPiece.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// On affiche ou pas les champs de renseignements selon que la case soit cochée ou pas
				if(checkPiece.isChecked()){
					layoutPiece.setVisibility(View.GONE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				}
				else{
					layoutPiece.setVisibility(View.VISIBLE);
					txtNbPiece.requestFocus();
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				}
			}
		});

		// Runs after the checkbox listener is attached, so setChecked(true) in afficheBlockdata
		// also hides the input layout.
		if(BlockData.bRepriseSaisie && BlockData.pieceIdentite != null){
			afficheBlockdata();
		}
		// Au clic sur le bouton suivant
		btnImputation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Si la case à cocher est décochée
				if(!checkPiece.isChecked()){
					if(txtNbPiece.getText().toString().trim().equals("") ||
						txtDatePiece.getText().toString().trim().equals("") ||
						txtLieuPiece.getText().toString().trim().equals("") ||
						autoTextPays.getText().toString().trim().equals("")){

						String numeroPiece = txtNbPiece.getText().toString();
						String datePieceSaisie = txtDatePiece.getText().toString();
						String lieuPiece = txtLieuPiece.getText().toString();
						String paysPiece = autoTextPays.getText().toString();

						// These checks use the untrimmed text while the test above trims, so a
						// field holding only spaces matches none of them and the click ends on the
						// final return with no message.
						if(TextUtils.isEmpty(numeroPiece)){
							txtNbPiece.setError("Veuillez renseigner le numéro de la pièce");
							txtNbPiece.requestFocus();
							return;
						}
						else if(TextUtils.isEmpty(datePieceSaisie)){
							txtDatePiece.setError("Veuillez renseigner la date d'obtention de la pièce");
							txtDatePiece.requestFocus();
							return;
						}
						else if(TextUtils.isEmpty(lieuPiece)){
							txtLieuPiece.setError("Veuillez renseigner le lieu d'obtention de la pièce");
							txtLieuPiece.requestFocus();
							return;
						}
						else if(TextUtils.isEmpty(paysPiece)){
							autoTextPays.setError("Veuillez renseigner le pays de la pièce");
							autoTextPays.requestFocus();
							return;
						}
						else
							return;
					}
					else{
						// The place is rejected when PveToolkit.isStringContainsNumber finds a
						// digit in it.
						if(PveToolkit.isStringContainsNumber(txtLieuPiece.getText().toString().trim())){
							txtLieuPiece.setError("Le nom de la ville ne peut contenir de chiffres");
							txtLieuPiece.requestFocus();
							return;
						}
						else if(txtNbPiece.getText().toString().trim().length() > 20){
							txtNbPiece.setError("Le numéro de la pièce est trop long");
							txtNbPiece.requestFocus();
							return;
						}
						else if(txtDatePiece.getText().toString().trim().replace("J", "").replace("M", "").replace("A", "").length() < 10){
							txtDatePiece.setError("Veuillez renseigner une date complète");
							txtDatePiece.requestFocus();
							return;
						}
						// On vérifie que le pays de la pièce appartient à la liste des pays autorisés
						else if( ! PveToolkit.listHas(Constants.listePays, autoTextPays.getText().toString().trim().toLowerCase())){
							autoTextPays.setError("Ce pays n'appartient pas à la liste");
							autoTextPays.requestFocus();
							return;
						}
						else{
                            try{
                                datePiece = Constants.DATE_FORMAT.parse(txtDatePiece.getText().toString());
                            } catch(ParseException pe){
                                pe.printStackTrace();
                            }
							// Both comparisons are strict, so a date equal to the birth date or
							// earlier today is accepted.
							if(datePiece.before(BlockData.contrevenant.getDateNaissance())){
								txtDatePiece.setError("La date est antérieure à la date de naissance du contrevenant");
								txtDatePiece.requestFocus();
								return;
							}
							else if(datePiece.after(new Date())){
								txtDatePiece.setError("La date ne peut être dans le futur");
								txtDatePiece.requestFocus();
								return;
							}

                            Item natureSP = (Item) spNaturePiece.getSelectedItem();

                            // Si le spinner est sur le choix "Permis de conduire"
                            if(positionSpNature == 0){
                                // On vérifie bien qu'une catégorie de permis a été renseigné en France
                                if(autoTextPays.getText().toString().trim().equals("France") && autoTextCategoriePermis.getText().toString().trim().equals("")){
                                    autoTextCategoriePermis.setError("Veuillez renseigner la catégorie de permis");
                                    autoTextCategoriePermis.requestFocus();
                                    return;
                                }
                                // On vérifie bien que la catégorie de permis appartient à la liste autorisé
                                else if(autoTextPays.getText().toString().trim().equals("France") && !ListesPve.listeCategoriePermis.contains(autoTextCategoriePermis.getText().toString())){
                                    autoTextCategoriePermis.setError("La catégorie de permis renseignée n'appartient pas à la liste");
                                    autoTextCategoriePermis.requestFocus();
                                    return;
                                }
                                // An empty category is stored as null rather than "", and the
                                // restore code only fills the field when it is not null.
                                String categoriePermis = null;

                                if(!autoTextCategoriePermis.getText().toString().trim().equals(""))
                                    categoriePermis = autoTextCategoriePermis.getText().toString().trim();

							    BlockData.pieceIdentite = new PieceIdentite(
                                    natureSP,
									categoriePermis,
							    	txtNbPiece.getText().toString().trim(),
							    	datePiece,
							    	txtLieuPiece.getText().toString().trim(),
							    	autoTextPays.getText().toString().trim()
							    );
                            }
                            else if(positionSpNature == 4){
                                Item nature;

                                String naturePiece = txtNaturePiece.getText().toString().trim();

                                // A typed nature becomes an Item whose id and label are both the
                                // typed text; left blank, the "Autre" item from the spinner is
                                // kept.
                                if(!naturePiece.equals("")){
                                    nature = new Item(naturePiece, naturePiece);
                                }
                                // Sinon on garde la valeur sélectionnée dans le spinner
                                else{
                                    nature = natureSP;
                                }

							    BlockData.pieceIdentite = new PieceIdentite(
                                    nature,
							    	txtNbPiece.getText().toString().trim(),
							    	datePiece,
							    	txtLieuPiece.getText().toString().trim(),
							    	autoTextPays.getText().toString().trim()
							    );
                            }

                            else{
                                BlockData.pieceIdentite = new PieceIdentite(
                                        natureSP,
                                        txtNbPiece.getText().toString().trim(),
                                        datePiece,
                                        txtLieuPiece.getText().toString().trim(),
                                        autoTextPays.getText().toString().trim()
                                );

                            }
						}
					}
				}
				else
					BlockData.pieceIdentite = new PieceIdentite(new Item("Sans", "Aucune pièce d'identité"));
				// On notifie au moteur PVe que le renseignement des informations concernant la pièce d'identité a été effectué
				MoteurPve.demandeEcran(MoteurPve.SAISIE_PIECE_IDENTITE, PieceIdentiteActivity.this);
			}
		});

	}

	/**
	 * Refills the screen from BlockData.pieceIdentite when input is resumed; the caller ensures it
	 * is not null.
	 */
	private void afficheBlockdata(){
		// A stored "Sans" nature means no document was given, so only the checkbox is restored in
		// the else branch.
		if(! BlockData.pieceIdentite.getNature().getId().equalsIgnoreCase("Sans")){
            txtNbPiece.setText(BlockData.pieceIdentite.getNumero());
            // The date is only written back when one was stored.
            if (BlockData.pieceIdentite.getDateDelivrance() != null) {
                txtDatePiece.setText(Constants.DATE_FORMAT.format(BlockData.pieceIdentite.getDateDelivrance()));
            }
            txtLieuPiece.setText(BlockData.pieceIdentite.getLieuDelivrance());
            autoTextPays.setText(BlockData.pieceIdentite.getPaysDelivrance());

            // The nature is matched by id against ListesPve.listePieces; a free-text nature typed
            // under "Autre" matches no entry and leaves the spinner where it was.
            int compteur = 0;
            for(Item item : ListesPve.listePieces){
                if(item.getId().equals(BlockData.pieceIdentite.getNature().getId())){
                    spNaturePiece.setSelection(compteur);
                    break;
                }
                compteur++;
            }

            if(BlockData.pieceIdentite.getCategoriePermis() != null){
                autoTextCategoriePermis.setText(BlockData.pieceIdentite.getCategoriePermis());
            }

            if(MoteurPve.getNatinf().isEligibleRetentionPermisConduire()){
                checkBoxRetentionPermis.setChecked(BlockData.vehicule.isRetentionPermis());
            }

            // As in onCreate, a known number locks the checkbox unchecked.
            if(BlockData.nbPiece != null && !BlockData.nbPiece.equals("")){
                checkPiece.setChecked(false);
                checkPiece.setEnabled(false);
            }

            if(BlockData.pieceScannee != null && !BlockData.pieceScannee.trim().equals("")){
                for(int i=0; i<ListesPve.listePieces.size();i++){
                    if(ListesPve.listePieces.get(i).getId().equals(BlockData.pieceScannee)){
                        spNaturePiece.setSelection(i);
                        break;
                    }
                }
            }
        }
        else {
            checkPiece.setChecked(true);
        }
	}
}
