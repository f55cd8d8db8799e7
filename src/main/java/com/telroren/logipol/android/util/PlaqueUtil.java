package com.telroren.logipol.android.util;

import com.telroren.logipol.android.logipolve.util.PveToolkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every public method calls toUpperCase on the plate first, so a null plate throws
 * NullPointerException and lower-case input is tested as upper case.
 */
public class PlaqueUtil{
    /**
     * Each row is {type name, pattern}, the layout every method here reads: index 0 is the name a
     * lookup returns and index 1 the expression tested.
     */
    private static String[][] TAB_PLAQUES = {
            {
                    "PLAQUE_EN_TRANSIT",
                    "^((([0-9]{1,3})(T[A-HJ-NP-Z]{2})([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976))|(([0-9]{1,4})(IT)([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976)))"
            }, {
            "PLAQUE_TEMPORAIRE",
            "^(([0-9]{1,4})(W|WW|WW[A-HJ-NP-Z]|W[A-HJ-NP-Z]E|W[A-HJ-NP-Z]L)([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976))$"
    }, {
            "PLAQUE_DOMAINE",
            "^([0-9]{2,3}|[2][AB])[DENR][0-9]{4}[A-Z]$"
    }, {
            "PLAQUE_DOMAINE_DEPT_75",
            "^0?75[DENR][0-9]{4}[A-Z]$"
    }, {
            "PLAQUE_GENDARMERIE_NATIONALE",
            "^2[0-9]{7}$"
    }, {
            "PLAQUE_ARMEE_DE_TERRE",
            "^6[0-9]{7}$"
    }, {
            "PLAQUE_ARMEE_DE_LAIR",
            "^7[0-9]{7}$"
    }, {
            "PLAQUE_MARINE_NATIONALE",
            "^8[0-9]{7}$"
    }, {
            "PLAQUE_AUTRES_CORPS_ARMEE",
            "^9[0-9]{7}$"
    }, {
            "PLAQUE_DIPLOMATIQUE",
            "^(([ESU]?[0-9]{1,4}[K][0-9]{1,4}[XZ]?)|([ESU]?[0-9]{1,4}[C][M]?[D]([0-9]|[0-9]{4})[XZ]?)|([ESU][0-9]{1,4}[C][M]?[D]([0-9]{3})[XZ]?)|([ESU]?[0-9]{1,4}[C][M]?[D]([0-9]{3})[XZ])|([0-9]{1,4}[C][M]?[D]([0-8][0-9]{2}|9[0-68-9][0-9]|97[0-05-9]))|([ESU][0-9]{1,4}[C][M]?[D][0-9]{2}[XZ]?)|([ESU]?[0-9]{1,4}[C][M]?[D][0-9]{2}[XZ])|([0-9]{4}[C][M][D][0-9]{2})|(([0-9]{1,4}[C][D]20)|([0-9]{1,3}[C][M][D]20)))$"
    }, {
            "PLAQUE_DIPLOMATIQUE_DOUBLON_FR",
            "^([0-9]{1,4}[C][D]([0-13-9][0-9]|2[1-9]|971|972|973|974|975|976)|([0-9]{1,3}[C][M][D]([0-13-9][0-9]|2[1-9]|971|972|973|974|975|976)))$"
    }, {
            "PLAQUE_CONSULAIRE",
            "^([ESU]?[0-9]{1,4}[C][0-9]{1,4}[X|Z]?([0-8][0-9]|9[0-5])?)$"
    }, {
            "PLAQUE_TEMPORAIRE_NON_TRAITABLE_FNI",
            "^(([0-9]{1,4}(WW[A-HJ-NP-Z]{2,3}|WW1|WW2)([1-9]|[0-13-9][0-9]|2[1-9]|2[AB]|971|972|973|974|975|976))|([0-9]{5}WWD)|([0-9]{6}W))$"
    }, {
            "PLAQUE_EN_TRANSIT_NON_TRAITABLE_FNI",
            "^([0-9]{1,5})(TTQ|TTW)$"
    }, {
            "PLAQUE_CORSE_DEPT_20",
            "^[0-9]{1,4}[A-Z]{1,3}20$"
    }, {
            "PLAQUE_CORSE_DEPT_2A_2B",
            "^[0-9]{1,4}[A-Z]{1,3}2[AB]$"
    }, {
            "PLAQUE_DOM_TOM",
            "^[0-9]{1,3}[A-HJ-NP-Z]{1,3}(971|972|973|974|975|976)$"
    }, {
            "PLAQUE_FNI",
            "^[1-9]((\\d{0,3})|(\\d{0,2}[A-HJ-NP-VXYZ]))[A-HJ-NP-Z]{2}(\\d\\d|2A|2B)$"
    }, {
            "PLAQUE_SIV_PROVISOIRE",
            "^W{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"
    }, {
            "PLAQUE_SIV",
            "^[A-Z]{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"
    }, {
            "PLAQUE_SIV_GARAGE",
            "^W-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"
    }, {
            "PLAQUE_CYCLOMOTEUR",
            "^[A-Z]{1,2}[0-9]{2,3}[A-Z]{1}$"
    },
        {
            "PLAQUE_SIV_AVEC_ESPACES",   "^\\s*([A-Z]{2})\\s*-?\\s*(\\d{3})\\s*-?\\s*([A-Z]{2})\\s*$"
    },
        {
            "PLAQUE_CYCLOMOTEUR_AVEC_ESPACES",   "^\\s*([A-Z]{1,2})\\s*(\\d{2,3})\\s*([A-Z]{1})\\s*$"
    }
    };


