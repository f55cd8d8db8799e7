package com.telroren.logipol.android.util;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Liste de propriétés chiffrées
 */
public class EncryptedProperties extends Properties {

    private static final String NULL = "**NULL**";
    private String TAG = "LOGIPOL_PROPERTIES" ;

    private Cipher encrypter;

    private Cipher decrypter;

    private static final long serialVersionUID = 5958913024188393078L;

    private boolean bCrypt = false;

    /**
     * construction Constructeur droit
     *
     * @param pGraine
     *            graine pour le chiffrement
     * @throws Exception
     */
    public EncryptedProperties(String pGraine) throws Exception {
        try {
            SecureRandom sr = SecureRandom.getInstance("");
            sr.setSeed(pGraine.getBytes());
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(128);
            SecretKey skey = kgen.generateKey();
            byte[] raw = skey.getEncoded();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            decrypter = Cipher.getInstance("AES");
            encrypter = Cipher.getInstance("AES");
            encrypter.init(Cipher.ENCRYPT_MODE, skeySpec);
            decrypter.init(Cipher.DECRYPT_MODE, skeySpec);
        } catch (Exception e) {
            Log.e(TAG,"AES secret key spec error");
        }
        super.setProperty("encoded", bCrypt ? "1" : "0");
    }

    /**
     * getProperty Accesseur
     *
     * @param pName
     *            nom
     * @return valeur
     */
    @Override
    public String getProperty(String pName) {
        String ret = super.getProperty(pName);
        Log.i(TAG,"getProperty ---> " + pName) ;
        if (ret != null && !NULL.equals(ret)) {
            if (bCrypt) {
                try {
                    ret = decrypt(ret);
                } catch (Exception e) {
                    Log.e(TAG,"Couldn't decrypt property");
                    throw new RuntimeException("Couldn't decrypt property");
                }
            }
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * setProperty Accesseur
     *
     * @param pName
     *            nom
     * @param pValue
     *            valeurs
     */
    @Override
    public synchronized Object setProperty(String pName, String pValue) {
        if (pValue == null) {
            pValue = NULL;
        } else if (bCrypt) {
            try {
                pValue = encrypt(pValue);
            } catch (Exception e) {
                Log.e(TAG,"Couldn't encrypt property");
                throw new RuntimeException("Couldn't encrypt property");
            }
        }
        return super.setProperty(pName, pValue);
    }

    /**
     * setProperty Accesseur boleen
     *
     * @param pName
     *            nom
     * @param pValue
     *            valeur
     */
    public void setProperty(String pName, boolean pValue) {
        setProperty(pName, pValue ? "1" : "0");
    }

    /**
     * getPropertyBoolean Accesseur
     *
     * @param pName
     *            nom de la proprete
     * @return valeur boleenne
     */
    public boolean getPropertyBoolean(String pName) {
        String val = getProperty(pName, null);
        if (val == null) {
            val = "0";
        }
        return val.equals("1") ? true : false;
    }

    /**
     * getPropertyInt Accesseur entier
     *
     * @param pName
     *            nom de la propriete
     * @return valeur entiere
     */
    public int getPropertyInt(String pName) {
        int retour = 0;
        String st = getProperty(pName);
        if (st != null) {
            try {
                retour = Integer.parseInt(st);
            } catch (NumberFormatException ex) {
            }
        }
        return retour;
    }

    /**
     * Accesseur long
     *
     * @param pNom
     * @return la valeur
     */
    public long getPropertyLong(String pNom) {
        long retour = 0;
        String retStr = getProperty(pNom);
        if (retStr != null) {
            try {
                retour = Long.parseLong(retStr);
            } catch (NumberFormatException ex) {
            }
        }
        return retour;
    }

    /**
     * setProperty Accesseur de type entier
     *
     * @param pName
     *            nom de la propriete
     * @param pValue
     *            la valeur
     */
    public void setProperty(String pName, int pValue) {
        setProperty(pName, Integer.toString(pValue));
    }

    /**
     * setProperty Accesseur de type long
     *
     * @param pName
     *            nom de la propriete
     * @param pValue
     *            la valeur
     */
    public void setProperty(String pName, long pValue) {
        setProperty(pName, Long.toString(pValue));
    }

    /**
     * decrypt Dechiffrement
     *
     * @param pValue
     *            valeur a dechifrer
     * @return la valeur dechiffree
     * @throws Exception
     *             cryptage/decryptage
     */
    private synchronized String decrypt(String pValue) throws Exception {
        int len = pValue.length();
        byte[] buf = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            buf[i / 2] = (byte) Integer.parseInt(
                    pValue.substring(i, i + 2), 16);
        }
        byte[] clear = decrypter.doFinal(buf);
        return new String(clear,"UTF-8");
    }

    /**
     * encrypt Chiffrement
     *
     * @param pClear
     *            variable a chiffrer
     * @return le chiffrage
     * @throws Exception
     */
    private synchronized String encrypt(String pClear) throws Exception {
        byte[] clear = pClear.getBytes("UTF-8");
        byte[] buf = encrypter.doFinal(clear);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            sb.append(String.format("", buf[i]));
        }
        return sb.toString();
    }
}
