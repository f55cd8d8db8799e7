/*
 * Public static choice lists: some hold plain strings, some hold Item objects built from two
 * strings each, and two are String arrays. Each list field is a new ArrayList filled from
 * Arrays.asList, so it can grow or shrink. The fields are static and not final, so any edit to a
 * list, or any reassignment of a field, is seen by every reader in the same process. All values
 * are set once, when the class is first loaded.
 */
package com.telroren.logipol.android.logipolve.util;

import com.telroren.logipol.android.logipolve.objets.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListesPve {
    /**
     * "Autre" sits at index 0, ahead of the other labels. "Carrefour" and "Esplanade" also appear
     * in listeDesignationsVoie, so the two lists overlap.
     */
    public static List<String> listeNaturesVoie = new ArrayList<>(Arrays.asList("Autre",
            "Allée",
            "Avenue",
            "Boulevard",
            "Carrefour",
            "Chemin",
            "Chaussée",
            "Cité",
            "Corniche",
            "Cours",
            "Domaine",
            "Descente",
            "Ecart",
            "Esplanade",
            "Faubourg",
            "Grande Rue",
            "Hameau",
            "Halle",
            "Impasse",
            "Lieu-dit",
            "Lotissement",
            "Marché",
            "Montée",
            "Passage",
            "Place",
            "Plaine",
            "Plateau",
            "Promenade",
            "Parvis",
            "Quartier",
            "Quai",
            "Résidence",
            "Ruelle",
            "Rocade",
            "Rond-point",
            "Route",
            "Rue",
            "Sente - Sentier",
            "Square",
            "Terre-plein",
            "Traverse",
            "Villa",
            "Village"));

    /**
     * Index 0 holds a row of dashes rather than a designation. listeBisTer opens with the same
     * string, so in both lists the real entries start at index 1.
     */
    public static List<String> listeDesignationsVoie = new ArrayList<>(Arrays.asList("---------------",
            "Angle",
            "Bretelle d'accès",
            "Bretelle de sortie",
            "Carrefour",
            "Contre allée",
            "Échangeur",
            "En vis-a-vis",
            "Esplanade",
            "Face",
            "Feu n°",
            "Intersection",
            "Lampadaire n°",
            "Porte",
            "Souterrain",
            "Terre-plein central"));

    /**
     * The first arguments run "00" to "07" in list order, so each one's numeric value equals its
     * index; for example "04" is at index 4. A new entry keeps this pairing only if it is added at
     * the end with the next zero-padded code.
     */
    public static List<Item> listeMotifsSaisine = new ArrayList<>(Arrays.asList(new Item("00", "Autre"),
            new Item("01", "Erreur matérielle"),
            new Item("02", "Classement - Défaut base légale"),
            new Item("03", "Classement - Opportunité"),
            new Item("04", "Renvoi TP - Attitude du contrevenant"),
            new Item("05", "Renvoi TP - Multiplicite des infractions"),
            new Item("06", "Renvoi TP - Dangerosite particuliere de l'infraction"),
            new Item("07", "Renvoi TP - Politique pénale locale")));


    /**
     * The first arguments are upper-case codes. "AUTRE" is also the code of the last entry in
     * listePieces.
     */
    public static List<Item> listeTypesVehicule = new ArrayList<>(Arrays.asList(new Item("VP", "Véhicule particulier"),
            new Item("PL", "Poids lourd"),
            new Item("CYCLO", "Cyclo"),
            new Item("CYCLE", "Cycle"),
            new Item("TCP", "Transport en commun de personnes"),
            new Item("TAXI", "Taxi"),
            new Item("MOTO", "Moto"),
            new Item("CTTE", "Camionnette"),
            new Item("AUTRE", "Autre")));


    public static List<Item> listeCiviliteTR = new ArrayList<>(Arrays.asList(new Item("COMMUNE", "Commune"),
            new Item("SOCIETE", "Société")));

    /**
     * Indexes 1 to 3 hold the suffixes; index 0 is the dash row.
     */
    public static List<String> listeBisTer = new ArrayList<>(Arrays.asList("---------------",
            "Bis",
            "Ter",
            "Qua"));

    /**
     * The first arguments are upper-case identifiers with underscores, starting with
     * "NON_SOUHAITE" at index 0.
     */
    public static List<Item> listeDemandeurs = new ArrayList<>(Arrays.asList(new Item("NON_SOUHAITE", "Non souhaitée"),
            new Item("APJ", "Initiative APJ"),
            new Item("OPJ", "Initiative OPJ"),
            new Item("CONTREVENANT", "Demande contrevenant"),
            new Item("PROCUREUR_REPUBLIQUE", "Décision procureur"),
            new Item("JUGE_INSTRUCTION", "Décision juge d'instruction")));

    /**
     * The first entry's code is the four-letter string "null", not a null reference. A test such
     * as code == null will never match it; only an equals check against that string will.
     */
    public static List<Item> listeInfPrealable = new ArrayList<>(Arrays.asList(new Item("null", "------"),
            new Item("VITESSE", "Vitesse"),
            new Item("CEINTURE", "Non port de ceinture"),
            new Item("CASQUE", "Non port du casque"),
            new Item("SUSPENSION_PERMIS", "Suspension de permis")));

    public static List<Item> listePieces = new ArrayList<>(Arrays.asList(new Item("PCO", "Permis de conduire"),
            new Item("CNI", "CNI"),
            new Item("PAS", "Passeport"),
            new Item("SEJ", "Carte de séjour"),
            new Item("AUTRE", "Autre")));

    /**
     * Repeats the first two entries of listePieces with the same codes and labels, so an edit to
     * either pair must be made in both lists to keep them matching.
     */
    public static List<Item> listePiecesScan = new ArrayList<>(Arrays.asList(new Item("PCO", "Permis de conduire"),
            new Item("CNI", "CNI")));

    /**
     * Plain strings kept in a fixed order: AM, then the A, B, C and D families, then the three
     * E-prefixed ones.
     */
    public static List<String> listeCategoriePermis = new ArrayList<>(Arrays.asList("AM",
            "A1",
            "A2",
            "A",
            "B",
            "B1",
            "BE",
            "C1",
            "C1E",
            "C",
            "CE",
            "D1",
            "D1E",
            "D",
            "DE",
            "EB",
            "EC",
            "ED"));


    public static List<Item> listeTypesArrete = new ArrayList<>(Arrays.asList(new Item("MUNICIPAL", "Municipal"),
            new Item("PREFECTORAL", "Préfectoral"),
            new Item("CONSEIL_GENERAL", "Conseil général")));


    public static List<Item> listeTypesRoute = new ArrayList<>(Arrays.asList(new Item("AG", "Agglomération"),
            new Item("AU", "Autoroute"),
            new Item("AR", "Autre route"),
            new Item("RE", "Route express"),
            new Item("RN", "Route nationale")));

    public static List<Item> listeMotifsDepistage = new ArrayList<>(Arrays.asList(new Item("INFRACTION", "Infraction"),
            new Item("ACCIDENT", "Accident"),
            new Item("REQUISITION", "Réquisition"),
            new Item("INITIATIVE_OPJ", "Initiative OPJ"),
            new Item("ORDRE_OPJ", "Ordre OPJ")));

    /**
     * Unlike the Item lists, these are bare strings, so the stored value and the shown text are
     * the same.
     */
    public static List<String> listeQualifications = new ArrayList<>(Arrays.asList("APJ",
            "OPJ",
            "APJA",
            "ASVP",
            "AAA"));


    public static List<Item> listeCorpsAppartenance = new ArrayList<>(Arrays.asList(new Item("PM", "Police Municipale"),
            new Item("PN", "Police Nationale"),
            new Item("GN", "Gendarmerie Nationale"),
            new Item("PP", "Prefecture de Police de Paris"),
            new Item("TP", "Transport Public"),
            new Item("EP", "Entreprise Privée")));

    /**
     * Keeps only the PN and GN entries of listeCorpsAppartenance, with identical codes and labels.
     */
    public static List<Item> listeCorpsAppartenanceOPJ = new ArrayList<>(Arrays.asList(new Item("PN", "Police Nationale"),
            new Item("GN", "Gendarmerie Nationale")));

    /**
     * This list and the next two each hold a single string, so any pick from them yields that one
     * value.
     */
    public static List<String> listeUniteRegimeMoteur = new ArrayList<>(Arrays.asList("TRS/MIN"));

    public static List<String> listeUniteSonore = new ArrayList<>(Arrays.asList("DBA"));

    public static List<String> listeUnitePolluant = new ArrayList<>(Arrays.asList("PPM"));

    /**
     * A fixed-size String array whose elements can still be replaced. Its numbers are held as
     * strings, while listeNatinfsDrones holds Integer values, so code testing one number against
     * both must convert it to the matching type.
     */
    public static String[] listeNatinfsAbroges = {"6163", "7536", "22872", "180"};

    public static String[] listeTerminauxAgrees = {"SM-G390F", "SM-G398FN"};

    // Ttes les Natinfs de drones toutes confondues
    public static List<Integer> listeNatinfsDrones = new ArrayList<>(Arrays.asList(33376, 33377, 33378, 33379, 33380, 33381, 33382, 33383));
}