    /**
     * Most patterns are unanchored, so with Matcher.find in checkPlaqueScan they can pick a plate
     * out of longer text. Unlike TAB_PLAQUES_PVE, this table has no row for spaced FNI or dashed
     * SIV plates, so under checkPlaque neither "1234 AB 75" nor "AB-123-CD" matches any of its
     * rows.
     */
    public static String[][] TAB_PLAQUES_FPS = {
            {
                    "PLAQUE_FPS_FNI_SANS_BLANC",
                    "[1-9]\\d{0,3}[A-Z]{1,3}(\\d\\d|2A|2B|971|972|973|974|975|976)"
            }, {
            "PLAQUE_FPS_SIV_SANS_TIRET",
            "[A-Z]{2}[0-9]{3}[A-Z]{2}"
    }, {
            "PLAQUE_FPS_CYCLO",
            "[1A-Z]{1,2}\\s[0-9]{2,3}\\s[A-Z]{1}"
    },{
            "PLAQUE_CYCLOMOTEUR_AVEC_ESPACES",   "^\\s*([A-Z]{1,2})\\s*(\\d{2,3})\\s*([A-Z]{1})\\s*$"
    },{
            "PLAQUE_CYCLOMOTEUR",
            "^[A-Z]{1,2}[0-9]{2,3}[A-Z]{1}$"
    },{
            "PLAQUE_SIV_GARAGE",
            "^W-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"
    },{
            "PLAQUE_SIV_PROVISOIRE",
            "^W{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"
    }, {
            "PLAQUE_FPS_MILITAIRE",
            "[26789][0-9]{7}"
    }, {
            "PLAQUE_FPS_DIPLOMATIQUE_2",                                        //format chiffre(s) K chiffre(s)
            "(([ESU]\\s)?[0-9]{1,4}\\s[K]\\s[0-9]{1,4}(\\s[XZ])?)"
    }, {
            "PLAQUE_FPS_DIPLOMATIQUE_1",                                        //format chiffre(s) CMD|CD chiffre(s), E/U/S optionnel en préfixe
            "(([ESU]\\s)?[0-9]{1,4}\\s[C][mM]?[D]\\s[0-9]{1,4}(\\s[XZ])?)"
    }, {
            "PLAQUE_FPS_CONSULAIRE",
            "(([ESU]\\s)?[0-9]{1,4}\\s[C]\\s[0-9]{1,4}(\\s[X|Z])?(\\s([0-8][0-9]|9[0-5]))?)"
    }, {
            "PLAQUE_FPS_DOMAINE",
            "((\\d{2,3})|2A|2B)[DRNE]{0,1}[1-9][0-9]{3}[A-Z]"
    }, {
            "PLAQUE_FPS_GARAGE_1",                                                        //format W-xxx-xx ou WW-xxx-xx
            "W{1,2}-[0-9]{3}-[A-Z]{2}"
    }, {// A METTRE EN DERNIER
            "PLAQUE_FPS_GARAGE_2",                                                        //format chiffre(s) puis W, WW ou WW + lettre, puis département
            "[1-9]\\d{0,3}(W|WW[A-Z]{0,1})(\\d\\d|2A|2B|MC|971|972|973|974|975|976)"
    }
    };

