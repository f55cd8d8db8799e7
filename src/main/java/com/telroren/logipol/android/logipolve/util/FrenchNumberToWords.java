package com.telroren.logipol.android.logipolve.util;

/**
 * Ecriture d'un nombre entier en toutes lettres, in the traditional spelling: hyphens only between
 * tens and units ("vingt-deux", "cent deux"), "et" for 21 to 71 ("soixante et onze"), "s" on
 * "vingt" and "cent" when multiplied and last ("quatre-vingts", "deux cents", but "deux cent
 * mille"), "mille" invariable. Used by PveToolkit.nombreEnLettres for the two parts of a measure.
 */
public class FrenchNumberToWords {

    private static final String[] UNITES = {"", "un", "deux", "trois", "quatre", "cinq", "six",
            "sept", "huit", "neuf", "dix", "onze", "douze", "treize", "quatorze", "quinze", "seize",
            "dix-sept", "dix-huit", "dix-neuf"};

    private static final String[] DIZAINES = {"", "dix", "vingt", "trente", "quarante",
            "cinquante", "soixante", "soixante", "quatre-vingt", "quatre-vingt"};

    /**
     * For example 0 gives "zéro", 71 "soixante et onze", 80 "quatre-vingts", 200 "deux cents",
     * 1 000 "mille", 2 000 000 "deux millions" and -5 "moins cinq".
     */
    public static String convert(long nombre) {
        if (nombre == 0) {
            return "zéro";
        }
        if (nombre < 0) {
            return "moins " + convert(-nombre);
        }

        long milliards = nombre / 1000000000L;
        int millions = (int) (nombre / 1000000L % 1000);
        int milliers = (int) (nombre / 1000L % 1000);
        int reste = (int) (nombre % 1000);

        String resultat = "";
        if (milliards > 0) {
            resultat = convert(milliards) + (milliards > 1 ? " milliards" : " milliard");
        }
        if (millions > 0) {
            resultat += " " + convertMoinsDeMille(millions, true) + (millions > 1 ? " millions" : " million");
        }
        if (milliers > 0) {
            // "mille" alone for 1 000, never "un mille".
            resultat += " " + (milliers == 1 ? "mille" : convertMoinsDeMille(milliers, false) + " mille");
        }
        if (reste > 0) {
            resultat += " " + convertMoinsDeMille(reste, true);
        }
        return resultat.trim();
    }

    /**
     * 1 to 999. With pluriel false (before "mille") "cents" and "vingts" lose their "s".
     */
    private static String convertMoinsDeMille(int nombre, boolean pluriel) {
        int centaines = nombre / 100;
        int reste = nombre % 100;

        String resultat = "";
        if (centaines == 1) {
            resultat = "cent";
        } else if (centaines > 1) {
            resultat = UNITES[centaines] + " cent" + (reste == 0 && pluriel ? "s" : "");
        }
        if (reste > 0) {
            resultat += (resultat.length() > 0 ? " " : "") + convertMoinsDeCent(reste, pluriel);
        }
        return resultat;
    }

    /**
     * 1 to 99.
     */
    private static String convertMoinsDeCent(int nombre, boolean pluriel) {
        if (nombre < 20) {
            return UNITES[nombre];
        }
        int dizaine = nombre / 10;
        int unite = nombre % 10;

        // 70 to 79 and 90 to 99 are built on "soixante" and "quatre-vingt" plus 10 to 19.
        if (dizaine == 7 || dizaine == 9) {
            if (dizaine == 7 && unite == 1) {
                return "soixante et onze";
            }
            return DIZAINES[dizaine] + "-" + UNITES[10 + unite];
        }
        if (unite == 0) {
            return dizaine == 8 && pluriel ? "quatre-vingts" : DIZAINES[dizaine];
        }
        // "quatre-vingt-un" takes no "et".
        if (unite == 1 && dizaine != 8) {
            return DIZAINES[dizaine] + " et un";
        }
        return DIZAINES[dizaine] + "-" + UNITES[unite];
    }
}
