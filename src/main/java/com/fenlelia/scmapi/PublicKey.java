package com.fenlelia.scmapi;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.json.JSONObject;

/**
 * The PublicKey class provides access to a public key stored
 * in a token.
 */

public class PublicKey extends Key implements RSAPublicKey
{

    PublicKey(JSONObject pDetails, Token sp) throws SCMException
    {
        super(pDetails, sp);
    }

    /**
     * Returns the public exponent, parsed from its hexadecimal form.
     *
     * @return the public exponent
     */
    public BigInteger getPublicExponent() {
        JSONObject details = getDetailsNoException();
        // Hex as stored, for example "10001" parses to 65537. An absent field makes BigInteger
        // throw NumberFormatException.
        return new BigInteger(details.optString("pubExp"), 16);
    }

    /**
     * Returns the modulus, parsed from its hexadecimal form.
     *
     * @return the modulus
     */
    public BigInteger getModulus()
    {
        JSONObject details = getDetailsNoException();
        return new BigInteger(details.optString("modulus"), 16);
    }

    /**
     * Rebuilds an RSA key from the modulus and exponent and returns its X.509 encoding, matching
     * getFormat. Failures are rethrown unchecked because getEncoded declares no checked
     * exceptions.
     */
    public byte[] getEncoded() {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec spec = new RSAPublicKeySpec(getModulus(), getPublicExponent());
            java.security.PublicKey pubKey = keyFactory.generatePublic(spec);
            return pubKey.getEncoded();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * No algorithm name is reported.
     */
    public String getAlgorithm() {
        return null;
    }

    public String getFormat() {
        return "X.509";
    }
}