    /**
     * checkPlaqueFps classifies against this table, so its row names drive the department and
     * letter checks in checkPlaque and the reformatting in normalisePlaque.
     */
    public static String[][] TAB_PLAQUES_PVE = {
            {
                    "PLAQUE_FPS_FNI",
                    "[1-9]\\d{0,3}\\s[A-Z]{1,3}\\s(\\d\\d|2A|2B|971|972|973|974|975|976)"
            }, {
            "PLAQUE_FPS_FNI_SANS_BLANC",
            "[1-9]\\d{0,3}[A-Z]{1,3}(\\d\\d|2A|2B|971|972|973|974|975|976)"
    }, {
            "PLAQUE_FPS_SIV",
            "[A-Z]{2}-[0-9]{3}-[A-Z]{2}"
    }, {
            "PLAQUE_FPS_SIV_SANS_TIRET",
            "[A-Z]{2}[0-9]{3}[A-Z]{2}"
    }, {
            "PLAQUE_FPS_CYCLO",
            "[1A-Z]{1,2}\\s[0-9]{2,3}\\s[A-Z]{1}"
    },{
            "PLAQUE_CYCLOMOTEUR_AVEC_ESPACES",   "^\\s*([A-Z]{1,2})\\s*(\\d{2,3})\\s*([A-Z]{1})\\s*$"
    },{
            "PLAQUE_CYCLOMOTEUR",
            "^[A-Z]{1,2}[0-9]{2,3}[A-Z]{1}$"
    },
     {
            "PLAQUE_SIV_GARAGE",
            "^W-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"
    },{
            "PLAQUE_SIV_PROVISOIRE",
            "^W{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"
    }, {
            "PLAQUE_FPS_MILITAIRE",
            "[26789][0-9]{7}"
    }, {
            "PLAQUE_FPS_DIPLOMATIQUE_2",                                        //format chiffre(s) K chiffre(s)
            "(([ESU]\\s)?[0-9]{1,4}\\s[K]\\s[0-9]{1,4}(\\s[XZ])?)"
    }, {
            "PLAQUE_FPS_DIPLOMATIQUE_1",                                        //format chiffre(s) CMD|CD chiffre(s), E/U/S optionnel en préfixe
            "(([ESU]\\s)?[0-9]{1,4}\\s[C][mM]?[D]\\s[0-9]{1,4}(\\s[XZ])?)"
    }, {
            "PLAQUE_FPS_CONSULAIRE",
            "(([ESU]\\s)?[0-9]{1,4}\\s[C]\\s[0-9]{1,4}(\\s[X|Z])?(\\s([0-8][0-9]|9[0-5]))?)"
    }, {
            "PLAQUE_FPS_DOMAINE",
            "((\\d{2,3})|2A|2B)[DRNE]{0,1}[1-9][0-9]{3}[A-Z]"
    }, {
            "PLAQUE_FPS_GARAGE_1",                                                        //format W-xxx-xx ou WW-xxx-xx
            "W{1,2}-[0-9]{3}-[A-Z]{2}"
    }, {// A METTRE EN DERNIER
            "PLAQUE_FPS_GARAGE_2",                                                        //format chiffre(s) puis W, WW ou WW + lettre, puis département
            "[1-9]\\d{0,3}(W|WW[A-Z]{0,1})(\\d\\d|2A|2B|MC|971|972|973|974|975|976)"
    }
    };

