// Stand-in for the agent's smart card (the device itself): one RSA key, its signature certificate
// and the authentication certificate, a PIN and a PUK with their tries counters, and the APDUs of the NFC path.
package stubs.carte;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The one card of the stand-ins, made at first use. Settings (system properties): carte.pin
 * (default 1234), carte.puk (12345678), carte.matricule (123456, the SERIALNUMBER of the
 * authentication certificate's subject). Both certificates hold the card's public key, are
 * self-issued and valid from today for three years.
 */
public class CarteLogicielle {

    public static final String LABEL_AUTHENTIFICATION = "Certificat Signature IGC-CA";
    public static final int ESSAIS = 3;

    private static CarteLogicielle carte;

    public final KeyPair cle;
    public final X509Certificate certificatSignature;
    public final X509Certificate certificatAuthentification;
    final String numeroSerie;
    /** The files of the NFC path: C0 01 the authentication certificate, C0 02 the signature one (DER). */
    private final Map<Integer, byte[]> fichiers = new HashMap<>();

    private String pin;
    private String puk;
    private int essaisPin;
    private int essaisPuk;
    private boolean utilisateurConnecte;
    private boolean administrateurConnecte;
    private boolean presente;
    private byte[] fichierSelectionne;

    public static synchronized CarteLogicielle get() {
        if (carte == null) {
            try {
                carte = new CarteLogicielle();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return carte;
    }

    private CarteLogicielle() throws Exception {
        KeyPairGenerator generateur = KeyPairGenerator.getInstance("RSA");
        generateur.initialize(2048);
        cle = generateur.generateKeyPair();
        Calendar debut = Calendar.getInstance();
        debut.set(Calendar.HOUR_OF_DAY, 0);
        debut.set(Calendar.MINUTE, 0);
        debut.set(Calendar.SECOND, 0);
        debut.set(Calendar.MILLISECOND, 0);
        Calendar fin = (Calendar) debut.clone();
        fin.add(Calendar.YEAR, 3);
        String matricule = matricule();
        certificatSignature = certificat(new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, "Signature agent " + matricule).build(), 1, debut.getTime(), fin.getTime());
        certificatAuthentification = certificat(new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, "Agent " + matricule).addRDN(BCStyle.SERIALNUMBER, matricule).build(),
                2, debut.getTime(), fin.getTime());
        numeroSerie = String.format("%016X", certificatAuthentification.getSerialNumber());
        fichiers.put(0xC001, certificatAuthentification.getEncoded());
        fichiers.put(0xC002, certificatSignature.getEncoded());
        reinitialise();
    }

    private X509Certificate certificat(X500Name sujet, long numero, Date debut, Date fin) throws Exception {
        BigInteger serie = BigInteger.valueOf(System.currentTimeMillis()).shiftLeft(8).add(BigInteger.valueOf(numero));
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                sujet, serie, debut, fin, sujet, cle.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(cle.getPrivate())));
    }

    public static String matricule() {
        return System.getProperty("carte.matricule", "123456");
    }

    public static String codePin() {
        return System.getProperty("carte.pin", "1234");
    }

    /** A card fresh from issue: the set PIN and PUK with all their tries, nobody logged in. */
    public synchronized void reinitialise() {
        pin = codePin();
        puk = System.getProperty("carte.puk", "12345678");
        essaisPin = ESSAIS;
        essaisPuk = ESSAIS;
        utilisateurConnecte = false;
        administrateurConnecte = false;
    }

    /** The card comes to the reader (an NFC tap): the waiting get_event gets it. */
    public synchronized void presente() {
        presente = true;
        ServeurScws.evenement(this);
    }

    /** The card leaves the reader: its logins end. */
    public synchronized void retire() {
        presente = false;
        utilisateurConnecte = false;
        administrateurConnecte = false;
        ServeurScws.evenement(this);
    }

    public synchronized boolean estPresente() {
        return presente;
    }

    synchronized int essaisPin() {
        return essaisPin;
    }

    synchronized boolean utilisateurConnecte() {
        return utilisateurConnecte;
    }

    /** A right code gives back all the tries, a wrong one costs one; at 0 the code is blocked. */
    synchronized boolean verifiePin(String code) {
        if (essaisPin == 0) {
            return false;
        }
        if (!code.equals(pin)) {
            essaisPin--;
            return false;
        }
        essaisPin = ESSAIS;
        return true;
    }

    synchronized boolean verifiePuk(String code) {
        if (essaisPuk == 0) {
            return false;
        }
        if (!code.equals(puk)) {
            essaisPuk--;
            return false;
        }
        essaisPuk = ESSAIS;
        return true;
    }

    synchronized boolean pinBloque() {
        return essaisPin == 0;
    }

    synchronized boolean pukBloque() {
        return essaisPuk == 0;
    }

    synchronized void connecteUtilisateur(boolean connecte) {
        utilisateurConnecte = connecte;
    }

    synchronized void connecteAdministrateur(boolean connecte) {
        administrateurConnecte = connecte;
    }

    synchronized boolean administrateurConnecte() {
        return administrateurConnecte;
    }

    synchronized void changePin(String nouveau) {
        pin = nouveau;
        essaisPin = ESSAIS;
    }

    /**
     * PKCS#1 v1.5 signature with the card key: of a SHA-256 digest (wrapped in its DigestInfo
     * here), or of the whole data when it is not yet hashed.
     */
    byte[] signe(byte[] donnees, boolean empreinte) throws Exception {
        if (empreinte) {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(cle.getPrivate());
            s.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), donnees).getEncoded("DER"));
            return s.sign();
        }
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(cle.getPrivate());
        s.update(donnees);
        return s.sign();
    }

    /**
     * ISO 7816-4 answers: VERIFY (00 20 00 80), SELECT by file id (00 A4 00 0C 02), READ BINARY
     * (00 B0). Each answer ends with its status word.
     */
    public synchronized byte[] repond(byte[] apdu) {
        int ins = apdu[1] & 0xFF;
        if (ins == 0x20) {
            if (essaisPin == 0) {
                return new byte[]{(byte) 0x69, (byte) 0x83};
            }
            String code = new String(apdu, 5, apdu[4] & 0xFF, StandardCharsets.US_ASCII);
            if (verifiePin(code)) {
                return new byte[]{(byte) 0x90, 0x00};
            }
            return new byte[]{(byte) 0x63, (byte) (0xC0 | essaisPin)};
        }
        if (ins == 0xA4) {
            int id = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            if (id == 0x3F00) {
                fichierSelectionne = null;
            } else if (fichiers.containsKey(id)) {
                fichierSelectionne = fichiers.get(id);
            } else {
                return new byte[]{(byte) 0x6A, (byte) 0x82};
            }
            return new byte[]{(byte) 0x90, 0x00};
        }
        if (ins == 0xB0) {
            if (fichierSelectionne == null) {
                return new byte[]{(byte) 0x69, (byte) 0x86};
            }
            int debut = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            int demande = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
            if (debut >= fichierSelectionne.length) {
                return new byte[]{(byte) 0x6B, 0x00};
            }
            int fin = Math.min(debut + demande, fichierSelectionne.length);
            ByteArrayOutputStream reponse = new ByteArrayOutputStream();
            reponse.writeBytes(Arrays.copyOfRange(fichierSelectionne, debut, fin));
            // 62 82: the end of the file came before the bytes asked for.
            reponse.write(fin - debut < demande ? 0x62 : 0x90);
            reponse.write(fin - debut < demande ? 0x82 : 0x00);
            return reponse.toByteArray();
        }
        return new byte[]{(byte) 0x6D, 0x00};
    }
}
