/*
 * Parses one semicolon-separated text into seven named fields. The position of each entry, not its
 * key, decides which field it fills.
 */
package com.telroren.logipol.android.logipolve.objets;

public class Attestation {
    /**
     * Positions 0 to 6 of the entries, in the order they appear in the text.
     */
    private final static int I_CREATION = 0;
    private final static int I_NOM = I_CREATION+1;
    private final static int I_PRENOM = I_NOM+1;
    private final static int I_DATE_NAISSANCE = I_PRENOM+1;
    private final static int I_ADRESSE = I_DATE_NAISSANCE+1;
    private final static int I_SORTIE = I_ADRESSE+1;
    private final static int I_MOTIFS = I_SORTIE+1;

    private String creation;
    private String nom;
    private String prenom;
    private String dateNaissance;
    private String adresse;
    private String sortie;
    private String motifs;

    /**
     * Each entry is split on ":" and only the second part is kept. For "a:1;b:2", creation is "1"
     * and nom is "2". For "t:12:30", only "12" is kept. An entry without ":" gives "", entries
     * after the seventh are ignored, and fields with no entry stay null.
     */
    public Attestation(String texte){
        String[] entrees = texte.split(";");
        for(int i=0;i<entrees.length;i++){
            String valeur = "";
            String[] parties = entrees[i].split(":");
            if(parties.length > 1)
                valeur = parties[1];
            if(i == I_CREATION){
                creation = valeur;
            }
            else if(i == I_NOM){
                nom = valeur;
            }
            else if(i == I_PRENOM){
                prenom = valeur;
            }
            else if(i == I_DATE_NAISSANCE){
                dateNaissance = valeur;
            }
            else if(i == I_ADRESSE){
                adresse = valeur;
            }
            else if(i == I_SORTIE){
                sortie = valeur;
            }
            else if(i == I_MOTIFS){
                motifs = valeur;
            }
        }
    }

    public String getCreation() {
        return creation;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getDateNaissance() {
        return dateNaissance;
    }

    public String getAdresse() {
        return adresse;
    }

    public String getSortie() {
        return sortie;
    }

    public String getMotifs() {
        return motifs;
    }
}