    /**
     * Same rows as TAB_PLAQUES_PVE except PLAQUE_FPS_MILITAIRE, so an eight-digit number such as
     * 61234567 matches no row here.
     */
    public static String[][] TAB_PLAQUES_MOBILE = {
            {
                    "PLAQUE_FPS_FNI",
                    "[1-9]\\d{0,3}\\s[A-Z]{1,3}\\s(\\d\\d|2A|2B|971|972|973|974|975|976)"
            }, {
            "PLAQUE_FPS_FNI_SANS_BLANC",
            "[1-9]\\d{0,3}[A-Z]{1,3}(\\d\\d|2A|2B|971|972|973|974|975|976)"
    }, {
            "PLAQUE_FPS_SIV",
            "[A-Z]{2}-[0-9]{3}-[A-Z]{2}"
    }, {
            "PLAQUE_FPS_SIV_SANS_TIRET",
            "[A-Z]{2}[0-9]{3}[A-Z]{2}"
    }, {
            "PLAQUE_FPS_CYCLO",
            "[1A-Z]{1,2}\\s[0-9]{2,3}\\s[A-Z]{1}"
    }, {
            "PLAQUE_CYCLOMOTEUR_AVEC_ESPACES",   "^\\s*([A-Z]{1,2})\\s*(\\d{2,3})\\s*([A-Z]{1})\\s*$"
    },{
            "PLAQUE_CYCLOMOTEUR",
            "^[A-Z]{1,2}[0-9]{2,3}[A-Z]{1}$"
    },{
            "PLAQUE_SIV_GARAGE",
            "^W-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"
    }, {
            "PLAQUE_SIV_PROVISOIRE",
            "^W{2}-{0,1}[0-9]{3}-{0,1}[A-Z]{2}$"
    },{
            "PLAQUE_FPS_DIPLOMATIQUE_2",                                        //format chiffre(s) K chiffre(s)
            "(([ESU]\\s)?[0-9]{1,4}\\s[K]\\s[0-9]{1,4}(\\s[XZ])?)"
    }, {
            "PLAQUE_FPS_DIPLOMATIQUE_1",                                        //format chiffre(s) CMD|CD chiffre(s), E/U/S optionnel en préfixe
            "(([ESU]\\s)?[0-9]{1,4}\\s[C][mM]?[D]\\s[0-9]{1,4}(\\s[XZ])?)"
    }, {
            "PLAQUE_FPS_CONSULAIRE",                                            //format chiffre(s) C chiffre(s), X|Z optionnel, E/U/S optionnel en préfixe
            "(([ESU]\\s)?[0-9]{1,4}\\s[C]\\s[0-9]{1,4}(\\s[X|Z])?(\\s([0-8][0-9]|9[0-5]))?)"
    }, {
            "PLAQUE_FPS_DOMAINE",
            "((\\d{2,3})|2A|2B)[DRNE]{0,1}[1-9][0-9]{3}[A-Z]"
    }, {
            "PLAQUE_FPS_GARAGE_1",                                                        //format W-xxx-xx ou WW-xxx-xx
            "W{1,2}-[0-9]{3}-[A-Z]{2}"
    }, {
            "PLAQUE_FPS_GARAGE_2",                                                        //format chiffre(s) puis W, WW ou WW + lettre, puis département
            "[1-9]\\d{0,3}(W|WW[A-Z]{0,1})(\\d\\d|2A|2B|MC|971|972|973|974|975|976)"
    }
    };

