/*
 * Defines the application's numeric error codes, 1000 through 1026, and turns a code into a French
 * user message with the code appended in parentheses. getErreur compares the code against each
 * constant in turn through an if/else chain. Several codes share one message, two codes keep the
 * generic default, and a code matching no constant yields the bare word "Erreur".
 */
package com.telroren.logipol.android.logipolve.util;

/**
 * Listing des codes d'erreurs possibles dans l'application
 */
public class ListeCodesErreurs
{
    /**
     * Declared first but checked last in getErreur; its value follows 1025 in the sequence.
     */
    public static int CODE_TEL_ANDROID_10 = 1026;
    public static int CODE_TEL_ROOTE = 1000;
    public static int CODE_NON_XCOVER4 = 1001;
    public static int CODE_NON_INIT_CNT = 1002;
    public static int CODE_ECHEC_INIT = 1003;
    public static int CODE_INTERDIT_CONNEXION = 1004;
    public static int CODE_ECHEC_CODE_CLIENT = 1005;
    public static int CODE_ECHEC_CO_INTERNET = 1006;
    public static int CODE_ECHEC_AUTH = 1007;
    public static int CODE_ECHEC_AUTH2 = 1008;
    public static int CODE_ERR_CLE_CHIFFREMENT = 1009;
    public static int CODE_ERR_CLE_CHIFFREMENT_CNT = 1010;
    public static int CODE_ERR_DL_CLE_CHIFFREMENT = 1011;
    public static int CODE_ERR_DL_SQL = 1012;
    public static int CODE_ERR_DL_FVV = 1013;
    public static int CODE_ERR_DL_XSD = 1014;
    public static int CODE_ERR_LISTE_MARQUES = 1015;
    public static int CODE_ERR_LISTE_PAYS = 1016;
    public static int CODE_ERR_LISTE_AGENTS = 1017;
    public static int CODE_ERR_LISTE_RUES = 1018;
    public static int CODE_ERR_LISTE_VILLES = 1019;
    public static int CODE_ERR_ARRETE = 1020;
    public static int CODE_ERR_SQL_CONNEXION = 1021;
    public static int CODE_ERR_SQL_AUTH = 1022;
    public static int CODE_ERR_SQL_AUTH2 = 1023;
    public static int CODE_ERR_SERVICE = 1024;
    public static int CODE_ERR_CLE_CNT_ABSENTE = 1025;

    /**
     * Returns a message for any int value; no input raises an exception.
     */
    public static String getErreur(int code) 
    {
    	// Kept for CODE_ECHEC_AUTH2 and CODE_ERR_SQL_AUTH2, whose branches assign nothing; unknown
    	// codes get "Erreur" from the final else instead.
    	String erreur = "Une erreur est survenue, veuillez réessayer";
    	if (code == CODE_TEL_ROOTE) 
    	{
    		erreur = "L'application est inutilisable sur un terminal rooté";
    	} 
    	else if (code == CODE_NON_XCOVER4) 
    	{
    		erreur = "L'application n'est utilisable que sur les terminaux Samsung XCover 4";
    	}
    	else if (code == CODE_NON_INIT_CNT) 
    	{
    		erreur = "Le terminal ne s'est pas connecté au concentrateur depuis plus de 5 jours.\nVeuillez connecter votre terminal à internet et réessayer";
    	} 
    	else if (code == CODE_ECHEC_INIT) 
    	{
    		erreur = "Veuillez connecter votre terminal à internet et réessayer";
    	}
    	else if (code == CODE_INTERDIT_CONNEXION) 
    	{
    		erreur = "Le terminal n'est pas autorisé à se connecter";
    	} 
    	else if (code == CODE_ECHEC_CODE_CLIENT) 
    	{
    		erreur = "Veuillez réessayer ou changer votre code client";
    	} 
    	else if (code == CODE_ECHEC_CO_INTERNET) 
    	{
    		erreur = "Impossible de contacter le serveur PVe, veuillez vérifier votre connexion réseau";
    	} 
    	else if (code == CODE_ECHEC_AUTH) 
    	{
    		// CODE_ERR_SQL_AUTH maps to this same text further down.
    		erreur = "Le terminal n'est pas initialisé au CNT ou le code client est incorrect";
    	} 
    	else if (code == CODE_ECHEC_AUTH2) 
    	{
    		// Message par défaut
    	} 
    	else if (code == CODE_ERR_CLE_CHIFFREMENT) 
    	{ 
    		erreur = "Impossible de récupérer la clé de chiffrement"; 
    	} 
    	else if (code == CODE_ERR_CLE_CHIFFREMENT_CNT)
    	{ 
    		erreur = "Impossible de récupérer la clé de chiffrement, veuillez connecter votre terminal au CNT sur Logipol"; 
    	}
    	else if (code == CODE_ERR_DL_CLE_CHIFFREMENT || code == CODE_ERR_DL_SQL || code == CODE_ERR_DL_FVV 
    			|| code == CODE_ERR_DL_XSD || code == CODE_ERR_LISTE_MARQUES || code == CODE_ERR_LISTE_PAYS 
    			|| code == CODE_ERR_LISTE_AGENTS || code == CODE_ERR_LISTE_RUES || code == CODE_ERR_LISTE_VILLES) 
    	{
    		// The nine download and list-loading codes, 1011 through 1019, share this message, and
    		// CODE_ERR_SERVICE uses the same text below.
    		erreur = "Une erreur est survenue lors du chargement, veuillez réessayer";
    	}  
    	else if (code == CODE_ERR_ARRETE) 
    	{
    		erreur = "Impossible de sélectionner cet arrêté";
    	}  
    	else if (code == CODE_ERR_SQL_CONNEXION) 
    	{
    		// Same text as CODE_ECHEC_INIT.
    		erreur = "Veuillez connecter votre terminal à internet et réessayer";
    	}
    	else if (code == CODE_ERR_SQL_AUTH) 
    	{
    		erreur = "Le terminal n'est pas initialisé au CNT ou le code client est incorrect";
    	} 
    	else if (code == CODE_ERR_SQL_AUTH2) 
    	{
    		// Message par défaut
    	} 
    	else if (code == CODE_ERR_SERVICE) 
    	{
    		erreur = "Une erreur est survenue lors du chargement, veuillez réessayer";
    	} 
    	else if (code == CODE_ERR_CLE_CNT_ABSENTE) 
    	{
    		erreur = "La clé de chiffrement est absente, veuillez connecter votre terminal à internet et redémarrer";
    	} 
    	else if (code == CODE_TEL_ANDROID_10) {
    		erreur = "L'application est inutilisable sur Android 10";
    	}
    	else
    	{
    		// Reached only by a code equal to none of the constants: getErreur(42) returns "Erreur
    		// (42)".
    		erreur = "Erreur";
    	}
    	// Every branch ends here, so the code is always appended: getErreur(1013) returns "Une
    	// erreur est survenue lors du chargement, veuillez réessayer (1013)".
    	erreur = erreur + " (" + code + ")";
    	return erreur;
    }
}
