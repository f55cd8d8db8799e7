/*
 * Lets the agent pick a reason and write a comment for a saisine on the MIF named by the NOM_MIF
 * extra, then has the resulting XML signed and stored with the smart card's key. The button
 * handler checks the comment and builds the XML into strXmlSaisine. If an agent is connected, it
 * starts a worker thread running ajouteComplements; otherwise it asks for the card, and
 * carteRevenue starts that same work once the card is back. The activity listens to card events
 * from onCreate (and again from onRestart) until onStop.
 */
package com.telroren.logipol.android.logipolve;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.telroren.logipol.android.logipolve.carteUtil.Carte;
import com.telroren.logipol.android.logipolve.carteUtil.CarteListener;
import com.telroren.logipol.android.logipolve.carteUtil.CryptoUtil;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;
import com.telroren.logipol.android.logipolve.traitementXml.ValidateXml;
import com.telroren.logipol.android.logipolve.util.DateUtil;
import com.telroren.logipol.android.logipolve.util.ListesPve;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.google.android.material.snackbar.Snackbar;
import com.fenlelia.scmapi.SCMException;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SaisineActivity extends BaseActivityLVe implements CarteListener {

    /**
     * Tag used by the Log.d calls in this class.
     */
    private final String TAG = "LOGIPOL_PVE_LOGIN";

    private Spinner spMotifsSaisine;
    private EditText txtDescriptionSaisine;
    private Button btnValideSaisine;
    /**
     * Static, so there is one dialog for the class; ajouteComplements creates a new one each time
     * it runs.
     */
    public static ProgressDialog progressSpinner;
    private Item itemMotif;

    private String nomMif;
    /**
     * Written by the click handler on the UI thread and read later by the worker thread in
     * ajouteComplements; an empty string means building or schema validation failed.
     */
    private String strXmlSaisine;
    /**
     * Last worker thread started, so carteRetiree can interrupt it.
     */
    Thread t = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saisine);

        // Registers for card events so carteRevenue and carteRetiree are called on this activity.
        Constants.CARTE.ajoutListener(this);

        spMotifsSaisine = this.findViewById(R.id.sp_motifs_saisine);
        txtDescriptionSaisine = this.findViewById(R.id.txt_description_saisine);
        btnValideSaisine = this.findViewById(R.id.btn_valider_saisine);

        // Keeps the extra minus its last seven characters; for example, a 20-character name keeps
        // its first 13. A missing extra throws NullPointerException, and one shorter than seven
        // characters throws StringIndexOutOfBoundsException.
        nomMif = this.getIntent().getStringExtra("NOM_MIF").substring(0, this.getIntent().getStringExtra("NOM_MIF").length()-7);

        Log.d(TAG,"Nom du MIF : "+nomMif);


        // Shows the items of ListesPve.listeMotifsSaisine, each displayed through its toString, as
        // ArrayAdapter does.
        ArrayAdapter<Item> dataAdapter = new ArrayAdapter<Item>(
                this, android.R.layout.simple_spinner_item, ListesPve.listeMotifsSaisine);
        dataAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);

        spMotifsSaisine.setAdapter(dataAdapter);

        btnValideSaisine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only comment is refused before any XML is built.
                if(txtDescriptionSaisine.getText().toString().trim().equals("")){
                    txtDescriptionSaisine.setError("Veuillez ajouter un commentaire");
                    txtDescriptionSaisine.requestFocus();
                    return;
                }
                // The 500-character limit is checked on the trimmed text, before the œ replacement
                // below.
                if(txtDescriptionSaisine.getText().toString().trim().length()>500){
                    txtDescriptionSaisine.setError("La taille du commentaire dépasse la taille limite autorisée");
                    txtDescriptionSaisine.requestFocus();
                    return;
                }


                itemMotif = (Item)spMotifsSaisine.getSelectedItem();

                // The XML is written as ISO-8859-1, which has no œ or Œ, so they are spelled out
                // as two letters.
                String commentaire = txtDescriptionSaisine.getText().toString().trim().replaceAll("œ", "oe").replaceAll("Œ", "OE");

                // Returns "" if the schema check fails or the XML could not be produced.
                strXmlSaisine = getXmlSaisine(nomMif,itemMotif,commentaire);

                Log.d(TAG,"Saisine : "+strXmlSaisine);

                // The signing work runs off the UI thread; without a connected agent, demandeCarte
                // is called and carteRevenue picks up the same work later.
                if(Constants.AGENT_CONNECTE){
                    t = new Thread() {
                        @Override
                        public void run() {
                            ajouteComplements();
                        }
                    };
                    t.start();
                }else{
                    Constants.CARTE.demandeCarte();
                }

            }
        });

    }

    /**
     * Builds a MIFVAOInfoComplementaire document with a fixed Version, the reference, the current
     * date, the reason's id, CasA set to false and the comment. It serialises the document to a
     * String and checks it against validator.mifVaoCompl when that file exists. Failing the check
     * returns "". A ParserConfigurationException, or a TransformerException thrown before the
     * string is taken, also leaves the result "".
     */
    private String getXmlSaisine(String reference, Item item, String commentaire){

        DocumentBuilderFactory documentFactory = null;
        DocumentBuilder builder = null;
        Document document = null;

        String xmlSaisine = "";

        try {
            documentFactory = DocumentBuilderFactory.newInstance();
            builder = documentFactory.newDocumentBuilder();
            document = builder.newDocument();

            Element elRoot = document.createElement("MIFVAOInfoComplementaire");
            document.appendChild(elRoot);

            Element elVersion = document.createElement("Version");
            elVersion.appendChild(document.createTextNode("2.9"));
            elRoot.appendChild(elVersion);

            Element elRef = document.createElement("ReferenceMIF");
            // The stem from onCreate gets INIT.P7M appended; for example, "ABC" becomes
            // "ABCINIT.P7M".
            elRef.appendChild(document.createTextNode(reference+"INIT.P7M"));
            elRoot.appendChild(elRef);

            Element elDate = document.createElement("DateSaisine");
            elDate.appendChild(document.createTextNode(DateUtil.toStringDateMif(new Date())));
            elRoot.appendChild(elDate);

            Element elMotifSaisine = document.createElement("MotifSaisine");
            elMotifSaisine.appendChild(document.createTextNode(item.getId()));
            elRoot.appendChild(elMotifSaisine);

            Element elSaisineCasA = document.createElement("CasA");
            elSaisineCasA.appendChild(document.createTextNode("false"));
            elRoot.appendChild(elSaisineCasA);

            Element elCommentaire = document.createElement("CommentaireSaisine");
            elCommentaire.appendChild(document.createTextNode(commentaire));
            elRoot.appendChild(elCommentaire);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The declaration is kept and names ISO-8859-1, but the StringWriter still holds
            // Unicode text; the bytes are produced later by getBytes("ISO-8859-1") in
            // ajouteComplements.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");

            DOMSource domSource = new DOMSource(document);
            StringWriter strWriter = new StringWriter();
            StreamResult streamResult = new StreamResult(strWriter);

            transformer.transform(domSource, streamResult);

            xmlSaisine = strWriter.toString();


            ValidateXml validator = new ValidateXml();
            boolean validationSaisine = false;

            // When the schema file is absent, validation is skipped and the XML is returned
            // unchecked.
            if(validator.mifVaoCompl.exists()) {

                validationSaisine = validator.validate(xmlSaisine, validator.mifVaoCompl);
                Log.d(TAG, "VALIDATION MIF: " + validationSaisine);


                if (validationSaisine == false) {
                    return "";
                }
            }

        } catch (ParserConfigurationException | TransformerException e) {
            e.printStackTrace();
        }

        return xmlSaisine;
    }


    /**
     * Runs on a worker thread. If Carte.privateKey is null, nothing happens at all, not even the
     * spinner. With an empty strXmlSaisine, it returns to ListeInfsActivity. Otherwise it signs
     * and stores the XML, and only the failure path updates the UI here.
     */
    private void ajouteComplements(){

        if(Carte.privateKey != null) {

            // Dialogs must be created on the UI thread, so this is posted from the worker.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressSpinner = new ProgressDialog(SaisineActivity.this);
                    progressSpinner.setMessage("Création du message d'infraction en cours");
                    progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressSpinner.setCancelable(false);
                    progressSpinner.setCanceledOnTouchOutside(false);
                    progressSpinner.show();
                }
            });

            // An empty string is how getXmlSaisine reports a build or validation failure.
            if (!strXmlSaisine.equals("")) {

                try {
                    // Signs and stores the saisine with the card's key, both card certificates and
                    // the CNT key. An error closes the spinner and is shown, as a signing failure
                    // is.
                    CryptoUtil.ajouteSaisine(this, nomMif, strXmlSaisine.getBytes("ISO-8859-1"), Carte.privateKey,
                            Carte.certificatSignature.getJCACertificate(),
                            Carte.certificatAuthentification.getJCACertificate(), CryptoUtil.getCleCNT());

                } catch (SCMException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressSpinner.dismiss();
                            PveToolkit.afficheTopSnackbar(SaisineActivity.this, "Une erreur s'est produite", Snackbar.LENGTH_SHORT, R.color.rouge);
                        }
                    });
                }
            } else {
                // Posted after the runnable that creates the spinner, so it dismisses that one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressSpinner.dismiss();
                        Intent main = new Intent(SaisineActivity.this, ListeInfsActivity.class);
                        // Tells ListeInfsActivity that the saisine was not recorded; finish then
                        // takes this screen off the back stack.
                        main.putExtra("saisineEnregistre",false);
                        startActivity(main);
                        finish();
                    }
                });
            }


        }

    }


    @Override
    public void carteRevenue(Carte carte) {
        t = new Thread() {
            @Override
            public void run() {
                ajouteComplements();
            }
        };
        t.start();
    }

    @Override
    public void carteRetiree(Carte carte) {
        // Only the most recent thread is interrupted; t stays null if no thread was ever started.
        if(t != null) {
            t.interrupt();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops card events reaching a hidden activity; onRestart registers again.
        Constants.CARTE.supprimeListener(this);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Registered again once the activity comes back, since onStop removed it.
        Constants.CARTE.ajoutListener(this);
    }
}