    /**
     * Returns true only if a row of pTabPlaques matches the whole uppercased plate and none of the
     * checks below rejects it; the type those checks use comes from TAB_PLAQUES_PVE whatever table
     * was passed.
     */
    public static Boolean checkPlaque(String[][] pTabPlaques, String pPlaque){
        Boolean vResult = false;

        String plaqueMaj=pPlaque.toUpperCase();

        // String.matches needs the whole string to fit, so any text around a plate makes every row
        // fail.
        for (int i = 0; i < pTabPlaques.length; i++){
            if(plaqueMaj.matches(pTabPlaques[i][1])){
                vResult = true;
                break;
            }
        }

        if(vResult){
            String vTypePlaqueFPS= PlaqueUtil.checkPlaqueFps(plaqueMaj);
            // checkPlaqueFps gives an empty name rather than null when no row matches, so this
            // branch runs for every recognised plate and the I, O and SS checks apply to all of
            // them.
            if(vTypePlaqueFPS!=null){
                //verif des plaques fni et fni sans blanc : code département de 96 à 99 refusé
                if(vTypePlaqueFPS.equals("PLAQUE_FPS_FNI_SANS_BLANC") || vTypePlaqueFPS.equals("PLAQUE_FPS_FNI")){
                    // The department is taken from the last three characters: "1234 AB 97" gives "
                    // 97", trimmed to "97", which is then refused; "123AB971" gives "971", which
                    // passes.
                    String vCodeDept = plaqueMaj.substring(plaqueMaj.length()-3).trim();
                    //code département sur 2 caractères : suppression du caractère précédent
                    if(! PveToolkit.isStringNumeric(vCodeDept)) {
                        // For "123AB97" the three characters "B97" become "97"; for "123AB2A" they
                        // become "2A", which stays non-numeric and skips the range test.
                        vCodeDept = vCodeDept.substring(1);
                    }
                    // The numeric test comes first so that parseInt never sees a code like 2A.
                    if(PveToolkit.isStringNumeric(vCodeDept) && Integer.parseInt(vCodeDept) > 95 && Integer.parseInt(vCodeDept) < 100){
                        vResult = false;
                    }
                }
                //vérif des caractères interdits spécifiques à certains types de plaques
                //cas I ou O
                if(plaqueMaj.contains("I") || plaqueMaj.contains("O")){
                    vResult = false;
                }
                //cas SS
                if(plaqueMaj.contains("SS")){
                    vResult = false;
                }
                //cas U
                if(vTypePlaqueFPS.equals("PLAQUE_FPS_SIV_SANS_TIRET") && plaqueMaj.contains("U")) {
                    vResult = false;
                }
                //fin vérif spécifique à certains types de plaques
            }//fin si vTypePlaqueFPS!=null
        }//fin si plaque reconnue

        return vResult;
    }

    /**
     * Unlike checkPlaque, the rows are searched with Matcher.find, so a plate can sit inside
     * longer text; the value returned is the matched part, not the input.
     */
    public static String checkPlaqueScan(String[][] pTabPlaques, String pPlaque){
        String vPlaque = pPlaque.toUpperCase();
        Boolean v_Flag_Trouve = false;
        String v_Plaque_Trouvee = "";

        // Only line feeds are removed, so a plate split as "AB123\nCD" is read as "AB123CD";
        // carriage returns and spaces stay.
        vPlaque = vPlaque.replace("\n", "");

        int m = 0;
        // Rows are tried in table order and the loop stops at the first row that yields a
        // non-empty match, so an earlier row wins when several fit.
        while ((m < pTabPlaques.length) && (!v_Flag_Trouve)) {
            Pattern pattern = Pattern.compile(pTabPlaques[m][1]);
            Matcher matcher = pattern.matcher(vPlaque);
            if (matcher.find()) {
                // A row that can match the empty string makes find() succeed with an empty group;
                // skipping it lets later rows be tried.
                if (!matcher.group().equals("")) {
                    System.out.println("Match: " + matcher.group());
                    // With TAB_PLAQUES_FPS, "xx ab123cd yy" is uppercased and returns "AB123CD"
                    // from the PLAQUE_FPS_SIV_SANS_TIRET row.
                    v_Plaque_Trouvee = matcher.group();
                    v_Flag_Trouve = true;
                }
            }
            m++;
        }

        if (v_Flag_Trouve) {
            return v_Plaque_Trouvee;
        }
        else {
            // Null means no row found a non-empty match.
            return null;
        }
    }

    /**
     * "1234 AB 75" gives PLAQUE_FPS_FNI; "1234ab75" fails that row's spaces and gives
     * PLAQUE_FPS_FNI_SANS_BLANC.
     */
    public static String checkPlaqueFps(String pPlaque){
        return getPlaque(TAB_PLAQUES_PVE, pPlaque);
    }

