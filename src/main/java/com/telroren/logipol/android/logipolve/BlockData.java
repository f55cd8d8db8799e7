/*
 * Holds the state of the verbalisation in progress in public static fields, so every activity
 * reads and writes the same values; for example, ArreteLocalActivity sets arrete and arreteInf.
 * reset clears that state between procedures, and resetApresChoixInf clears it while keeping the
 * chosen infraction. readObject and writeObject replace default Java serialization. Because the
 * fields are static, an instance stream saves and restores the shared state field by field, in one
 * fixed order that both methods must follow. toStringCustom dumps the state as text, one value per
 * line.
 */
package com.telroren.logipol.android.logipolve;

import com.telroren.logipol.android.logipolve.objets.AdresseInf;
import com.telroren.logipol.android.logipolve.objets.Agent;
import com.telroren.logipol.android.logipolve.objets.Alcool;
import com.telroren.logipol.android.logipolve.objets.Arrete;
import com.telroren.logipol.android.logipolve.objets.Bruit;
import com.telroren.logipol.android.logipolve.objets.Categorie;
import com.telroren.logipol.android.logipolve.objets.Contrevenant;
import com.telroren.logipol.android.logipolve.objets.Geolocalisation;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.logipolve.objets.Parent;
import com.telroren.logipol.android.logipolve.objets.PieceIdentite;
import com.telroren.logipol.android.logipolve.objets.Pollution;
import com.telroren.logipol.android.logipolve.objets.Statistique;
import com.telroren.logipol.android.logipolve.objets.TiersResponsable;
import com.telroren.logipol.android.logipolve.objets.Vehicule;
import com.telroren.logipol.android.logipolve.objets.Vitesse;
import com.telroren.logipol.android.logipolve.util.ExpendableGridview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * BlockData permet le stockage des données relatives à la verbalisation courante afin d'être utilisée entre les différentes activités.
 */
public class BlockData implements java.io.Serializable {
    /* Agent verbalisateur */
    public static Agent agentVerbalisateur;

    /* Le reste des données est complété en fonction du besoin */
    // Indicateur de début de procédure
    public static boolean bSaisieEnCours = false;
    /**
     * bNouvelleSaisie, like bSaisieEnCours, is cleared by reset but is neither serialized nor
     * cleared by resetApresChoixInf.
     */
    public static boolean bNouvelleSaisie = false;

    // Indicateur de reprise de saisie
    public static boolean bRepriseSaisie = false;

    // Données du choix de l'infraction
    public static String qualifNatinf = null;
    /**
     * choixCategorie and qualifNatinf survive resetApresChoixInf; a null qualifNatinf is written
     * as an empty string, so after a read it comes back as "" instead of null.
     */
    public static Categorie choixCategorie = null;

    // Adresse de l'infraction (commune et voie)
    public static AdresseInf adresseInf = null;

    // Statistiques
    public static Statistique statistique = new Statistique();
    /**
     * Both reset methods replace statistique with a new Statistique rather than null; operateur,
     * dateConstatation and compteurPhoto are serialized, but statistique is not.
     */
    public static Agent operateur = null;
    public static Date dateConstatation = null;
    /**
     * compteurPhoto returns to 0 on either reset and is stored with writeInt.
     */
    public static int compteurPhoto = 0;

    // Géolocalisation de l'infraction
    public static Geolocalisation geolocalisation = null;

    // Données sur l'arrêté
    public static boolean arrete = false;
    /**
     * arreteInf holds the arrêté picked from the list or built from manual entry in
     * ArreteLocalActivity; a non-null value during a reprise makes that screen move straight on.
     */
    public static Arrete arreteInf = null;

    // Données sur la vitesse
    public static Vitesse vitesse = null;
    public static boolean saisieVitesse = false;

    // Indicateur de dépistage
    public static boolean depistageDemande = false;
    public static Alcool alcool = null;
    public static Agent referenceOPJ = null;

    // Mesure de bruit
    public static Bruit bruit = null;
    public static boolean mesureBruitDemande = false;

    // Mesure de pollution
    public static Pollution pollution = null;
    public static boolean mesurePollutionDemande = false;

    // Indicateur de véhicule
    public static boolean vehiculeASaisir = false;
    public static boolean saisieVehicule = false;
    public static Vehicule vehicule = null;

    // Données sur le contrevenant
    public static Contrevenant contrevenant = null;
    /**
     * parents is written as a single object, so the list and all of its elements must be
     * serializable for writeObject to succeed.
     */
    public static ArrayList<Parent> parents = null;
    /**
     * nbPiece, pieceScannee and complements go through writeUTF, which does not accept null, so
     * each is turned into an empty string before writing.
     */
    public static String nbPiece = null;
    public static String pieceScannee = null;
    public static PieceIdentite pieceIdentite = null;

