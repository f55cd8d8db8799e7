package com.telroren.logipol.android.logipolve.objets;

public class Attestation {
    /**
     * These positions give the order of the ';'-separated entries in the source string.
     * Renumbering them reassigns every field.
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
     * Each entry is "label:value". Only the text between the first and second ':' is kept, e.g.
     * "sortie:12:30" gives "12". An entry without ':' gives "". Entries past the seventh are
     * ignored, and missing ones leave fields null.
     */
    public Attestation(String s){
        String[] sa = s.split(";");
        for(int i=0;i<sa.length;i++){
            String v = "";
            String[] sv = sa[i].split(":");
            if(sv.length > 1)
                v = sv[1];
            if(i == I_CREATION){
                creation = v;
            }
            else if(i == I_NOM){
                nom = v;
            }
            else if(i == I_PRENOM){
                prenom = v;
            }
            else if(i == I_DATE_NAISSANCE){
                dateNaissance = v;
            }
            else if(i == I_ADRESSE){
                adresse = v;
            }
            else if(i == I_SORTIE){
                sortie = v;
            }
            else if(i == I_MOTIFS){
                motifs = v;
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
