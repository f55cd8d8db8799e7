/*
 * Checks and decodes the two 36-character lines of a machine-readable zone from a French identity
 * card. Both public methods strip newlines and act only on exactly 72 characters. isValidMRZ
 * compares three check characters against buildKey. decodeMRZ slices fixed positions into a
 * JSONObject, cleaning the name fields through corrigeNom and corrigePrenom, and does not call
 * isValidMRZ.
 */
package com.telroren.logipol.android.util.scanPieceIdentite;

import org.json.JSONException;
import org.json.JSONObject;

public class DecodeMRZUtil {

    /**
     * Vérifie la validité d'une MRZ de carte d'identité via Zone I
     *
     * @param MRZ chaine de caractères correspondant à une MRZ
     * @return true si la MRZ est valide
     */
    public static boolean isValidMRZ(String MRZ) {
        boolean out = false;
        // MRZ must not be null; the newline between the two lines is removed so that only the 72
        // code characters are counted.
        MRZ = MRZ.replace("\n", "");
        if (MRZ.length() == 72) {
            String zoneI = MRZ.substring(0, 36);
            String zoneII = MRZ.substring(36, 72);
            // decodeMRZ reads positions 0-1 and 2-4 of the first line as document type and issuing
            // country.
            if (zoneI.startsWith("IDFRA") && zoneI.length() ==36 && zoneII.length() == 36) {
                String numberCh = zoneII.substring(12, 13);
                // buildKey skips the last character it is given, so here positions 0 to 11 of line
                // two are summed and compared with position 12.
                String numberCheck = String.valueOf(buildKey(zoneII.substring(0, 13)));
                String dNaissanceCh = zoneII.substring(33, 34);
                // The six birth-date characters at positions 27 to 32 are checked against position
                // 33.
                String dNaissanceCheck = String.valueOf(buildKey(zoneII.substring(27, 34)));
                String finalCh = zoneII.substring(35, 36);
                // This sums all 71 characters before position 35 of line two, and the 7, 3, 1
                // weights run on across the line break (index 36 gets 7).
                String finalCheck = String.valueOf(buildKey(zoneI + zoneII.substring(0, 36)));
                if (numberCh.equals(numberCheck) && dNaissanceCh.equals(dNaissanceCheck) && finalCh.equals(finalCheck))
                    out = true;
            }
        }
        // An invalid character makes buildKey return -1, and its text "-1" never equals a single
        // check character, so the result is false.
        return out;
    }


    /**
     * Traduit une MRZ de carte d'identité via Zone I
     *
     * @param MRZ chaine de caractères correspondant à une MRZ
     * @return objet JSONObject
     */
    public static JSONObject decodeMRZ(String MRZ) {
        // For any length other than 72 the returned object is empty.
        JSONObject out = new JSONObject();
        MRZ = MRZ.replace("\n", "");
        System.out.println(MRZ);
        System.out.println(MRZ.length());
        if (MRZ.length() == 72) {
            try {

                String zoneI = MRZ.substring(0, 36);
                String documentType = zoneI.substring(0, 2);
                String issuingCountry = zoneI.substring(2, 5);
                String surname = corrigeNom(zoneI.substring(5, 30));
                out.put("nom", surname);
                String idCard = zoneI.substring(30, 36);
                String zoneII = MRZ.substring(36, 72);
                String delivCarte = zoneII.substring(0, 4);
                out.put("emissionCarte", delivCarte);
                String departement = zoneII.substring(4, 7);
                String typeCarte = zoneII.substring(7, 12);
                out.put("idCarte", delivCarte + departement + typeCarte);
                String numberCh = zoneII.substring(12, 13);
                String numberCheck = String.valueOf(buildKey(zoneII.substring(0, 13)));
                String firstNames = corrigePrenom(zoneII.substring(13, 27));
                out.put("prenom", firstNames);
                String birthday =  zoneII.substring(27, 33);
                out.put("dateNaissance", birthday);
                String birthdayCh = zoneII.substring(33, 34);
                String birthdayCheck = String.valueOf(buildKey(zoneII.substring(27, 34)));
                String sex = zoneII.substring(34, 35);
                out.put("genre", sex);
                String finalCh = zoneII.substring(35, 36);
                String finalCheck = String.valueOf(buildKey(zoneI + zoneII.substring(0, 36)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    private static String corrigePrenom(String prenomMRZ){
        char [] carLimite = {'N','M'};
        String prenomMRZcorrige = null;
        String [] prenomTempo = prenomMRZ.split("<");
        String dernierCaractere = prenomTempo[0].substring((prenomTempo[0].length())-1);

        // String.valueOf(carLimite) is "NM", so a first name ending in K after N or M loses the K:
        // "SIMONK<<<" gives "SIMON". The text before the first '<' needs at least two characters
        // for these substring calls.
        if(dernierCaractere.equals("K") && String.valueOf(carLimite).contains(prenomTempo[0].substring(prenomTempo[0].length()-2,prenomTempo[0].length()-1))){
            prenomMRZcorrige = prenomTempo[0].substring(0,prenomTempo[0].length()-1);
        }
        else if(prenomMRZ.contains("<<")){
            prenomMRZcorrige = (prenomMRZ.split("<"))[0];

        }else{
            prenomMRZcorrige = prenomMRZ.replace("<"," ").trim();
        }
        return prenomMRZcorrige;
    }

    private static String corrigeNom( String nomMRZ ){
        char [] carLimite = {'N','M'};
        // The '<' fillers become spaces before trimming, so "DE<LA<ROSE<<<<" gives "DE LA ROSE";
        // the K rule of corrigePrenom then applies to the trimmed end.
        nomMRZ = nomMRZ.replace("<"," ").trim();
        String dernierCaractere = nomMRZ.substring(nomMRZ.length()-1);
        if(dernierCaractere.equals("K") && String.valueOf(carLimite).contains(nomMRZ.substring(nomMRZ.length()-2,nomMRZ.length()-1))){
            nomMRZ = nomMRZ.substring(0,nomMRZ.length()-1);
        }
        return nomMRZ;
    }

    /**
     * Permet de calculer une clé pour valider une MRZ
     *
     * @param corp chaine de caractères correspondant à une partie de la MRZ (Zone I ou zone II)
     * @return la clé
     */
    private static int buildKey(String corp) {
        int finalKey = -1;
        // Only digits, upper-case letters and '<' are accepted; null or anything else gives -1.
        if (corp != null && corp.matches("[\\d\\p{Upper}<]*")) {
            int[] poids = {7, 3, 1};
            int sum = 0;
            for (int index = 0; index < corp.length() - 1; index++) {
                char car = corp.charAt(index);
                if (car != '<')
                    sum += Character.getNumericValue(car) * poids[index % 3];
            }
            finalKey = sum % 10;
        }
        return finalKey;
    }


}