    // Indicateur de tiers responsable
    public static boolean bTiersResponsable = false;
    public static Item responsabilitePenale = null;
    public static TiersResponsable tiersResponsable = null;

    public static String complements = null;

    // Signatures
    public static byte[] signatureContrevenant = null;
    /**
     * Both signatures are written as byte arrays through writeObject and may be null.
     */
    public static byte[] signatureAgent = null;

    /**
     * nbInfraction is reset to 0 by both reset methods, but writeObject and readObject skip it.
     */
    public static int nbInfraction = 0;

    // Gridview qui gère les photos lors de la constatation
    public static ExpendableGridview gridView = null;

    // Réinitialise l'objet
    public static void reset() {
        // agentVerbalisateur and gridView are not touched here and keep their values.
        bSaisieEnCours = false;
        bNouvelleSaisie = false;
        bRepriseSaisie = false;
        qualifNatinf = null;
        choixCategorie = null;
        adresseInf = null;
        operateur = null;
        // A fresh Statistique rather than null, so code reading statistique after a reset still
        // finds an object.
        statistique = new Statistique();
        dateConstatation = null;
        compteurPhoto = 0;
        geolocalisation = null;
        arrete = false;
        arreteInf = null;
        vitesse = null;
        saisieVitesse = false;
        depistageDemande = false;
        alcool = null;
        referenceOPJ = null;
        bruit = null;
        mesureBruitDemande = false;
        pollution = null;
        mesurePollutionDemande = false;
        vehiculeASaisir = false;
        saisieVehicule = false;
        vehicule = null;
        contrevenant = null;
        parents = null;
        nbPiece = null;
        pieceScannee = null;
        pieceIdentite = null;
        bTiersResponsable = false;
        responsabilitePenale = null;
        tiersResponsable = null;
        complements = null;
        signatureContrevenant = null;
        signatureAgent = null;
        nbInfraction = 0;
    }

    // Réinitialise les données saisies après le choix de l'infraction, en conservant l'infraction choisie
    public static void resetApresChoixInf() {
        // Unlike reset, this leaves bSaisieEnCours, bNouvelleSaisie, qualifNatinf and
        // choixCategorie untouched; every other field that reset clears is cleared here as well.
        bRepriseSaisie = false;
        adresseInf = null;
        operateur = null;
        statistique = new Statistique();
        dateConstatation = null;
        compteurPhoto = 0;
        geolocalisation = null;
        arrete = false;
        arreteInf = null;
        vitesse = null;
        saisieVitesse = false;
        depistageDemande = false;
        alcool = null;
        referenceOPJ = null;
        bruit = null;
        mesureBruitDemande = false;
        pollution = null;
        mesurePollutionDemande = false;
        vehiculeASaisir = false;
        saisieVehicule = false;
        vehicule = null;
        contrevenant = null;
        parents = null;
        nbPiece = null;
        pieceScannee = null;
        pieceIdentite = null;
        bTiersResponsable = false;
        responsabilitePenale = null;
        tiersResponsable = null;
        complements = null;
        signatureContrevenant = null;
        signatureAgent = null;
        nbInfraction = 0;
    }

