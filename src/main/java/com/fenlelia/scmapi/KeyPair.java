package com.fenlelia.scmapi;

/**
 * The KeyPair class represents a RSA key pair stored in a token.
 */
public class KeyPair
{
    /**
     * Both keys are fixed at construction. Null is accepted for either and is returned as is.
     */
    public final PublicKey pubKey;
    public final PrivateKey priKey;

    public KeyPair(PublicKey pub, PrivateKey pri)
    {
        pubKey = pub;
        priKey = pri;
    }

    /**
     * Returns the Public key.
     *
     * @return the public key
     *
 */
    public PublicKey getPublicKey()
    {
        return pubKey;
    }

    /**
     * Returns the Private key.
     *
     * @return the private key
     *
 */
    public PrivateKey getPrivateKey()
    {
        return priKey;
    }
}
