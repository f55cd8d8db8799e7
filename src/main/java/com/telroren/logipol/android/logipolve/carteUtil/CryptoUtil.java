/*
 * Builds the protected files for an offence record (called a mif) and a later referral addition,
 * and runs each build on AsyncTask's thread pool so the UI thread stays free. SignTask wraps an
 * XML file and one or two PNG signature images in a multipart MIME message. It signs the message
 * as S/MIME with SHA256withRSA, then wraps the signed bytes in a CMS EnvelopedData under
 * AES-256-CBC for the encryption certificate and writes it as a .P7M file. SaisineTask re-signs
 * and re-envelopes an existing .P7M together with an added XML file. SignatureBidonTask signs a
 * fixed one-part message and keeps nothing. The public entry points create a task, store it in a
 * static field and start it. The outcome reaches the caller through SignatureInterface on the main
 * thread, where the success and failure branches dismiss spinners and start the next activity.
 */
package com.telroren.logipol.android.logipolve.carteUtil;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.ListeInfsActivity;
import com.telroren.logipol.android.logipolve.NouvelleSaisieActivity;
import com.telroren.logipol.android.logipolve.R;
import com.telroren.logipol.android.logipolve.SaisineActivity;
import com.telroren.logipol.android.logipolve.SignatureAgentActivity;
import com.telroren.logipol.android.logipolve.TransfertAutoActivity;
import com.telroren.logipol.android.logipolve.objets.Mif;
import com.telroren.logipol.android.logipolve.objets.RapportErreur;
import com.telroren.logipol.android.logipolve.traitement.LVeManager;
import com.telroren.logipol.android.logipolve.util.PveToolkit;
import com.telroren.logipol.android.util.FileUtil;
import com.google.android.material.snackbar.Snackbar;
import com.fenlelia.scmapi.jca.Provider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.OperatorCreationException;

public class CryptoUtil {

    private static final String TAG = "LOGIPOL_CRYPTO_UTIL";
    /**
     * Each of these fields holds only the most recently started task of its kind. A new call
     * replaces the reference without cancelling the earlier task, so two overlapping calls can
     * both be running.
     */
    private static SignTask signTask = null;
    private static SignatureBidonTask signatureKeepAliveTask = null;
    private static SaisineTask saisineTask = null;