    /**
     * Returns the name of the first row whose pattern matches the whole uppercased plate, or an
     * empty string when none does.
     */
    private static String getPlaque(String[][] pTabPlaques, String pPlaque){
        String vResult = "";


        String plaqueMaj=pPlaque.toUpperCase();

        for (int i = 0; i < pTabPlaques.length; i++){
            if(plaqueMaj.matches(pTabPlaques[i][1])){
                vResult = pTabPlaques[i][0];
                break;
            }
        }
        return vResult;
    }

    /**
     * Normalise la plaque :
     * - toutes lettres majuscules
     *
     * Si pays France:
     * - format siv sans tiret : XX-XXX-XX
     * - format fni : suppression des espaces
     * @param pPlaque
     * @param pPaysCirculation
     * @return
     */
    public static String normalisePlaque(String pPlaque, String pPaysCirculation){
        // For any country other than FRA (compared ignoring case), uppercasing is the only change.
        String vResult = pPlaque.toUpperCase();
        String vTypePlaqueFPS;
        if("FRA".equalsIgnoreCase(pPaysCirculation)){
            //normalisation possible si plaque de France
            vTypePlaqueFPS = PlaqueUtil.checkPlaqueFps(vResult);
            // An unrecognised plate gets an empty type name, matches neither branch and is
            // returned uppercased only.
            if(vTypePlaqueFPS!=null ){
                // "ab123cd" is classed PLAQUE_FPS_SIV_SANS_TIRET and becomes "AB-123-CD".
                if(vTypePlaqueFPS.equals("PLAQUE_FPS_SIV_SANS_TIRET")){
                    vResult = normalisePlaqueSIV(vResult);
                }else{
                    // Only the spaced FNI form is rewritten: "1234 AB 75" becomes "1234AB75",
                    // while "1234AB75" is classed PLAQUE_FPS_FNI_SANS_BLANC and left as it is.
                    if(vTypePlaqueFPS.equals("PLAQUE_FPS_FNI")){
                        vResult = normalisePlaqueFNISansBlanc(vResult);
                    }
                }
            }
        }
        return vResult;
    }

    /**
     * Normalise la plaque XXXXXXX en XX-XXX-XX
     * @param pPlaque
     * @return
     */
    private static String normalisePlaqueSIV(String pPlaque){
        // Splits after the second and fifth characters; the only caller passes a seven-character
        // PLAQUE_FPS_SIV_SANS_TIRET plate, so both substrings are in range.
        return pPlaque.substring(0, 2) + "-" + pPlaque.substring(2, 5) + "-" + pPlaque.substring(5);
    }

    /**
     * Normalise la plaque en supprimant les espaces
     * @param pPlaque
     * @return
     */
    private static String normalisePlaqueFNISansBlanc(String pPlaque){
        // Removes plain space characters only; tabs and other whitespace stay.
        return pPlaque.replace(" ", "");
    }

    /**
     * Normalise la plaque en insérant des espaces entre les groupes de chiffres et de lettres
     * en XXX AA XX
     * @param pPlaque
     * @return
     */
    private static String normalisePlaqueFNI(String pPlaque){
        // A space goes before the first non-digit and before the first digit after it; later
        // changes between digits and letters get none. "1234AB75" gives "1234 AB 75", and "AB12"
        // gives " AB 12" with a leading space.
        char[] vArrayPlaque = pPlaque.toCharArray();
        String vResult = "";

        Boolean vFirst = true;
        Boolean vLastIsNumber = false;
        for (int i=0;i<vArrayPlaque.length;i++){
            if(vArrayPlaque[i]>='0' && vArrayPlaque[i]<='9'){
                if(vLastIsNumber){
                    vResult += " ";
                    vLastIsNumber = false;
                }
                vResult += vArrayPlaque[i];
            }
            else{
                if(vFirst){
                    vResult += " ";
                    vLastIsNumber = true;
                    vFirst = false;
                }
                vResult += vArrayPlaque[i];
            }
        }
        return vResult;
    }

}
