package com.fenlelia.scmapi.jca;

import com.fenlelia.scmapi.PrivateKey;
import com.fenlelia.scmapi.SCMException;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * JCA provider that signs with a card key (com.fenlelia.scmapi.PrivateKey) through SCWS.
 * It offers "SHA256withRSA" for signing only, and "SHA-256", taken from the platform, because
 * callers such as the CMS signer builders ask the same provider for the digest.
 */
public class Provider extends java.security.Provider
{
    public Provider()
    {
        super("SCMAPI", 1.0, "SCWS smart card provider (SHA256withRSA, SHA-256)");
        put("Signature.SHA256withRSA", SHA256withRSA.class.getName());
        put("MessageDigest.SHA-256", SHA256.class.getName());
    }

    /**
     * Buffers the data and signs it with the card key when sign() is called. The result is a
     * PKCS#1 v1.5 SHA256withRSA signature.
     */
    public static class SHA256withRSA extends SignatureSpi
    {
        private PrivateKey key;
        private ByteArrayOutputStream data = new ByteArrayOutputStream();

        @Override
        protected void engineInitSign(java.security.PrivateKey privateKey) throws InvalidKeyException
        {
            key = (PrivateKey) privateKey;
            data.reset();
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
        {
            throw new InvalidKeyException("Card keys only sign");
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException
        {
            data.write(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
        {
            data.write(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException
        {
            byte[] message = data.toByteArray();
            data.reset();
            try {
                // A partial-hash key needs SCWS to do the hashing, so it gets the whole message;
                // otherwise the SHA-256 digest is sent and SCWS adds the DigestInfo and PKCS#1 padding.
                if (key.isPartialHash()) {
                    return key.hashAndSign(message, "SHA256");
                }
                return key.sign(MessageDigest.getInstance("SHA-256").digest(message), "SHA256");
            } catch (SCMException | NoSuchAlgorithmException e) {
                throw new SignatureException(e);
            }
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException
        {
            throw new SignatureException("Card keys only sign");
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) throws InvalidParameterException
        {
            throw new InvalidParameterException("No parameters");
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) throws InvalidParameterException
        {
            throw new InvalidParameterException("No parameters");
        }
    }

    /**
     * SHA-256 from the platform's own providers.
     */
    public static class SHA256 extends MessageDigestSpi
    {
        private MessageDigest md;

        public SHA256() throws NoSuchAlgorithmException
        {
            md = MessageDigest.getInstance("SHA-256");
        }

        @Override
        protected int engineGetDigestLength()
        {
            return md.getDigestLength();
        }

        @Override
        protected void engineUpdate(byte input)
        {
            md.update(input);
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len)
        {
            md.update(input, offset, len);
        }

        @Override
        protected byte[] engineDigest()
        {
            return md.digest();
        }

        @Override
        protected void engineReset()
        {
            md.reset();
        }
    }
}