    /**
     * Starts a SignTask for the mif named nomFichier and returns at once. The listener later
     * chooses the next screen: after a successful signature it starts either automatic transfer or
     * a new entry, and after a failure it shows an error report and a red snackbar. The signcert
     * argument is passed through to the task, which stores it but builds the signature from
     * signkey and signCertPrive.
     */
    public static void signAndEcrypt(final AppCompatActivity activity, final String nomFichier,
                                     byte[] fichierACrypter, byte[] fichierSignAgent,final byte[] fichierSignContrevenant,
                                     PrivateKey signkey, Certificate signCertPrive,
                                     Certificate signcert, Certificate encrcert){

        // Navigation targets the activity that LVeManager reports as current, not the activity
        // passed in. The callback runs after the background work, when the user may already be on
        // another screen. This cast requires the application context to be an LVeManager.
        final AppCompatActivity activiteActuelle = ((LVeManager)activity.getApplicationContext()).getCurrentActivity();

        signTask = new SignTask(nomFichier,fichierACrypter,fichierSignAgent,fichierSignContrevenant, signkey,signCertPrive,signcert,encrcert, new SignatureInterface() {
            // Runs in SignTask.onPostExecute on the main thread, so touching views, preferences
            // and activities here is allowed.
            @Override
            public void signature(boolean succes) {
                if(succes) {
                    // The signing screen shows this static spinner, and both branches dismiss it
                    // before any navigation.
                    SignatureAgentActivity.progressSpinner.dismiss();
                    // ORDRE is incremented only after a .P7M has been written, then persisted and
                    // reloaded. A failed signature does not consume a number.
                    Constants.ORDRE++;
                    Constants.savePreferences();
                    Constants.updatePreferences();

                    // Automatic transfer needs all three flags: network available, offline mode
                    // off and auto transfer on. If any one is missing, the flow falls back to
                    // NouvelleSaisieActivity with mifEnregistre set.
                    if(Constants.NETWORK_DISPONIBLE && !Constants.MODE_HORS_LIGNE && Constants.TRANSFERT_AUTO){
                        Intent intent = new Intent(activiteActuelle, TransfertAutoActivity.class);
                        // The extra matches the base name SignTask wrote. For example, nomFichier
                        // "A1" gives the file "A1_00.P7M" and the extra "A1_00".
                        intent.putExtra("nomMif", nomFichier+"_00");
                        activiteActuelle.startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(activiteActuelle, NouvelleSaisieActivity.class);
                        intent.putExtra("mifEnregistre", true);
                        activiteActuelle.startActivity(intent);
                    }
                }
                else{
                    SignatureAgentActivity.progressSpinner.dismiss();
                    RapportErreur rapportErreur = new RapportErreur(true, true, CryptoUtil.class.getName());
                    Mif.notificationMifEnErreur(rapportErreur);
                    PveToolkit.afficheTopSnackbar(activiteActuelle,"Une erreur s'est produite",Snackbar.LENGTH_SHORT,R.color.rouge);

                }
            }
        });
        // The thread pool executor lets this run alongside other AsyncTasks, such as a keep-alive
        // signature, instead of queueing behind them on the serial executor.
        signTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Blocking variant that waits for the signature and returns its result directly. It does no
     * navigation or preference updates. It returns false when the task fails, is interrupted or
     * throws.
     */
    public static boolean signAndEcryptForTest(String nomFichier, byte[] fichierACrypter, byte[] fichierSignAgent,
                                               byte[] fichierSignContrevenant,
                                               PrivateKey signkey, Certificate signCertPrive,
                                               Certificate signcert, Certificate encrcert){
        boolean mifSigne = false;
        signTask = new SignTask(nomFichier,fichierACrypter,fichierSignAgent,fichierSignContrevenant, signkey,signCertPrive,signcert,encrcert, new SignatureInterface() {
            @Override
            public void signature(boolean succes) {
                // On failure it deletes the JSON companion "<nomFichier>_00.json". This listener
                // runs from onPostExecute on the main thread, so the deletion can happen after
                // this method has already returned.
                if(!succes) {
                    String pathJSON = Constants.DIR_JSON  + "/" + nomFichier + "_00.json";
                    File fichierJSON = new File(pathJSON);
                    fichierJSON.delete();
                }
            }
        });

        try {
            // get() waits only for doInBackground's result, not for onPostExecute. When this is
            // called on a worker thread it blocks that thread for the whole card signature,
            // including retries.
            mifSigne = signTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return mifSigne;
    }

    /**
     * Signs a dummy message with the card key and discards both the output and the result. No
     * listener is attached, so the caller never learns whether it succeeded.
     */
    public static void keepAlive(PrivateKey signkey, Certificate signCertPrive,
                                 Certificate signcert){
        signatureKeepAliveTask = new SignatureBidonTask(signkey,signCertPrive,signcert);
        signatureKeepAliveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     *
     * @param nomFichier nom de base des fichiers du mif
     * @param fichierSaisine (xml) fichier de saisine
     * @param signkey clé privée de signature
     * @param signCertPrive certificat de signature
     * @param encrcert certificat de chiffrement
     */
    public static void ajouteSaisine(final AppCompatActivity activity,final String nomFichier, final byte[] fichierSaisine, PrivateKey signkey, Certificate signCertPrive,
                                     Certificate signcert, Certificate encrcert){
        // As in signAndEcrypt, the callback works on the LVeManager's current activity rather than
        // the one passed in.
        final AppCompatActivity activiteActuelle = ((LVeManager)activity.getApplicationContext()).getCurrentActivity();

        saisineTask = new SaisineTask(nomFichier,fichierSaisine, signkey,signCertPrive,signcert,encrcert, new SignatureInterface() {
            @Override
            public void signature(boolean succes) {
                // On success it marks the mif's JSON as referred, confirms with a toast, opens the
                // list screen and closes the current activity. On failure it only dismisses the
                // spinner and shows a red snackbar.
                if(succes) {
                    SaisineActivity.progressSpinner.dismiss();
                    try {
                        // The path appends "00.json" directly to nomFichier, without the
                        // underscore that SignTask uses. For example, nomFichier "A1_" gives
                        // "A1_00.json", while "A1" gives "A100.json".
                        File fichierJson = new File(Constants.DIR_JSON  + "/" + nomFichier + "00.json");
                        JSONObject json = FileUtil.deserializeJSON(fichierJson);
                        // The "saisine" flag lives inside the nested "mifJson" object, not at the
                        // top level. The whole document is read, changed and written back to the
                        // same file.
                        JSONObject jsonMif = json.optJSONObject("mifJson");
                        jsonMif.put("saisine", true);
                        FileUtil.serializeJSON(fichierJson, json);
                    } catch (JSONException | IOException e){
                        // A read or write error is only printed. The toast and navigation below
                        // still happen, so the JSON flag can stay unset even though the .P7M was
                        // rewritten.
                        e.printStackTrace();
                    }
                    Toast.makeText(activiteActuelle, "Proposition de saisine enregistr\u00e9e", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(activiteActuelle, ListeInfsActivity.class);
                    intent.putExtra("saisineEnregistre", true);
                    activiteActuelle.startActivity(intent);
                    // finish() removes the referral screen from the back stack, so Back from the
                    // list does not return to it.
                    activiteActuelle.finish();

                }else {
                    SaisineActivity.progressSpinner.dismiss();
                    PveToolkit.afficheTopSnackbar(activiteActuelle,"Une erreur s'est produite",Snackbar.LENGTH_SHORT,R.color.rouge);
                }
            }
        });
        saisineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the encryption certificate from the PEM file named by CLE_CHIFFREMENT_CNT in
     * DIR_CERTIFS. It returns null when the file cannot be read or the certificate cannot be
     * converted, so callers must handle null.
     */
    public static X509Certificate getCleCNT(){
        X509Certificate certificate = null;
        try {
            PEMParser pemReader = new PEMParser(new FileReader(Constants.DIR_CERTIFS + "/" + Constants.CLE_CHIFFREMENT_CNT));
            // The first PEM object is cast directly to a certificate holder, so the file must
            // start with a certificate block. Any other object type raises a ClassCastException,
            // which this catch does not handle.
            X509CertificateHolder certificateHolder = (X509CertificateHolder) pemReader.readObject();
            pemReader.close();
            certificate = new JcaX509CertificateConverter().setProvider(
                    new BouncyCastleProvider()).getCertificate(certificateHolder);

        } catch (IOException | CertificateException e) {
            e.printStackTrace();
        }
        return certificate;
    }

    /**
     * Background job for a new mif. It runs signing, then enveloping, then writing, and its result
     * reaches mListener on the main thread. Its fields are written once in the constructor and
     * only read afterwards.
     */
    private static class SignTask extends AsyncTask<Void, Void, Boolean> {
        String nomFichier;
        byte[] fichierACrypter;
        byte[] signAgent;
        byte[] signContrevenant;
        PrivateKey signkey;
        Certificate signCertPrive;
        Certificate signcert;
        Certificate encrcert;
        /**
         * May be null, in which case onPostExecute drops the result.
         */
        private SignatureInterface mListener;

        private SignTask(String nomFichier,byte[] fichierACrypter, byte[] signAgent, byte[] signContrevenant,PrivateKey signkey, Certificate signCertPrive,
                         Certificate signcert, Certificate encrcert, SignatureInterface listener) {
            super();
            this.nomFichier = nomFichier;
            this.fichierACrypter = fichierACrypter;
            this.signAgent = signAgent;
            this.signContrevenant = signContrevenant;
            this.signkey = signkey;
            this.signCertPrive = signCertPrive;
            this.signcert = signcert;
            this.encrcert = encrcert;
            mListener = listener;
        }

        /**
         * Returns true only after the encrypted file has been written. If every signing attempt
         * fails, or one of the listed checked exceptions is thrown, it removes the card through
         * Constants.CARTE and returns false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Log.d(TAG, "DEBUT SIGNATURE");

                // The capabilities are added in order from strongest to weakest. The S/MIME
                // capabilities attribute lists ciphers by preference, so this order is the one
                // advertised in the signed attributes.
                SMIMECapabilityVector capVector = new SMIMECapabilityVector();
                capVector.addCapability(SMIMECapability.aES256_CBC);
                capVector.addCapability(SMIMECapability.aES192_CBC);
                capVector.addCapability(SMIMECapability.aES128_CBC);
                capVector.addCapability(SMIMECapability.dES_EDE3_CBC);
                capVector.addCapability(SMIMECapability.rC2_CBC, 128);
                capVector.addCapability(SMIMECapability.rC2_CBC, 64);
                capVector.addCapability(SMIMECapability.dES_CBC);
                capVector.addCapability(SMIMECapability.rC2_CBC, 40);

                ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
                SMIMECapabilitiesAttribute capabilities = new SMIMECapabilitiesAttribute(
                        capVector);

                // This vector becomes the AttributeTable of signed attributes, so the capability
                // list is covered by the signature.
                signedAttrs.add(capabilities);

                /**
                 * Set up the generator
                 */

                SMIMESignedGenerator gen = new SMIMESignedGenerator();

                // Sets the transfer encoding of the content that the signed generator wraps.
                gen.setContentTransferEncoding("base64");

                // The signature is computed through the com.fenlelia.scmapi.jca Provider rather than
                // Bouncy Castle, so signkey must be a key that provider can use. The signer
                // certificate is signCertPrive, cast to X509Certificate, and a ClassCastException
                // here is not caught.
                gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setSignedAttributeGenerator(
                        new AttributeTable(signedAttrs)).setProvider(new Provider())
                        .build("SHA256withRSA", signkey, (X509Certificate) signCertPrive));
                // Only signCertPrive is embedded in the signature, so a verifier can check it
                // without an external chain. The signcert field is not added.
                gen.addCertificates(new JcaCertStore(
                        Collections.singletonList(signCertPrive)));

                /**
                 * create the base for our message
                 */

                MimeBodyPart initXml = new MimeBodyPart();

                // ISO-8859-1 maps each byte to exactly one char, so the XML bytes go through the
                // String and back unchanged. The 8bit transfer encoding keeps them unencoded inside
                // the signed part.
                initXml.setText(new String(fichierACrypter, "ISO-8859-1"), "ISO-8859-1");
                initXml.setHeader("Content-Type", "text/xml");
                initXml.setHeader("Content-Transfer-Encoding", "8bit");
                // The part file names share the nomFichier prefix with different suffixes:
                // _INIT.XML, _SIGNAGENT.PNG and _SIGNCONTR.PNG.
                initXml.setFileName(nomFichier + "_INIT.XML");

                MimeBodyPart agentImage = new MimeBodyPart();
                // The agent's signature image is always included. setContent with a byte array and
                // "image/png" depends on a data content handler for that MIME type being
                // registered.
                agentImage.setContent(signAgent,"image/png");
                agentImage.setHeader("Content-Transfer-Encoding", "base64");
                agentImage.setHeader("Content-Disposition", "attachment");
                agentImage.setFileName(nomFichier + "_SIGNAGENT.PNG");

                MimeBodyPart contrevenantImage = new MimeBodyPart();
                // The offender's signature is optional. When signContrevenant is null, the part is
                // created but left empty and is not added below, so the message has two parts
                // instead of three.
                if(signContrevenant!=null) {
                    contrevenantImage.setContent(signContrevenant, "image/png");
                    contrevenantImage.setHeader("Content-Transfer-Encoding", "base64");
                    contrevenantImage.setHeader("Content-Disposition", "attachment");
                    contrevenantImage.setFileName(nomFichier + "_SIGNCONTR.PNG");
                }


                // The mixed multipart keeps this order: XML first, then the agent image, then the
                // optional offender image.
                Multipart mpMixed = new MimeMultipart("mixed");
                mpMixed.addBodyPart(initXml);
                mpMixed.addBodyPart(agentImage);
                if(signContrevenant!=null) {
                    mpMixed.addBodyPart(contrevenantImage);
                }



                // A null Session is enough because the message is only serialised to bytes, never
                // sent.
                MimeMessage msg = new MimeMessage((Session) null);
                msg.setContent(mpMixed);

                /**
                 * extract the multipart object from the SMIMESigned object.
                 */

                ByteArrayOutputStream outinit = new ByteArrayOutputStream();
                // The card signature is tried up to five times and the loop stops at the first
                // success. sign records whether any attempt succeeded.
                boolean sign = false;

                // jusqu'à 5 tentatives de signature avec la carte
                for (int i = 0; i < 5; i++) {
                    if (!sign) {
                        try {
                            MimeBodyPart smp = gen.generateEncapsulated(msg);
                            smp.writeTo(outinit);
                            sign = true;
                            break;
                        } catch (Exception e) {
                            // A failed attempt may have written part of its output. A fresh buffer
                            // makes sure the bytes used later come from the successful attempt
                            // alone.
                            outinit = new ByteArrayOutputStream();
                            e.printStackTrace();
                        }
                    }
                }

                Log.d(TAG, "doInBackground: MIF sign\u00e9 : " + sign);

                // After five failures nothing is written to disk, the card is removed through
                // Constants.CARTE, and execution falls through to return false.
                if(!sign)
                    Constants.CARTE.forceRetireCarte();
                else {
                    /**
                     * extract the content
                     */

                    byte[] encodedMessage = outinit.toByteArray();

                    CMSEnvelopedDataGenerator fact = new CMSEnvelopedDataGenerator();

                    // There is one key-transport recipient. Only the holder of the private key
                    // matching encrcert can open the envelope, and the signing key plays no part
                    // here.
                    fact.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) encrcert));


                    CMSProcessableByteArray content = new CMSProcessableByteArray(encodedMessage);
                    // The content key is AES-256-CBC from Bouncy Castle. The EnvelopedData is
                    // DER-encoded into one byte array holding the whole signed S/MIME entity.
                    byte[] encryptedEnveloped = fact
                            .generate(
                                    content,
                                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC)
                                            .setProvider(new BouncyCastleProvider()).build())
                            .toASN1Structure().getEncoded(ASN1Encoding.DER);
                    // The output is "<nomFichier>_00.P7M" in DIR_MIFS, and an existing file with
                    // that name is overwritten.
                    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(
                            Constants.DIR_MIFS + "/" + nomFichier+"_00.P7M"));
                    outputStream.write(encryptedEnveloped);

                    outputStream.flush();
                    outputStream.close();

                    return true;
                }
        }catch (IOException | OperatorCreationException | CertificateException | MessagingException | CMSException e) {
            e.printStackTrace();
            // The card is removed here too, so any listed checked exception, from MIME assembly to
            // file writing, ends the card session as a signing failure does.
            Constants.CARTE.forceRetireCarte();
        }
            return false;
        }

        /**
         * Runs on the main thread and passes the Boolean to the listener, true only when the file
         * was written.
         */
        @Override
        protected void onPostExecute(Boolean sign) {
            if(mListener != null)
                mListener.signature(sign);
        }

    }

    /**
     * Background job for a referral. It signs the existing mif .P7M together with a referral XML
     * file, envelopes the result and writes it back to the same path. Unlike SignTask, it makes
     * one signing attempt and never removes the card.
     */
    private static class SaisineTask extends AsyncTask<Void, Void, Boolean> {
        String nomFichier;
        byte[] fichierSaisine;
        PrivateKey signKey;
        Certificate signCertPrive;
        Certificate signCert;
        Certificate encrCert;
        private SignatureInterface mListener;

        /**
         *
         * @param nomFichier nom de base des fichiers du mif
         * @param fichierSaisine (xml) fichier de saisine
         * @param signkey clé privée de signature
         * @param signCertPrive certificat de signature
         * @param encrCert certificat de chiffrement
         */
        private SaisineTask(String nomFichier, byte[] fichierSaisine, PrivateKey signkey, Certificate signCertPrive,
                            Certificate signCert, Certificate encrCert, SignatureInterface listener) {
            super();
            this.nomFichier = nomFichier;
            this.fichierSaisine = fichierSaisine;
            this.signKey = signkey;
            this.signCertPrive = signCertPrive;
            this.signCert = signCert;
            this.encrCert = encrCert;
            mListener = listener;
        }

        /**
         * Returns false on a signing failure or on any listed checked exception, and true only
         * after the new .P7M is written.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Log.d(TAG, "doInBackground: DEBUT SIGNATURE");

                ByteArrayOutputStream outsaisine = new ByteArrayOutputStream();

                SMIMECapabilityVector capVector = new SMIMECapabilityVector();
                capVector.addCapability(SMIMECapability.aES256_CBC);
                capVector.addCapability(SMIMECapability.aES192_CBC);
                capVector.addCapability(SMIMECapability.aES128_CBC);
                capVector.addCapability(SMIMECapability.dES_EDE3_CBC);
                capVector.addCapability(SMIMECapability.rC2_CBC, 128);
                capVector.addCapability(SMIMECapability.rC2_CBC, 64);
                capVector.addCapability(SMIMECapability.dES_CBC);
                capVector.addCapability(SMIMECapability.rC2_CBC, 40);

                ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
                SMIMECapabilitiesAttribute capabilities = new SMIMECapabilitiesAttribute(
                        capVector);

                signedAttrs.add(capabilities);


                SMIMESignedGenerator gen = new SMIMESignedGenerator();

                gen.setContentTransferEncoding("base64");

                gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setSignedAttributeGenerator(
                        new AttributeTable(signedAttrs)).setProvider(new Provider())
                        .build("SHA256withRSA", signKey, (X509Certificate) signCertPrive));
                gen.addCertificates(new JcaCertStore(
                        Collections.singletonList(signCertPrive)));

                /**
                 * create the base for our message
                 */

                MimeBodyPart mimeBodyPartMif = new MimeBodyPart();
                // Reads the whole existing file "<nomFichier>00.P7M" into memory before anything
                // is written. This matters because the same path is overwritten below, and reading
                // first keeps its old content as the attachment.
                ByteArrayDataSource mifSource = new ByteArrayDataSource(
                        PveToolkit.getByteArrayFromFile(new File(Constants.DIR_MIFS  + "/"
                                + nomFichier + "00.P7M")), "octet/stream");
                mimeBodyPartMif.setDataHandler(new DataHandler(mifSource));
                mimeBodyPartMif.setHeader("Content-Type", "octet/stream");
                mimeBodyPartMif.setHeader("Content-Transfer-Encoding", "base64");
                mimeBodyPartMif.setHeader("Content-Disposition", "attachment");
                // The attachment is named "<nomFichier>INIT.P7M" and the XML
                // "<nomFichier>COMPL.XML". Both names are formed by direct concatenation, as in
                // the paths.
                mimeBodyPartMif.setFileName(nomFichier + "INIT.P7M");


                MimeBodyPart saisieXml = new MimeBodyPart();
                // The same single-byte round trip as the mif XML in SignTask, declared as an 8bit
                // attachment.
                saisieXml.setText(new String(fichierSaisine, "ISO-8859-1"), "ISO-8859-1");
                saisieXml.setHeader("Content-Type", "text/xml");
                saisieXml.setHeader("Content-Transfer-Encoding", "8bit");
                saisieXml.setHeader("Content-Disposition", "attachment");
                saisieXml.setFileName(nomFichier + "COMPL.XML");


                // The parts are ordered with the previous encrypted mif first and the referral XML
                // second.
                Multipart mpMixed = new MimeMultipart("mixed");
                mpMixed.addBodyPart(mimeBodyPartMif);
                mpMixed.addBodyPart(saisieXml);



                MimeMessage msg = new MimeMessage((Session) null);
                msg.setContent(mpMixed);

                /**
                 * extract the multipart object from the SMIMESigned object.
                 */
                try {
                    // Makes a single attempt. Any failure here returns false at once, with no
                    // retry and no card removal.
                    MimeBodyPart smp = gen.generateEncapsulated(msg);
                    smp.writeTo(outsaisine);
                }
                catch (Exception e){
                    e.printStackTrace();
                    return false;
                }


                /**
                 * extract the content
                 */

                byte[] encodedMessage = outsaisine.toByteArray();

                CMSEnvelopedDataGenerator fact = new CMSEnvelopedDataGenerator();

                fact.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
                        (X509Certificate) encrCert));


                CMSProcessableByteArray content = new CMSProcessableByteArray(encodedMessage);
                byte[] encryptedEnveloped = fact
                        .generate(
                                content,
                                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC)
                                        .setProvider(new BouncyCastleProvider()).build())
                        .toASN1Structure().getEncoded(ASN1Encoding.DER);
                // Writes to the very path read above, so a successful run replaces the mif file
                // with a wrapper that now contains it. For example, nomFichier "A1_" reads and
                // then writes "A1_00.P7M".
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(
                        Constants.DIR_MIFS + "/" + nomFichier+"00.P7M"));
                outputStream.write(encryptedEnveloped);

                outputStream.flush();
                outputStream.close();


                Log.d(TAG, "Signature finie");
                return true;
            }
        catch (IOException | OperatorCreationException | CertificateException | MessagingException | CMSException e) {
            // The card is left in place. Only the listener's false tells the caller about the
            // failure.
            e.printStackTrace();
            return false;
        }
        }

        @Override
        protected void onPostExecute(Boolean sign) {
            if(mListener != null)
                mListener.signature(sign);
        }
    }

    /**
     * Dummy signing job. It builds the same signer as the other tasks and signs a one-part
     * message, but it has no listener and no onPostExecute, and it writes nothing to disk.
     */
    private static class SignatureBidonTask extends AsyncTask<Void, Void, Boolean>{
        PrivateKey signKey;
        Certificate signCertPrive;
        Certificate signCert;

        private SignatureBidonTask(PrivateKey signkey, Certificate signCertPrive, Certificate signcert) {
            this.signKey = signkey;
            this.signCertPrive = signCertPrive;
            this.signCert = signcert;
        }

        /**
         * Returns true when the signature was produced and false otherwise. The output buffer is
         * discarded in both cases.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Log.d(TAG, "Keep alive signature");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                SMIMECapabilityVector capVector = new SMIMECapabilityVector();
                capVector.addCapability(SMIMECapability.aES256_CBC);
                capVector.addCapability(SMIMECapability.aES192_CBC);
                capVector.addCapability(SMIMECapability.aES128_CBC);
                capVector.addCapability(SMIMECapability.dES_EDE3_CBC);
                capVector.addCapability(SMIMECapability.rC2_CBC, 128);
                capVector.addCapability(SMIMECapability.rC2_CBC, 64);
                capVector.addCapability(SMIMECapability.dES_CBC);
                capVector.addCapability(SMIMECapability.rC2_CBC, 40);

                ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
                SMIMECapabilitiesAttribute capabilities = new SMIMECapabilitiesAttribute(
                        capVector);

                signedAttrs.add(capabilities);

                /**
                 * Set up the generator
                 */

                SMIMESignedGenerator gen = new SMIMESignedGenerator();

                gen.setContentTransferEncoding("base64");

                gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setSignedAttributeGenerator(
                        new AttributeTable(signedAttrs)).setProvider(new Provider())
                        .build("SHA256withRSA", signKey, (X509Certificate) signCertPrive));
                gen.addCertificates(new JcaCertStore(
                        Collections.singletonList(signCertPrive)));

                /**
                 * create the base for our message
                 */

                MimeBodyPart bidonXml = new MimeBodyPart();

                // The text is set without a charset argument, unlike the other XML parts, and the
                // header below declares it as text/xml.
                bidonXml.setText("Bidon");
                bidonXml.setHeader("Content-Type", "text/xml");
                bidonXml.setHeader("Content-Transfer-Encoding", "8bit");
                bidonXml.setHeader("Content-Disposition", "attachment");
                bidonXml.setFileName("bidon.XML");


                Multipart mpMixed = new MimeMultipart("mixed");
                mpMixed.addBodyPart(bidonXml);


                MimeMessage msg = new MimeMessage((Session) null);
                msg.setContent(mpMixed);

                /**
                 * extract the multipart object from the SMIMESigned object.
                 */
                try {
                    // The card signature happens here. The signed bytes go to a local buffer that
                    // is dropped when the method returns.
                    MimeBodyPart smp = gen.generateEncapsulated(msg);
                    smp.writeTo(out);
                } catch (Exception e){
                    e.printStackTrace();
                    return false;
                }



                Log.d(TAG, "doInBackground: Signature keep alive finie");
                return true;
            }catch (OperatorCreationException | CertificateException | MessagingException e) {
                // No card removal here either, so a failed keep-alive only leaves a stack trace.
                e.printStackTrace();
                return false;
            }

        }

    }
    /**
     * Callback through which the tasks report their outcome. Their onPostExecute calls it on the
     * main thread with true only when the whole job completed.
     */
    private interface SignatureInterface {
        void signature(boolean succes);
    }

    }
