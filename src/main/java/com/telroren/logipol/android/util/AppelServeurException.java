package com.telroren.logipol.android.util;

/**
 * Erreur à la lecture de la réponse d'un appel serveur.
 */
public class AppelServeurException extends Exception {
}
