package com.fenlelia.scmapi;

import org.json.JSONObject;

/**
 * The Key class represents a key stored in a token.
 */
public abstract class Key extends TokenObject
{
    Key(JSONObject pDetails, Token sp) throws SCMException
    {
        super(pDetails, sp);
    }

    /**
     * Returns the key type
     *
     * @return the key type
     */
    public String getKeyType()
    {
        // Absent fields yield "" for the strings and 0 for the key length.
        return objectInfos.optString("type");
    }

    /**
     * Returns the key algorithm name
     *
     * @return the key algorithm name
     */
    public String getAlgorithmName()
    {
        return objectInfos.optString("keyAlg");
    }

    /**
     * Returns the key length in bits
     *
     * @return the key length in bits
     */
    public int getkeyLength()
    {
        return objectInfos.optInt("keyLength");
    }
}
