/*
 * Static helpers for the app's screens, grouped by what they do. Input checks and formatting:
 * number plates, numbers, e-mail, phone, GPS coordinates, road markers, MIF number strings, and
 * French identity-card MRZ text, which is checked with 7-3-1 check digits and split into JSON
 * fields. Android device queries: lock-screen security, SIM serial, NFC, battery, installed
 * packages. Dialogs that either restart or close the calling activity, or write a new client code
 * or IMEI into the static fields of Constants; these call Constants.savePreferences before
 * restarting through LoginActivity. File tasks: splitting a file into JSON parts, a favourites
 * list kept as one id per line in favorisNatinf.txt under Constants.DIR_PVE, and recursive
 * copying.
 */
package com.telroren.logipol.android.logipolve.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.logipolve.BlockData;
import com.telroren.logipol.android.logipolve.Constants;
import com.telroren.logipol.android.logipolve.LoginActivity;
import com.telroren.logipol.android.logipolve.R;
import com.telroren.logipol.android.logipolve.TransfertActivity;
import com.telroren.logipol.android.logipolve.objets.Controle;
import com.telroren.logipol.android.logipolve.objets.Item;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.topsnackbar.TSnackbar;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PveToolkit {

    /**
     * Log tag used by isAndroid10 and demandeIMEI; checkBatterie logs under its own tag.
     */
    private static final String TAG = "LOGIPOL_PVE_TOOLKIT";

    /**
     * The buffer is sized from File.length() cast to int, and one read call fills it. On
     * IOException the stack trace is printed and the same buffer is still returned, with zeros
     * wherever nothing was read.
     */
    public static byte[] getByteArrayFromFile(File file) {
        byte[] buffer = new byte[(int) file.length()];
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            in.read(buffer, 0, buffer.length);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Both sides are normalised first, and null becomes "", so two nulls compare equal.
     * "AB-123-CD" equals "AB123CD", but the comparison stays case-sensitive.
     */
    public static boolean compareImmatriculation(String s1, String s2) {
        return normaliseImmatriculation(s1).equals(normaliseImmatriculation(s2));
    }

    private static String normaliseImmatriculation(String immat) {
        // Removes every hyphen, then trims outer whitespace only. Inner spaces are kept, so "AB
        // 123" and "AB123" still differ.
        return immat != null ? (immat.replaceAll("-", "")).trim(): "";
    }

    /**
     * Puts LoginActivity on top of the current one without finishing the caller, which stays in
     * the back stack.
     */
    public static void redemarreAppli(Activity agentActivity) {
        Intent intent = new Intent(agentActivity, LoginActivity.class);
        agentActivity.startActivity(intent);
    }

    /**
     * Relaunches the package's own launcher activity with CLEAR_TOP and NEW_TASK, then finishes
     * the caller. A null activity does nothing.
     */
    public static void redemarreEntierementAppli(Activity agentActivity) {
        if (agentActivity != null) {
            Context ctx = agentActivity.getBaseContext();
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(agentActivity.getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            agentActivity.startActivity(intent);
            agentActivity.finish(); /* call this to finish the current activity */
        }
    }

    /**
     * Check If a String is a Number
     *
     * @param s : la chaine de caractère
     * @return boolean : true if Numeric, false otherwise
     */
    public static boolean isStringNumeric(String s) {
        // Double.parseDouble also accepts surrounding whitespace, exponents ("1e3"), a type suffix
        // ("12d"), "NaN" and "Infinity", so these count as numeric. A null argument throws
        // NullPointerException, which is not caught here.
        boolean numeric;
        try {
            Double.parseDouble(s);
            numeric = true;
        } catch (NumberFormatException nfe) {
            numeric = false;
        }
        return numeric;
    }

    public static boolean isStringContainsNumber(String s) {
        // With find(), the pattern is true as soon as the string holds a single digit anywhere,
        // e.g. "AB1" gives true and "ABC" gives false. The pattern is compiled again on each call.
        Pattern pattern = Pattern.compile(".*\\d+.*");
        Matcher matcher = pattern.matcher(s);
        return matcher.find();
    }

    /**
     * Convertir un float en String adapté pour un fichier MIF
     */
    public static String floatToStrMif(float toConvert) {

        // Locale.US forces a dot as the decimal separator, and %.2f rounds to two decimals, so the
        // split below always yields an integer part and a two-digit fraction.
        String valeur = String.format(Locale.US, "%.2f", toConvert);

        String[] lst = valeur.split("\\.");

        // Short integer parts are left-padded to four digits, e.g. 5.5f becomes "5.50" and then
        // "0005.50".
        if (lst[0].length() < 4) {
            while (lst[0].length() < 4) {
                lst[0] = "0" + lst[0];
            }
        } else if (lst[0].length() > 4) {
            // An integer part longer than four digits is shifted right one digit at a time: each
            // last integer digit goes to the front of the fraction, and the fraction's last digit
            // is dropped. For 12345.67: "1234" and "56" give "1234.56".
            while (lst[0].length() > 4) {
                String n = "" + lst[0].charAt(lst[0].length() - 1);
                lst[1] = n + lst[1].substring(0, lst[1].length() - 1);
                lst[0] = lst[0].substring(0, lst[0].length() - 1);
            }
        }

        return lst[0] + "." + lst[1];
    }

    /**
     * Cette méthode permet de vérifier si un string est vide ou est égale à
     * null
     *
     * @param string
     * @return
     */
    public static String checkEmpty(String string) {
        // Only null and the exact empty string are replaced; a string made only of spaces is
        // returned unchanged.
        if (string == null || string.equals("")) {
            string = "Non renseigné";
        }
        return string;
    }

    /**
     * Controler qu'une chaine contient un email vallide
     *
     * @param email
     * @return
     */
    public static boolean checkMail(String email) {

        Pattern p = Pattern
                .compile("([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+");
        Matcher m = p.matcher(email);
        return m.find();
    }

    /**
     * Controler qu'une chaine contient un telephone vallide : nombre composé
     * de 10 à 15 chiffres, précédé éventuellement d'un "+"
     *
     * @param telephone
     * @return
     */
    public static boolean checkTel(String telephone) {
        Pattern p;
        Matcher m;
        // find() also accepts longer strings that contain 10 to 15 digits in a row, e.g. a
        // 20-digit string matches on its first 15 digits.
        p = Pattern.compile("\\+?[0-9]{10,15}");
        m = p.matcher(telephone);
        return m.find();
    }

    public static boolean checkLatitude(String latitude) {
        // The match is anchored, with an optional sign. 0 to 89 may take 1 to 6 decimals, while 90
        // accepts only zero decimals: "90.0" gives true, "90.5" and "45." give false, "-45.123456"
        // gives true.
        return Pattern.compile("^(\\+|-)?(?:90(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-8][0-9])(?:(?:\\.[0-9]{1,6})?))$").matcher(latitude).find();
    }

    public static boolean checkLongitude(String longitude) {
        // Same shape as checkLatitude for 0 to 179 with up to 6 decimals; 180 allows only zero
        // decimals. A leading zero such as "05" fails, because two-digit values must start with 1
        // to 9.
        return Pattern.compile("^(\\+|-)?(?:180(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-9][0-9]|1[0-7][0-9])(?:(?:\\.[0-9]{1,6})?))$").matcher(longitude).find();
    }

    public static boolean checkPkPr(String pkPr) {
        Pattern p;
        Matcher m;
        // Two whole-string formats are accepted in turn: 1 to 3 digits, a dot and 1 to 3 digits
        // ("12.345"), or 1 to 3 digits, a plus and 3 to 4 digits ("12+3456"). "12+34" is rejected.
        p = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}");
        m = p.matcher(pkPr);
        if (m.matches()) {
            return true;
        } else {
            p = Pattern.compile("[0-9]{1,3}\\+[0-9]{3,4}");
            m = p.matcher(pkPr);
            if (m.matches()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Controler qu'un terminal est securisé (Mot de passe, code pin...)
     *
     * @return
     */
    public static boolean isTelSecurise(Context context) {
        // KeyguardManager.isKeyguardSecure is true when the device is locked by PIN, pattern or
        // password, or when a locked SIM is present.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }


    /**
     * Permet de retourner le numero Serie de la carte SIM ou null si la
     * permission READ_PHONE_STATE n'a pas été accordé
     *
     * @return String
     */
    public static String getSimID(Context context) {
        // Returns null in two cases: when no TelephonyManager is available, or when reading the
        // serial throws SecurityException. Callers must handle null.
        String ids = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                ids = tm.getSimSerialNumber();
            } catch (SecurityException ignored) {
                //Permission "READ_PHONE_STATE" non accordé
            }
        }
        return ids;
    }

    /**
     * Permet de Vérifier si une application est installée ou pas
     *
     * @param uri : nom du package exemple: "com.whatsapp"
     * @return true si l'application est installé, false sinon
     */
    public static boolean isAppInstalled(String uri, PackageManager packageManager) {
        // getPackageInfo with flags 0 is used only as an existence probe; NameNotFoundException
        // maps to false.
        boolean app_installed;
        try {
            packageManager.getPackageInfo(uri, 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static void hideKeyboard(Activity activity) {
        // When no view has focus, a new, unattached View stands in. Its window token is null, and
        // the call is still made.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * applyDimension returns a float that the cast truncates: 25 dp at density 2.0 gives 50 px,
     * and 25 dp at density 1.5 gives 37.5, which becomes 37.
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static boolean isValidMRZ(String scannedMRZ) {
        // Newlines are removed first, so two 36-character lines scanned separately join into one
        // 72-character string. Only that exact length reaches signatureParser, whose substrings
        // rely on it. A null argument throws.
        scannedMRZ = scannedMRZ.replace("\n", "");
        return scannedMRZ.length() == 72
                && signatureParser(scannedMRZ);
    }

    /**
     * Line one must start with "IDFRA". Three check digits of line two are compared as
     * one-character strings with buildKey results. A buildKey result of -1 becomes "-1", which can
     * never equal one character, so it makes the MRZ invalid.
     */
    private static boolean signatureParser(String scannedMRZ) {
        boolean isValid = false;
        String MRZ1 = scannedMRZ.substring(0, 36);
        String MRZ2 = scannedMRZ.substring(36, 72);

        if (MRZ1.startsWith("IDFRA") && MRZ1.length() == 36 && MRZ2.length() == 36) {
            // buildKey skips the last character of its input. Each input here therefore ends on
            // the check digit itself: chars 0 to 12 for the digit at 12, and chars 27 to 33 for
            // the digit at 33.
            String signature1 = MRZ2.substring(12, 13);
            String sig1 = String.valueOf(buildKey(MRZ2.substring(0, 13)));
            String signature2 = MRZ2.substring(33, 34);
            String sig2 = String.valueOf(buildKey(MRZ2.substring(27, 34)));
            String signature3 = MRZ2.substring(35, 36);
            // MRZ2.substring(0, 36) is the whole of line two. The key covers all 72 characters
            // except the last one, which is the digit at 35 being checked.
            String sig3 = String.valueOf(buildKey(MRZ1 + MRZ2.substring(0, 36)));
            isValid = (signature1.equals(sig1)
                    && signature2.equals(sig2)
                    && signature3.equals(sig3));
        }
        return isValid;
    }

    /**
     * Returns an empty JSONObject when the text is not 72 characters after removing newlines.
     * Otherwise it holds nom, emissionCarte, idCarte, prenom, dateNaissance and genre, read from
     * fixed positions. The "IDFRA" prefix is not checked here; isValidMRZ does that.
     */
    public static JSONObject decodeMRZ(String scannedMRZ) {
        JSONObject retour = new JSONObject();

        scannedMRZ = scannedMRZ.replace("\n", "");

        System.out.println(scannedMRZ);
        System.out.println(scannedMRZ.length());


        if (scannedMRZ.length() == 72) {
            String MRZ1 = scannedMRZ.substring(0, 36);
            String typeDocument = MRZ1.substring(0, 2);
            String codePays = MRZ1.substring(2, 5);

            // The name field is characters 5 to 29 of line one, with '<' padding cleaned by
            // corrigeNom.
            String nomString = MRZ1.substring(5, 30);
            nomString = corrigeNom(nomString);
            String nomFin = MRZ1.substring(30, 36);
            String MRZ2 = scannedMRZ.substring(36, 72);

            try {
                retour.put("nom", nomString);


                // emissionCarte is the first 4 characters of line two. The three pieces joined
                // into idCarte are characters 0 to 11, so idCarte is the first 12 characters.
                String idCarte = MRZ2.substring(0, 4);

                retour.put("emissionCarte", idCarte);
                idCarte = idCarte + MRZ2.substring(4, 7) + MRZ2.substring(7, 12);
                retour.put("idCarte", idCarte);

                String signature1 = MRZ2.substring(12, 13);
                String sig1 = String.valueOf(buildKey(MRZ2.substring(0, 13)));


                // The first-name field is characters 13 to 26 of line two, cleaned by
                // corrigePrenom.
                String prenomsString = MRZ2.substring(13, 27);
                prenomsString = corrigePrenom(prenomsString);

                retour.put("prenom", prenomsString);
                // The birth date is stored as the raw six characters at 27 to 32, without parsing.
                String dateNaissString = MRZ2.substring(27, 33);

                retour.put("dateNaissance", dateNaissString);
                String signature2 = MRZ2.substring(33, 34);
                String sig2 = String.valueOf(buildKey(MRZ2.substring(27, 34)));


                // The sex is the single character at position 34.
                String sexe = MRZ2.substring(34, 35);

                retour.put("genre", sexe);
                String signature3 = MRZ2.substring(35, 36);
                String sig3 = String.valueOf(buildKey(MRZ1 + MRZ2.substring(0, 36)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return retour;
    }

    /**
     * The field is split on '<'. If the first piece ends in 'K' preceded by 'N' or 'M', only that
     * piece, minus the K, is returned. Otherwise a "<<" keeps just the first name
     * ("MARIE<<<<<<<<<" gives "MARIE"), and with no double filler each '<' becomes a space
     * ("JEAN<PIERRE<LU" gives "JEAN PIERRE LU").
     */
    private static String corrigePrenom(String prenomsString) {
        char[] remplissages = {'N', 'M'};
        String[] tableauPrenoms = prenomsString.split("<");
        if (tableauPrenoms[0].substring(tableauPrenoms[0].length() - 1).equals("K")
                        && String.valueOf(remplissages).contains(tableauPrenoms[0].substring(tableauPrenoms[0].length() - 2, tableauPrenoms[0].length() - 1))) {
                    prenomsString = tableauPrenoms[0].substring(0, tableauPrenoms[0].length() - 1);
                } else {
                    if (prenomsString.contains("<<")) {
                        prenomsString = prenomsString.split("<")[0];
                    } else {
                        prenomsString = prenomsString.replace("<", " ").trim();
                    }
                }

        return prenomsString;
    }

    /**
     * Every '<' becomes a space and the ends are trimmed, so "LE<GALL<<<<" gives "LE GALL". A
     * final 'K' right after 'N' or 'M' is then dropped. The two-character lookback needs a result
     * of at least two characters when it ends in K.
     */
    private static String corrigeNom(String nomString) {
        char[] remplissages = {'N', 'M'};
        nomString = nomString.replace("<", " ").trim();
        if (nomString.substring(nomString.length() - 1).equals("K")
                && String.valueOf(remplissages).contains(nomString.substring(nomString.length() - 2, nomString.length() - 1))) {
            nomString = nomString.substring(0, nomString.length() - 1);
        }
        return nomString;
    }


    /**
     * Only digits, A to Z and '<' are accepted; anything else, or null, returns -1. Weights 7, 3
     * and 1 cycle by position, '<' counts 0, and letters count 10 to 35 via getNumericValue. The
     * last character is excluded. Example: "123" uses "12", so 1*7 + 2*3 = 13, which gives 3.
     */
    private static int buildKey(String string) {
        String s = string;
        if (s != null && s.matches("[\\d\\p{Upper}<]*")) {
            int[] multiplicateurValues = {7, 3, 1};
            int key = 0;

            for (int i = 0; i < s.length() - 1; i++) {
                char c = s.charAt(i);
                if (c != '<') {
                    key += Character.getNumericValue(c) * multiplicateurValues[i % multiplicateurValues.length];
                }
            }
            return key % 10;
        } else {
            return -1;
        }
    }


    /**
     * Affiche un Dialog d'erreur et offre 2 possibilités: <br/> - Cliquer sur
     * le bouton Positive afin de Redemarrer l'application
     * Cliquer sur le bouton Négative Afin de fermer l'application
     *
     * @param titre
     * @param message
     */
    public static void erreurChargement(String titre, String message, final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(titre).setMessage(message).setCancelable(false)
                .setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.recreate();
                    }
                }).setNegativeButton("Fermer l'application", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                activity.finishAffinity();
            }
        }).setIconAttribute(android.R.attr.alertDialogIcon);

        if (activity!=null && !activity.isFinishing()) {
            alertDialogBuilder.create().show();
        }
    }


    /**
     * Affiche un Dialog d'erreur et offre la possibilité de fermer le dialog <br/> - Cliquer sur
     * le bouton Positive afin de fermer le dialog
     *
     * @param titre
     * @param message
     */
    public static void erreurChargementSansRedemarrer(String titre, String message, final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(titre).setMessage(message).setCancelable(true)
                .setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setIconAttribute(android.R.attr.alertDialogIcon);

        if (activity!=null && !activity.isFinishing()) {
            alertDialogBuilder.create().show();
        }
    }


    /**
     * Same retry and close choices as erreurChargement, plus a neutral button that opens a second
     * dialog to enter a new client code. This dialog is shown without the isFinishing check.
     */
    public static void erreurCodeClient(String titre, String message, final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(titre).setMessage(message).setCancelable(false)
                .setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.recreate();
                    }
                }).setNeutralButton("Modifier votre code client", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                AlertDialog.Builder builderCodeClient = new AlertDialog.Builder(activity);
                builderCodeClient.setTitle("Veuillez renseigner votre code client");


                final EditText input = new EditText(activity);
                input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // LengthFilter stops typing at 6 characters, so the later "fewer than 6 after
                // trim" check catches short or space-padded entries.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                builderCodeClient.setView(input);

                builderCodeClient.setCancelable(false);
                // An empty listener is still needed so the positive button exists. Its real
                // View.OnClickListener is set after show(), which replaces the default handler, so
                // an invalid entry no longer closes the dialog automatically.
                builderCodeClient.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builderCodeClient.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialogueModifCodeClient = builderCodeClient.create();
                dialogueModifCodeClient.show();

                // The keyboard's action key runs the same validation as the Valider button.
                // Returning false leaves the default editor action handling in place.
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        dialogueModifCodeClient.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                        return false;
                    }
                });

                // Checks run in order: 6 characters, different from Constants.CODE_CLIENT, no
                // files in DIR_MIFS, network available. Only the first two keep the dialog open.
                // For pending MIFs or no network, a red top snackbar is shown and the dialog still
                // closes.
                dialogueModifCodeClient.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean fermerDialogue = true;
                        File dirMif = new File(Constants.DIR_MIFS);
                        if (input.getText().toString().trim().equals("") || input.getText().toString().trim().length() < 6) {
                            input.setError("Le code client est composé de 6 caractères");
                            fermerDialogue = false;
                        } else if (input.getText().toString().trim().equals(Constants.CODE_CLIENT)) {
                            input.setError("Le code client est le même que celui enregistré précédemment");
                            fermerDialogue = false;
                        } else if (dirMif.listFiles().length > 0) {
                            afficheTopSnackbar(activity, "Veuillez d'abord transférer les MIFs de ce terminal", Snackbar.LENGTH_LONG, R.color.rouge);
                        } else if (!Constants.NETWORK_DISPONIBLE) {
                            afficheTopSnackbar(activity, "Réseau indisponible", Snackbar.LENGTH_LONG, R.color.rouge);
                        } else {

                            // Only these four cached .dat lists in DIR_COMMUN, plus
                            // notificationPM.json in DIR_PVE, are deleted; other files stay.
                            for (File file : new File(Constants.DIR_COMMUN).listFiles()) {
                                if (file.getName().equals("listeAgents.dat")) {
                                    file.delete();
                                } else if (file.getName().equals("listeVilles.dat")) {
                                    file.delete();
                                } else if (file.getName().equals("listeArretes.dat")) {
                                    file.delete();
                                } else if (file.getName().equals("listeControles.dat")) {
                                    file.delete();
                                }
                            }

                            File fichierNPM = new File(Constants.DIR_PVE + "/notificationPM.json");
                            if (fichierNPM.exists())
                                fichierNPM.delete();

                            // The new code, DEJA_UTILISE = true and an emptied ID_PAGE_CNT are set
                            // together and saved before the restart, so LoginActivity starts with
                            // them.
                            Constants.CODE_CLIENT = input.getText().toString().trim();
                            Constants.DEJA_UTILISE = true;
                            Constants.ID_PAGE_CNT = "";
                            Constants.savePreferences();
                            PveToolkit.redemarreAppli(activity);
                        }
                        if (fermerDialogue) {
                            dialogueModifCodeClient.dismiss();
                        }
                    }
                });
            }
        }).setNegativeButton("Fermer l'application", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                activity.finishAffinity();
            }
        }).setIconAttribute(android.R.attr.alertDialogIcon).show();
    }


    /**
     * False when the device has no NFC adapter or NFC is switched off.
     */
    public static boolean isNFCActif(Activity activity) {
        NfcManager nfcManager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

        return !(nfcAdapter == null || !nfcAdapter.isEnabled());
    }

    /**
     * Une mesure saisie, réaffichée sans perte : 92.7 donne "92.7", 98.0 donne "98".
     */
    public static String valeurMesure(float valeur) {
        // String.valueOf(float) gives the shortest decimal text, so the BigDecimal does not carry
        // float binary noise. toPlainString avoids exponent form: 1.0E10f gives "10000000000".
        return new BigDecimal(String.valueOf(valeur)).stripTrailingZeros().toPlainString();
    }

    /**
     * Un appareil saisi à la main (sans id) réaffiché sur "_NEW_", la dernière entrée de la liste
     * des appareils, avec ses champs.
     */
    public static void afficheAppareilSaisi(Controle appareil, Spinner appareils, EditText marque, EditText type,
                                            EditText numeroSerie, EditText dateControle) {
        // Devices with an id are left untouched. For a manual one, the last spinner entry is
        // selected and the fields are filled. The date field is written only when a date exists;
        // otherwise it keeps its previous text.
        if (appareil.getId() == null) {
            appareils.setSelection(appareils.getCount() - 1);
            marque.setText(appareil.getMarque());
            type.setText(appareil.getType());
            numeroSerie.setText(appareil.getRef());
            if (appareil.getDateDernierControle() != null) {
                dateControle.setText(Constants.DATE_FORMAT.format(appareil.getDateDernierControle()));
            }
        }
    }

    /**
     * The integer part comes from a cast that truncates toward zero. A fraction that rounds to 0
     * adds nothing, so 7.001 reads the same as 7.
     */
    public static String nombreEnLettres(double d) {
        String s;
        long part1 = (long) d;
        // The fraction is taken as two decimals rounded half-up. BigDecimal of the raw double
        // holds e.g. 28.999999999999996 for 0.29*100, and rounding brings it to 29. For 12.05,
        // part1 is 12 and part2 is 5, read "douze virgule zéro cinq".
        long part2 = (new BigDecimal(((d - part1) * 100))).setScale(0, BigDecimal.ROUND_HALF_UP).longValueExact();
        // Both parts go through FrenchNumberToWords.convert and are trimmed before joining.
        s = FrenchNumberToWords.convert(part1).trim();
        if (part2 > 0) {
            s += " virgule " + (part2 < 10 ? "zéro " : "") + FrenchNumberToWords.convert(part2).trim();
        }
        return s;
    }

    /**
     * Calls the hidden SystemProperties.get(key, default) by reflection; static, so the receiver
     * argument is ignored. The result is "unknown" when the property is absent, and null when any
     * reflection step throws.
     */
    public static String getManufacturerSerialNumber() {
        // ril.serialnumber
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            @SuppressLint("PrivateApi") Method get = c.getMethod("get", String.class, String.class);

            serial = (String) get.invoke(c, "ril.serialnumber", "unknown");

        } catch (Exception ignored) {
        }
        return serial;
    }

    /**
     * Joins with a bare comma: {"a","b"} gives "a,b". A null element is appended as "null", and an
     * empty array gives "".
     */
    public static String arrayToString(String[] tableau) {
        String resultat = "";
        if (tableau.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (String s : tableau) {
                builder.append(s).append(",");
            }
            resultat = builder.deleteCharAt(builder.length() - 1).toString();

        }
        return resultat;
    }

    /**
     * NFD splits accented letters into a base letter plus a combining mark. Every character above
     * 0x7F is then dropped, so "é" gives "e", but characters with no ASCII base, such as "œ" or
     * "€", disappear entirely.
     */
    public static String enleveAccents(String valeur) {

        StringBuilder sb = new StringBuilder(valeur.length());
        final String inputString = Normalizer.normalize(valeur, Normalizer.Form.NFD);

        for (char c : inputString.toCharArray()) {
            if (c <= '\u007F') {
                sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Permet d'obtenir la date de la derniere update de l'application
     */
    public static Date getDateDerniereUpdate(Context context) {

        // The update time comes from the package's own PackageInfo as milliseconds since the
        // epoch. The result is null if the package lookup throws.
        long updateTime = 0;
        Date retour = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            updateTime = packageInfo.lastUpdateTime;
            retour = new Date(updateTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return retour;
    }


    /**
     * Null-safe size for any raw List: null gives 0.
     */
    public static int getTailleListe(List liste) {
        int retour = 0;
        if (liste != null) {
            retour = liste.size();
        }
        return retour;
    }

    /**
     * Adds up the sizes of every list in the table; a null table gives 0. Hashtable rejects null
     * values, so get() on an existing key never returns null here.
     */
    public static int getTailleListe(Hashtable<String, List<Item>> listeItems) {
        int retour = 0;
        if (listeItems != null) {
            for (String key : listeItems.keySet()) {
                retour += listeItems.get(key).size();
            }
        }

        return retour;
    }

    /**
     * The snackbar is anchored on the window's root view, and its layout params are cast to
     * MarginLayoutParams to push it 25 dp below the top. idCouleur is a color resource id, read
     * through ContextCompat, and the text is centred in white.
     */
    public static void afficheTopSnackbar(Activity activity, String texte, int lengthSnackbar, int idCouleur) {
        TSnackbar snackbar = TSnackbar.make(activity.getWindow().getDecorView().getRootView(), texte, lengthSnackbar);
        View snackbarView = snackbar.getView();

        // Espace avec le haut de la page
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) snackbarView.getLayoutParams();

        params.setMargins(0, PveToolkit.dpToPx(activity, 25), 0, 0);
        snackbarView.setLayoutParams(params);

        snackbarView.setBackgroundColor(ContextCompat.getColor(activity, idCouleur));
        TextView textSnackBar = snackbarView.findViewById(R.id.snackbar_text);
        textSnackBar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textSnackBar.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Only positive values are formatted: (3, " km", "-") gives "3 km", while 0 or -2 gives "-".
     */
    public static String checkIntToStr(int entier, String uniteAjout, String valeurDefaut) {
        String retour = valeurDefaut;
        if (entier > 0) {
            retour = entier + uniteAjout;
        }
        return retour;
    }

    /**
     * Written as !(x <= 0) rather than x > 0, so NaN, for which every comparison is false, is
     * formatted as "NaN" instead of the default.
     */
    public static String checkFloatToStr(float flottant, String valeurDefaut) {
        String retour = valeurDefaut;
        if (!(flottant <= 0)) {
            retour = String.valueOf(flottant);
        }
        return retour;
    }

    /**
     * Drops the last three characters: "75001" gives "75". When that leaves "97", one more digit
     * is kept: "97411" gives "974". Strings shorter than three characters throw.
     */
    public static String extraitDepartement(String codePostal) {
        String retour = codePostal.substring(0, codePostal.length() - 3);
        if (retour.equals("97")) {
            retour = codePostal.substring(0, codePostal.length() - 2);
        }
        return retour;
    }

    /**
     * Runs only when BlockData.agentVerbalisateur is set. It deletes at most one file, the first
     * whose name holds that agent's matricule.
     */
    public static void supprimeFichierSaisie() {
        if(BlockData.agentVerbalisateur != null) {
            File[] listeFichiers = new File(Constants.DIR_PVE).listFiles();
            // The name must be "blockdata_", then digits only, then any character plus "ser",
            // since the dot is not escaped.
            Pattern pattern = Pattern.compile("blockdata_(\\d?)+\\d+.ser");
            Matcher matcher;
            for (File fichier : listeFichiers) {
                String nomFichier = fichier.getName();
                matcher = pattern.matcher(nomFichier);
                if (matcher.matches()) {
                    // Si le fichier appartient au même l'agent, on le supprime

                    /*
                     * - On efface de la chaine de caractère blockdata_, il reste donc la clé de l'agent avec le format .ser
                     * - On efface les 4 derniers caractères (pour retirer le .ser)
                     */
                    String idAgent = nomFichier.substring(10);
                    idAgent = idAgent.substring(0, idAgent.length() - 4);

                    if (BlockData.agentVerbalisateur.getMatricule().equals(idAgent)) {
                        fichier.delete();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Needs exactly 11 characters: either numeric as judged by isStringNumeric, or "02A"/"02B"
     * followed by 8 numeric characters. "02A12345678" is valid; "02C12345678" is not.
     */
    public static boolean isCodeServiceValide(String codeService) {
        boolean codeValide = false;
        if (codeService != null && codeService.length() == 11) {
            if (!isStringNumeric(codeService)) {
                if (codeService.startsWith("02A") || codeService.startsWith("02B")) {
                    if (isStringNumeric(codeService.substring(3))) {
                        codeValide = true;
                    }
                }
            } else {
                codeValide = true;
            }
        }
        return codeValide;
    }

    /**
     * Linear, exact, case-sensitive scan of ListesPve.listeTerminauxAgrees. A null serial gives
     * false, because equals(null) is false.
     */
    public static boolean isTerminalAgree(String serie) {
        boolean agree = false;
        for (String s : ListesPve.listeTerminauxAgrees) {
            if (s.equals(serie)) {
                agree = true;
                break;
            }
        }
        return agree;
    }

    /**
     * Exact string comparison with the release name, so "10" matches but "10.0" or any other
     * release does not.
     */
    public static boolean isAndroid10() {
        Log.d(TAG, "isAndroid10: " + android.os.Build.VERSION.RELEASE);
        return android.os.Build.VERSION.RELEASE.equals("10");
    }

    /**
     * Warns when any MIF for the current ID_PAGE_CNT was last modified before a cut-off. The
     * cut-off is DateUtil.effaceHeure(now), moved by DateUtil.ajouteJours(..., -5). Transférer
     * starts TransfertActivity for a result with the caller's requestCode.
     */
    public static void checkRepertoireMIF(final Activity activity, final int requestCode) {
        File dir = new File(Constants.DIR_MIFS);
        boolean pvsEnAttente = false;
        if (dir.isDirectory()) {
            File[] listeFichiers = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Names must look like PDA_<ID_PAGE_CNT>_<1-10 uppercase letters or digits>_<8
                    // digits>.<6 digits>_<1-5 digits>_<2 digits>.P7M. ID_PAGE_CNT is inserted into
                    // the regex as is.
                    return name.matches("PDA_" + Constants.ID_PAGE_CNT
                            + "_[A-Z0-9]{1,10}_[0-9]{8}.[0-9]{6}_[0-9]{1,5}_[0-9]{2}\\.P7M$");
                }
            });

            Date dateInstantALaMinuit = DateUtil.effaceHeure(new Date());
            for (File fichier : listeFichiers) {
                Date dateFichier = new Date(fichier.lastModified());
                if(dateFichier.before(DateUtil.ajouteJours(dateInstantALaMinuit, -5))){
                    pvsEnAttente = true;
                }
            }
        }

        if(pvsEnAttente) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Attention");
            builder.setMessage("Des MIFs saisis depuis plus de 5 jours sont en attente de transfert.")
                    .setCancelable(true)
                    .setPositiveButton("Transférer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(activity, TransfertActivity.class);
                            activity.startActivityForResult(intent, requestCode);
                        }
                    })
                    .setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // The positive button exists only after show(), so its width can be changed only now;
            // here it is stretched to the full dialog width.
            final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
            positiveButtonLL.width =  ViewGroup.LayoutParams.MATCH_PARENT;
            positiveButton.setLayoutParams(positiveButtonLL);
        }
    }

    public static void checkBatterie(Activity activity) {
        // registerReceiver with a null receiver registers nothing. It returns the last sticky
        // ACTION_BATTERY_CHANGED intent, or null, in which case isCharging stays false.
        Intent batteryStatus = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean isCharging = false;
        if(batteryStatus != null) {
            // Charging means plugged in by USB, AC or wireless; -1 (extra absent) counts as not
            // charging.
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            isCharging = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
                    || chargePlug == BatteryManager.BATTERY_PLUGGED_AC
                    || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }

        BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        Log.d("-----------------------", "checkBatterie: en charge : " + isCharging + " / niveau : " + batLevel + "%");

        // The warning appears only when both conditions hold: not charging and below 25%. At 20%
        // on a charger, nothing is shown.
        if(!isCharging && batLevel < 25) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Attention");
            builder.setMessage("Le pourcentage de batterie de ce terminal est inférieur à 25%.")
                    .setCancelable(true)
                    .setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
            positiveButtonLL.width =  ViewGroup.LayoutParams.MATCH_PARENT;
            positiveButton.setLayoutParams(positiveButtonLL);
        }
    }

    /**
     * Asks for the IMEI in a non-cancelable dialog with a paste button and a numeric field.
     * Annuler finishes the activity; a valid entry is saved and the app restarts through
     * LoginActivity.
     */
    public static void demandeIMEI(final Activity activity) {
        AlertDialog.Builder builderImei = new AlertDialog.Builder(activity);
        builderImei.setTitle("Veuillez renseigner votre IMEI");
        builderImei.setMessage("Afin de récupérer votre IMEI, veuillez suivre les étapes suivantes : \n" +
                "- Cliquez sur le bouton \"Paramètres\"\n" +
                "- Appuyez longuement sur le code IMEI jusqu'à voir apparaitre le message \"copié\"\n" +
                "- Cliquez sur la touche physique \"Retour\" afin de revenir sur l'application LogipolVe\n" +
                "- Appuyez sur l'image \"Presse-papier\" situé à gauche du champ de l'IMEI afin de coller" +
                   " le texte copié précédemment puis validez");

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Input is numeric and capped at 15 characters, matching the 15-character check on
        // validation.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

        final ImageButton pasteButton = new ImageButton(activity);
        pasteButton.setBackground(null);
        pasteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.clipboard_next));

        linearLayout.addView(pasteButton);
        linearLayout.addView(input);

        builderImei.setView(linearLayout);

        builderImei.setCancelable(false);
        builderImei.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builderImei.setNeutralButton("Paramètres", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
                // Pressing a dialog button dismisses the dialog by default, so the dialog is built
                // and shown again to be waiting when the user returns from Settings.
                PveToolkit.demandeIMEI(activity);
            }
        });

        builderImei.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        final AlertDialog dialogueImei = builderImei.create();
        dialogueImei.show();

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                dialogueImei.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return false;
            }
        });

        // Replaced after show() so a failed check keeps the dialog open. Order: 15 characters,
        // then MobileToolkit.verifieIMEI, then save.
        dialogueImei.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean fermerDialogue = true;
                if (input.getText().toString().trim().equals("") || input.getText().toString().trim().length() < 15) {
                    input.setError("L'IMEI est composé de 15 caractères");
                    fermerDialogue = false;
                } else if(!MobileToolkit.verifieIMEI(input.getText().toString().trim())) {
                    input.setError("L'IMEI est invalide");
                    fermerDialogue = false;
                } else{
                    // Constants.IMEI is persisted with savePreferences before the restart, so
                    // LoginActivity reads the new value.
                    Constants.IMEI = input.getText().toString().trim();
                    Log.d(TAG, "onClick: " + Constants.IMEI + " / " + input.getText().toString().trim());
                    Constants.savePreferences();
                    PveToolkit.redemarreAppli(activity);
                }
                if (fermerDialogue) {
                    dialogueImei.dismiss();
                }
            }
        });

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whatever text is on the clipboard replaces the field; the LengthFilter trims
                // pasted text to 15 characters.
                final String potentielIMEI = getClipboardText(activity);
                input.setText(potentielIMEI);
            }
        });
    }

    public static String getClipboardText(Context context) {
        String pasteData = "";
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns "" when there is no clipboard, no clip or no text in it (a URI, an intent);
        // otherwise only the first item is read.
        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            if (item.getText() != null) {
                pasteData = item.getText().toString();
            }
        }
        return pasteData;
    }

    /**
     * The loop counts full 367001-byte chunks, the same as integer division, and adds one.
     * 1,000,000 bytes gives 2 + 1 = 3, and exactly 734,002 bytes also gives 3. The opened stream
     * is only closed again.
     */
    public static int getNbSplitsForFile(String filePath) throws FileNotFoundException, IOException {
        BufferedInputStream bf = new BufferedInputStream(new FileInputStream(filePath));

        long fileLength = new File(filePath).length();
        int quotient = 0;
        while (quotient < fileLength/367001) {
            quotient++;
        }
        bf.close();

        return quotient + 1;
    }

    /**
     * Each full 367001-byte chunk is written as JSON (filename, nbParts, 1-based part, content) to
     * filePath.0, filePath.1 and so on. The remaining bytes are copied raw to the next suffix.
     * 1,000,000 bytes gives JSON parts .0 and .1 and a 265,998-byte raw .2.
     */
    public static void splitFile(String filePath, int nbParts) throws FileNotFoundException, IOException {

        BufferedInputStream bf = new BufferedInputStream(new FileInputStream(filePath));

        File f = new File(filePath);
        long fileLength = f.length();
        int quotient = 0;
        while(quotient < fileLength/367001) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int j = 0; j < 367001; j++) {
                baos.write(bf.read());
            }
            JSONObject jsonPart = new JSONObject();
            try {
                jsonPart.put("filename", f.getName());
                jsonPart.put("nbParts", nbParts);
                jsonPart.put("part", quotient + 1);
                // ISO-8859-1 maps each byte to one character, so a binary chunk survives as text.
                jsonPart.put("content", new String(baos.toByteArray(), StandardCharsets.ISO_8859_1));

                // The file suffix is zero-based (quotient), while "part" in the JSON is one-based
                // (quotient + 1).
                FileUtil.serializeJSON(new File(filePath + "." + quotient), jsonPart);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            baos.close();
            quotient++;
        }

        // After the loop, quotient is the number of full chunks; bytes left in the stream are
        // copied one at a time to filePath.quotient.
        if(fileLength != 367001L*(quotient-1)){
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath + "." + quotient));
            int i;
            while(( i = bf.read() ) != -1) {
                bos.write(i);
            }
            bos.close();
        }
        bf.close();
    }

    /**
     * Reads the whole file, adds the id when absent and enlever is false, or removes it when
     * present and enlever is true, then rewrites the file one id per line. Adding an existing id
     * or removing a missing one leaves the content unchanged.
     */
    public static void updateNatinfFavorite(int natinfId, boolean enlever){
        try {
            File file = new File(Constants.DIR_PVE + "/favorisNatinf.txt");
            if(!file.isFile()) file.createNewFile();
            List<String> listeNatinfs = new ArrayList<>();

            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    listeNatinfs.add(line);
                }
            }

            if (!listeNatinfs.contains(String.valueOf(natinfId)) && !enlever) {
                listeNatinfs.add(String.valueOf(natinfId));
            } else if(listeNatinfs.contains(String.valueOf(natinfId)) && enlever){
                // String.valueOf makes this the remove(Object) overload, which removes the first
                // equal line, not the element at index natinfId.
                listeNatinfs.remove(String.valueOf(natinfId));
            }

            FileWriter fw = new FileWriter(file);
            for (String natinf: listeNatinfs) {
                fw.write(natinf + "\n");
            }
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines come back as strings in file order. A missing file gives an empty list, and an
     * IOException keeps whatever was read before it.
     */
    public static List<String> getListeNatinfFavoris(){
        List<String> listeNatinfs = new ArrayList<>();
        File file = new File(Constants.DIR_PVE + "/favorisNatinf.txt");
        if(file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    listeNatinfs.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return listeNatinfs;
    }

    /**
     * Reads the file on every call and compares text, so a line "0123" does not match id 123.
     */
    public static boolean isNatinfFavorite(int natinfId) {
        File file = new File(Constants.DIR_PVE + "/favorisNatinf.txt");
        if(file.exists()) {
            List<String> listeNatinfs = new ArrayList<>();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    listeNatinfs.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (listeNatinfs.contains(String.valueOf(natinfId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive match on each item's label; a null text returns false at once, and a null
     * label never matches.
     */
    public static boolean listHas(List<Item> listItems, String texte) {
        boolean present = false;
        if (texte == null) {
            return false;
        }
        for (Item item : listItems) {
            if (texte.equalsIgnoreCase(item.getLibelle())) {
                present = true;
                break;
            }
        }
        return present;
    }


    /**
     * Same case-insensitive search over plain strings; a null str returns false, and null elements
     * never match.
     */
    public static boolean stringListHas(List<String> listStrings, String str){
        boolean present = false;
        if(str == null){
            return false;
        }
        for (String sItem: listStrings) {
            if(str.equalsIgnoreCase(sItem)){
                present = true;
                break;
            }
        }
        return present;
    }


    /**
     * Recurses through directories, creating missing target folders, or throws IOException when
     * creation fails. Files are copied with a 1 KB buffer. FileOutputStream truncates an existing
     * target, so files already present are overwritten.
     */
    public static void copyDirectory(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            if (!dest.exists()) {
                if (!dest.mkdirs()) {
                    throw new IOException("Cannot create dir " + dest.getAbsolutePath());
                }
            }
            String[] children = source.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    copyDirectory(new File(source, children[i]),
                            new File(dest, children[i]));
                }
            }
        } else {
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create dir " + parent.getAbsolutePath());
            }
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(dest);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();
        }
    }

    /**
     * Maps true to "Oui" and false to "Non".
     */
    public static String boolToStr(boolean valeur) {
        return valeur ? "Oui" : "Non";
    }

}