    // Sérialisation des éléments utiles de BlockData
    private void readObject(java.io.ObjectInputStream stream) throws ClassNotFoundException, IOException {
        // Reads in exactly the order writeObject writes; adding, removing or reordering a field on
        // one side only misaligns every later read. Assigning through this sets the static fields,
        // so deserializing any instance overwrites the shared state.
        this.agentVerbalisateur = (Agent) stream.readObject();
        // Strings that were saved as "" in place of null come back as "", not null.
        this.qualifNatinf = stream.readUTF();
        this.choixCategorie = (Categorie) stream.readObject();
        this.adresseInf = (AdresseInf) stream.readObject();
        this.operateur = (Agent) stream.readObject();
        this.dateConstatation = (Date) stream.readObject();
        this.compteurPhoto = stream.readInt();
        this.geolocalisation = (Geolocalisation) stream.readObject();
        this.arrete = stream.readBoolean();
        this.arreteInf = (Arrete) stream.readObject();
        this.depistageDemande = stream.readBoolean();
        this.alcool = (Alcool) stream.readObject();
        this.referenceOPJ = (Agent) stream.readObject();
        this.vitesse = (Vitesse) stream.readObject();
        this.saisieVitesse = stream.readBoolean();
        this.bruit = (Bruit) stream.readObject();
        this.mesureBruitDemande = stream.readBoolean();
        this.pollution = (Pollution) stream.readObject();
        this.mesurePollutionDemande = stream.readBoolean();
        this.vehiculeASaisir = stream.readBoolean();
        this.saisieVehicule = stream.readBoolean();
        this.vehicule = (Vehicule) stream.readObject();
        this.contrevenant = (Contrevenant) stream.readObject();
        // Unchecked cast: the element type of the list is not verified when it is read.
        this.parents = (ArrayList<Parent>) stream.readObject();
        this.nbPiece = stream.readUTF();
        this.pieceScannee = stream.readUTF();
        this.pieceIdentite = (PieceIdentite) stream.readObject();
        this.bTiersResponsable = stream.readBoolean();
        this.responsabilitePenale = (Item) stream.readObject();
        this.tiersResponsable = (TiersResponsable) stream.readObject();
        this.complements = stream.readUTF();
        this.signatureContrevenant = (byte[]) stream.readObject();
        this.signatureAgent = (byte[]) stream.readObject();
    }

    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        // agentVerbalisateur comes first; bSaisieEnCours, bNouvelleSaisie, bRepriseSaisie,
        // statistique, nbInfraction and gridView are never written.
        stream.writeObject(this.agentVerbalisateur);
        // writeUTF cannot take null, so a null string is replaced by ""; the replacement is stored
        // back into the static field, so saving also changes the live state.
        if (this.qualifNatinf == null) {
            this.qualifNatinf = "";
        }
        stream.writeUTF(this.qualifNatinf);
        stream.writeObject(this.choixCategorie);
        stream.writeObject(this.adresseInf);
        stream.writeObject(this.operateur);
        stream.writeObject(this.dateConstatation);
        stream.writeInt(this.compteurPhoto);
        stream.writeObject(this.geolocalisation);
        stream.writeBoolean(this.arrete);
        stream.writeObject(this.arreteInf);
        stream.writeBoolean(this.depistageDemande);
        stream.writeObject(this.alcool);
        stream.writeObject(this.referenceOPJ);
        // From here the order follows readObject and not the field declarations: vitesse and
        // saisieVitesse come after referenceOPJ.
        stream.writeObject(this.vitesse);
        stream.writeBoolean(this.saisieVitesse);
        stream.writeObject(this.bruit);
        stream.writeBoolean(this.mesureBruitDemande);
        stream.writeObject(this.pollution);
        stream.writeBoolean(this.mesurePollutionDemande);
        stream.writeBoolean(this.vehiculeASaisir);
        stream.writeBoolean(this.saisieVehicule);
        stream.writeObject(this.vehicule);
        stream.writeObject(this.contrevenant);
        stream.writeObject(this.parents);
        if (this.nbPiece == null) {
            this.nbPiece = "";
        }
        stream.writeUTF(this.nbPiece);
        if (this.pieceScannee == null) {
            this.pieceScannee = "";
        }
        stream.writeUTF(this.pieceScannee);
        stream.writeObject(this.pieceIdentite);
        stream.writeBoolean(this.bTiersResponsable);
        stream.writeObject(this.responsabilitePenale);
        stream.writeObject(this.tiersResponsable);
        if (this.complements == null) {
            this.complements = "";
        }
        stream.writeUTF(this.complements);
        stream.writeObject(this.signatureContrevenant);
        stream.writeObject(this.signatureAgent);
    }

    /**
     * Joins the state into one string with one value per line, starting with the two saisie flags
     * and including gridView, statistique and nbInfraction. Null values print as "null", and the
     * byte arrays print through their default toString, which shows the array's identity rather
     * than its bytes.
     */
    public static String toStringCustom() {
        return bSaisieEnCours + "\n" + bNouvelleSaisie + "\n" + agentVerbalisateur + "\n" + statistique + "\n" + choixCategorie + "\n" + adresseInf + "\n" + operateur + "\n" + dateConstatation + "\n"
                + gridView + "\n" + compteurPhoto + "\n" + geolocalisation + "\n" + arrete + "\n" + arreteInf + "\n" + depistageDemande + "\n" + alcool + "\n" + referenceOPJ + "\n" + vitesse + "\n" + saisieVitesse + "\n" + bruit + "\n" + mesureBruitDemande + "\n" + pollution + "\n" + mesurePollutionDemande + "\n"
                + vehiculeASaisir + "\n" + saisieVehicule + "\n" + vehicule + "\n" + contrevenant + "\n" + parents + "\n" + nbPiece + "\n" + pieceScannee + "\n" + pieceIdentite + "\n" + bTiersResponsable + "\n"
                + responsabilitePenale + "\n" + tiersResponsable + "\n" + complements + "\n" + signatureAgent + "\n" + signatureContrevenant + "\n" + nbInfraction;
    }
}
