/*
 * Checks that CryptoUtil.signAndEcrypt turns a MIF XML and a PNG buffer into a P7M that is signed
 * with the agent card's key and then enveloped for the CNT's RSA certificate. The test starts a
 * screen and logs an agent in through Contexte, writes a fresh self-signed CNT certificate into
 * the certificates directory, runs the signature and waits for the next screen. It then opens the
 * P7M with the CNT private key and verifies the S/MIME signature against the software card's
 * certificate.
 */
package com.telroren.logipol.android.logipolve.carteUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.Contexte;
import com.telroren.logipol.android.logipolve.NouvelleSaisieActivity;
import com.telroren.logipol.android.logipolve.SignatureAgentActivity;
import com.telroren.logipol.android.logipolve.traitement.BaseActivityLVe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.carte.CarteLogicielle;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

    @Test
    public void leMifEstSigneParLaCartePuisChiffrePourLeCnt() throws Exception {
        BaseActivityLVe ecran = Contexte.demarre();
        Contexte.connecteAgent();
        // The back office's (CNT) encryption key: its certificate as the app receives it.
        KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
        // The key pair is kept so that its private half can open the envelope at the end of the
        // test.
        generateur.initialize(2048);
        KeyPair cnt = generateur.generateKeyPair();
        // The same name is used as subject and issuer, so the certificate is self-signed by the
        // CNT key.
        X500Name nom = new X500Name("CN=CNT");
        // This name must match the file written just below, since it is also what the code under
        // test is given to find the CNT key.
        Constants.CLE_CHIFFREMENT_CNT = "cle_cnt.pem";
        // The certificate is PEM-encoded and valid for one day (86400000 ms). Try-with-resources
        // closes the writer, so the file is complete before CryptoUtil.getCleCNT() runs.
        try (JcaPEMWriter pem = new JcaPEMWriter(new FileWriter(Constants.DIR_CERTIFS + "/" + Constants.CLE_CHIFFREMENT_CNT))) {
            pem.writeObject(new JcaX509v3CertificateBuilder(nom, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                    nom, cnt.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(cnt.getPrivate())));
        }
        SignatureAgentActivity.progressSpinner = new ProgressDialog(ecran);

        // The XML declares ISO-8859-1 and is encoded with that charset, so "è" is one byte; the
        // last checks decode the signed content with the same charset to find this exact string.
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><mif>procès-verbal</mif>";
        // The PNG buffer is just the four bytes that open a PNG header. The CNT certificate is
        // read back from the file written above.
        CryptoUtil.signAndEcrypt(ecran, "MIF_TEST", xml.getBytes(StandardCharsets.ISO_8859_1), new byte[]{(byte) 0x89, 'P', 'N', 'G'}, null,
                Carte.privateKey, Carte.certificatSignature.getJCACertificate(),
                Carte.certificatAuthentification.getJCACertificate(), CryptoUtil.getCleCNT());
        // Signing finishes asynchronously, so the first started activity is taken as the sign that
        // the work is over.
        Contexte.attend("fin de la signature", () -> shadowOf(ecran).peekNextStartedActivity() != null);
        // Unlike the peek above, this consumes the recorded intent.
        Intent suivant = shadowOf(ecran).getNextStartedActivity();
        assertEquals(NouvelleSaisieActivity.class.getName(), suivant.getComponent().getClassName());
        // The extra defaults to false here, so the test fails if it is missing.
        assertTrue(suivant.getBooleanExtra("mifEnregistre", false));

        // The output is named after the MIF with "_00.P7M", in DIR_MIFS.
        byte[] p7m = Files.readAllBytes(new File(Constants.DIR_MIFS + "/MIF_TEST_00.P7M").toPath());
        RecipientInformation destinataire = new CMSEnvelopedData(p7m).getRecipientInfos().getRecipients().iterator().next();
        // This succeeds only if the envelope was made for the certificate written above.
        byte[] clair = destinataire.getContent(new JceKeyTransEnvelopedRecipient(cnt.getPrivate()));
        SMIMESigned signe = new SMIMESigned(new MimeBodyPart(new ByteArrayInputStream(clair)));
        SignerInformation signataire = signe.getSignerInfos().getSigners().iterator().next();
        // These two OIDs together mean SHA-256 with RSA.
        assertEquals(NISTObjectIdentifiers.id_sha256.getId(), signataire.getDigestAlgOID());
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), signataire.getEncryptionAlgOID());
        // This succeeds only if the signing key matches that certificate's public key.
        assertTrue(signataire.verify(new JcaSimpleSignerInfoVerifierBuilder().build(CarteLogicielle.get().certificatSignature)));
        ByteArrayOutputStream contenu = new ByteArrayOutputStream();
        // The whole signed content is written out, part names included, so its text can be
        // searched.
        signe.getContent().writeTo(contenu);
        assertTrue(contenu.toString("ISO-8859-1").contains(xml));
        // The XML part is named after the MIF with "_INIT.XML".
        assertTrue(contenu.toString("ISO-8859-1").contains("MIF_TEST_INIT.XML"));
    }
}
