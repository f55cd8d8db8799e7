package com.telroren.logipol.android.logipolve.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaqueUtil {

    /**
     * Le tableau répertorie les formats de plaque.
     */
    private static String[][] TAB_PLAQUES = {
            { "PLAQUE_EN_TRANSIT", "^((([0-9]{1,3})(T[A-HJ-NP-Z]{2})([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976))|(([0-9]{1,4})(IT)([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976)))" },
            { "PLAQUE_TEMPORAIRE", "^(([0-9]{1,4})(W|WW|WW[A-HJ-NP-Z]|W[A-HJ-NP-Z]E|W[A-HJ-NP-Z]L)([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976))$" },
            { "PLAQUE_DOMAINE", "^([0-9]{2,3}|[2][AB])[DENR][0-9]{4}[A-Z]$" },
            { "PLAQUE_DOMAINE_DEPT_75", "^0?75[DENR][0-9]{4}[A-Z]$" },
            { "PLAQUE_GENDARMERIE_NATIONALE", "^2[0-9]{7}$" },
            { "PLAQUE_ARMEE_DE_TERRE", "^6[0-9]{7}$" },
            { "PLAQUE_ARMEE_DE_LAIR", "^7[0-9]{7}$" },
            { "PLAQUE_MARINE_NATIONALE", "^8[0-9]{7}$" },
            { "PLAQUE_AUTRES_CORPS_ARMEE", "^9[0-9]{7}$" },
            { "PLAQUE_DIPLOMATIQUE", "^(([ESU]?[0-9]{1,4}[K][0-9]{1,4}[XZ]?)|([ESU]?[0-9]{1,4}[C][M]?[D]([0-9]|[0-9]{4})[XZ]?)|([ESU][0-9]{1,4}[C][M]?[D]([0-9]{3})[XZ]?)|([ESU]?[0-9]{1,4}[C][M]?[D]([0-9]{3})[XZ])|([0-9]{1,4}[C][M]?[D]([0-8][0-9]{2}|9[0-68-9][0-9]|97[0-05-9]))|([ESU][0-9]{1,4}[C][M]?[D][0-9]{2}[XZ]?)|([ESU]?[0-9]{1,4}[C][M]?[D][0-9]{2}[XZ])|([0-9]{4}[C][M][D][0-9]{2})|(([0-9]{1,4}[C][D]20)|([0-9]{1,3}[C][M][D]20)))$" },
            { "PLAQUE_DIPLOMATIQUE_DOUBLON_FR", "^([0-9]{1,4}[C][D]([0-13-9][0-9]|2[1-9]|971|972|973|974|975|976)|([0-9]{1,3}[C][M][D]([0-13-9][0-9]|2[1-9]|971|972|973|974|975|976)))$"},
            { "PLAQUE_CONSULAIRE", "^([ESU]?[0-9]{1,4}[C][0-9]{1,4}[X|Z]?([0-8][0-9]|9[0-5])?)$"},

            { "PLAQUE_TEMPORAIRE_NON_TRAITABLE_FNI", "^(([0-9]{1,4}(WW[A-HJ-NP-Z]{2,3}|WW1|WW2)([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976))|([0-9]{5}WWD)|([0-9]{6}W))$"},
            { "PLAQUE_EN_TRANSIT_NON_TRAITABLE_FNI", "^([0-9]{1,5})(TTQ|TTW)$"},

            { "PLAQUE_CORSE_DEPT_20", "^[0-9]{1,4}[A-Z]{1,3}20$"},
            { "PLAQUE_CORSE_DEPT_2A_2B", "^[0-9]{1,4}[A-Z]{1,3}2[AB]$"},
            { "PLAQUE_DOM_TOM", "^[0-9]{1,3}[A-HJ-NP-Z]{1,3}(971|972|973|974|975|976)$"},
            { "PLAQUE_FNI", "^[1-9]((\\d{0,3})|(\\d{0,2}[A-HJ-NP-VXYZ]))[A-HJ-NP-Z]{2}(\\d\\d|2A|2B)$" },
            { "PLAQUE_SIV_PROVISOIRE", "^W{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},
            { "PLAQUE_SIV", "^[A-Z]{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},
            { "PLAQUE_SIV_GARAGE", "^W-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},

            {"PLAQUE_CYCLOMOTEUR", "^[A-Z]{1,2}[0-9]{2,3}[A-Z]{1}$"},
            {"PLAQUE_SIV_AVEC_ESPACES", "^\\s*([A-Z]{2})\\s*-?\\s*(\\d{3})\\s*-?\\s*([A-Z]{2})\\s*$"},
            {"PLAQUE_CYCLOMOTEUR_AVEC_ESPACES", "^\\s*([A-Z]{1,2})\\s*(\\d{2,3})\\s*([A-Z]{1})\\s*$"},
    };

    /**
     * Entry order matters. getPlaque returns the name of the first matching entry, and
     * checkPlaqueScan stops at the first entry with a non-empty match. Reordering can change the
     * type that checkPlaque and normalisePlaque act on.
     */
    public static String[][] TAB_PLAQUES_FPS = {
            {"PLAQUE_FPS_FNI", "[1-9]\\d{0,3}\\s[A-Z]{1,3}\\s(\\d\\d|2A|2B|971|972|973|974|975|976)"},
            {"PLAQUE_FPS_FNI_SANS_BLANC", "[1-9]\\d{0,3}[A-Z]{1,3}(\\d\\d|2A|2B|971|972|973|974|975|976)"},
            {"PLAQUE_FPS_SIV", "[A-Z]{2}-[0-9]{3}-[A-Z]{2}"},
            {"PLAQUE_FPS_SIV_SANS_TIRET", "[A-Z]{2}[0-9]{3}[A-Z]{2}"},
            {"PLAQUE_FPS_CYCLO", "[1A-Z]{1,2}\\s[0-9]{2,3}\\s[A-Z]{1}"},
            {"PLAQUE_CYCLOMOTEUR_AVEC_ESPACES","^\\s*([A-Z]{1,2})\\s*(\\d{2,3})\\s*([A-Z]{1})\\s*$"},
            {"PLAQUE_CYCLOMOTEUR","^[A-Z]{1,2}[0-9]{2,3}[A-Z]{1}$"},
            {"PLAQUE_SIV_GARAGE", "^W-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},
            {"PLAQUE_SIV_PROVISOIRE", "^W{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"},

            //militaire / Service Diplomatique et Consulaire
            {"PLAQUE_FPS_MILITAIRE","[26789][0-9]{7}"},
            {"PLAQUE_FPS_DIPLOMATIQUE_2","(([ESU]\\s)?[0-9]{1,4}\\s[K]\\s[0-9]{1,4}(\\s[XZ])?)"},
            {"PLAQUE_FPS_DIPLOMATIQUE_1","(([ESU]\\s)?[0-9]{1,4}\\s[C][mM]?[D]\\s[0-9]{1,4}(\\s[XZ])?)"},
            {"PLAQUE_FPS_CONSULAIRE","(([ESU]\\s)?[0-9]{1,4}\\s[C]\\s[0-9]{1,4}(\\s[X|Z])?(\\s([0-8][0-9]|9[0-5]))?)"},

            {"PLAQUE_FPS_DOMAINE", "((\\d{2,3})|2A|2B)[DRNE]{0,1}[1-9][0-9]{3}[A-Z]"},
            {"PLAQUE_FPS_GARAGE_1", "W{1,2}-[0-9]{3}-[A-Z]{2}"},
            {"PLAQUE_FPS_GARAGE_2", "[1-9]\\d{0,3}(W|WW[A-Z]{0,1})(\\d\\d|2A|2B|MC|971|972|973|974|975|976)"},
    };

    /**
     * Contrôle une plaque d'immatriculation, et retourne vrai si la plaque est
     * traitable par notre système, faux sinon.
     *
     * @param aplaque
     *            plaque en chaine de caractères.
     * @return booléen correspondant au contrôle de la plaque.
     */
    public static Boolean checkPlaque(String[][] tab, String aplaque) {
        Boolean valide = false;
        // Upper-casing first lets lower-case input match the upper-case patterns. A null plate
        // throws here.
        aplaque = aplaque.toUpperCase();
        // One matching entry of tab is enough. The rules below can only turn a valid result back
        // to false, never the reverse.
        for (int i = 0; i < tab.length; i++) {
            if (aplaque.matches(tab[i][1])) {
                valide = true;
                break;
            }
        }
        if (valide){
            // The FPS type comes from TAB_PLAQUES_FPS, whichever entry of tab matched.
            // checkPlaqueFps yields "" rather than null when nothing matches, so the I, O and SS
            // rule below applies to every plate that passed tab.
            String typeDePlaque = PlaqueUtil.checkPlaqueFps(aplaque);
            if (typeDePlaque != null) {
                if (typeDePlaque.equals("PLAQUE_FPS_FNI_SANS_BLANC")
                    || typeDePlaque.equals("PLAQUE_FPS_FNI")){
                    //On vérifie si la plaque FNI ne se termine pas par un numéro entre 96 et 99
                    String s = aplaque.substring(aplaque.length()-3);
                    // The last three characters hold the department, with or without a separator.
                    // "123 AB 97" gives " 97", trimmed to "97". "123AB97" gives "B97", and once
                    // its first character is dropped, "97". Both fall in 96 to 99 and are refused.
                    // "123AB971" stays numeric but is not below 100.
                    s = s.trim();
                    if(!PveToolkit.isStringNumeric(s)){
                        s = s.substring(1);
                    }
                    // The \d+ guard keeps parseInt from throwing on a suffix such as "2A" (from
                    // "B2A").
                    if (s.matches("\\d+")&&Integer.parseInt(s)>95&&Integer.parseInt(s)<100){
                        valide = false;
                    }
                }

                //On vérifie si la plaque ne contient pas un I, un O ou SS
                if(aplaque.contains("I")||aplaque.contains("O")||aplaque.contains("SS")){
                    valide = false;
                }
                // Only the dash-free SIV form is checked for U. A dashed plate such as "AU-123-CD"
                // skips this rule.
                if (typeDePlaque.equals("PLAQUE_FPS_SIV_SANS_TIRET")){
                    //On vérifie si la plaque SIV ne contient pas un U
                    if(aplaque.contains("U")){
                        valide = false;
                    }
                }
            }
        }
        return valide;
    }

    /**
     * Contrôle une plaque d'immatriculation, et retourne la plaque si la plaque est
     * traitable par notre système, null sinon (lecture automatique).
     *
     * @param aplaque
     *            plaque en chaine de caractères.
     * @return String correspondant au contrôle de la plaque.
     */
    public static String checkPlaqueScan(String[][] tab, String aplaque) {
        // Upper-casing and newline removal happen before matching, so a plate read across two
        // lines is searched as one string.
        aplaque = aplaque.toUpperCase();
        Boolean valide = false;
        String regex = "";
        aplaque = aplaque.replace("\n","");

        // find accepts a match anywhere in the input, and only the matched part is returned. With
        // TAB_PLAQUES_FPS, "XAB-123-CDY" gives "AB-123-CD". Empty matches are skipped, so a
        // pattern able to match zero characters does not end the search.
        for (int i = 0; i < tab.length; i++) {
            // create a pattern to match the given regex
            Pattern pattern = Pattern.compile(tab[i][1]);
            // match the pattern with the input String
            Matcher matcher = pattern.matcher(aplaque);

            // only the first match of each pattern is considered
            if (matcher.find() && !matcher.group().equals("")){
                System.out.println("Match: " + matcher.group());
                regex = matcher.group();
                valide = true;
                break;
            }
        }
        // Returns null, not "", when no entry gives a non-empty match.
        if (valide) {
            return regex;
        }else{
            return null;
        }
    }

    /**
     * Contrôle une plaque d'immatriculation, et retourne le nom de la plaque, chaîne vide sinon.
     *
     * @param aplaque
     *            plaque en chaine de caractères.
     * @return String correspondant à un type de plaque
     */
    public static String checkPlaqueFps(String aplaque) {
        return PlaqueUtil.getPlaque(TAB_PLAQUES_FPS, aplaque);
    }

    /**
     * Retourne le nom du premier format du tableau correspondant à la plaque, chaîne vide sinon.
     */
    private static String getPlaque(String[][] tab, String plaque){
        plaque = plaque.toUpperCase();
        for (int i = 0; i < tab.length; i++) {
            if (plaque.matches(tab[i][1])) {
                return tab[i][0];
            }
        }
        return "";
    }

    /**
     * @param s_immatriculation : String avec le format de départ de l'immatriculation
     * @return s_immatriculation : String avec le format de retour normalisé de l'immatriculation
     */
    public static String normalisePlaque(String s_immatriculation, String s_country){
        s_immatriculation = s_immatriculation.toUpperCase();
        // Only plates for "FRA" (any case) are reformatted. Every other country, including null,
        // gets the plate back only upper-cased.
        if("FRA".equalsIgnoreCase(s_country)){
            String typePlaque = PlaqueUtil.checkPlaqueFps(s_immatriculation);
            if (null != typePlaque) {
                // "AB123CD" becomes "AB-123-CD". An already dashed plate matches PLAQUE_FPS_SIV
                // and is returned unchanged.
                if (typePlaque.equals("PLAQUE_FPS_SIV_SANS_TIRET")) {
                    s_immatriculation = normalisePlaqueSIV(s_immatriculation);
                    return s_immatriculation;
                }
                // Spaces are removed, so "123 AB 75" becomes "123AB75". A plate already without
                // spaces matches PLAQUE_FPS_FNI_SANS_BLANC and is not rewritten.
                if (typePlaque.equals("PLAQUE_FPS_FNI")) {
                    s_immatriculation = normalisePlaqueFNISansBlanc(s_immatriculation);
                    return s_immatriculation;
                }
            }
        }
        return s_immatriculation;
    }

	private static String normalisePlaqueSIV(String s_immatriculation) {
		// This is reached only after a full PLAQUE_FPS_SIV_SANS_TIRET match, so the input has
		// exactly seven characters: letters at 0–1, digits at 2–4, letters at 5–6.
		return s_immatriculation.substring(0, 2) + "-" + s_immatriculation.substring(2, 5) + "-" + s_immatriculation.substring(5) ;
	}
	
	private static String normalisePlaqueFNISansBlanc(String s_immatriculation) {
		return s_immatriculation.replace(" ", "");
	}

	/**
	 * Inserts one space before the first letter and one before the first digit after it. "123AB75"
	 * gives "123 AB 75". bChiffre is never reset, so later letters add no space.
	 */
	private static String normalisePlaqueFNI(String s_immatriculation) {
		char[] immatAChanger = s_immatriculation.toCharArray();
        String chaineAChanger = "";
        boolean bChiffre = true;
        boolean bprec = false;
        for(int i=0;i<immatAChanger.length;i++){

            if(immatAChanger[i]>='0'&&immatAChanger[i]<='9'){
                //chiffre
                if(bprec==true){
                    chaineAChanger += " ";
                    bprec = false;
                }
                chaineAChanger += immatAChanger[i];

            }else{
                //lettre
                if(bChiffre==true) {
                    chaineAChanger += " ";

                    bprec = true;
                    bChiffre = false;
                }
                chaineAChanger += immatAChanger[i];
            }
        }
        return chaineAChanger;
	}

}
