package com.fenlelia.scmapi;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.ProviderException;
import java.security.interfaces.RSAPrivateCrtKey;

import org.json.JSONObject;

/**
 * The PrivateKey class provides access to a private key stored
 * in a token.
 *
 * Instances of the PrivateKey class implement only sign and decrypt
 * functions.
 */
public class PrivateKey extends Key implements RSAPrivateCrtKey
{
    PrivateKey(JSONObject pDetails, Token token) throws SCMException
    {
        super(pDetails, token);
    }

    /**
     * Return whether the key uses partial hashing.
     *
     * @return a boolean
     */
    public boolean isPartialHash()
    {
        return objectInfos.optBoolean("partialHash");
    }

    /**
     * Message signing
     *
     * @param data      hashed or complete message
     * @param hashAlgorithm an indication whether there was
     *                  a partial hashing, and which hashing algorithm was used:
     *                  "NONE" for no hashing, or "SHA512", "SHA256", ... depending on the
     *                  hashing algorithm requirements.
     * @return          The signed message
     * @throws SCMException generic error message for a sign operation
     */
    public byte[] hashAndSign(byte[] data, String hashAlgorithm) throws SCMException
    {
        try {
            // The current time in the boundary makes it differ from one request to the next.
            String boundary = "===fdsfqsdfqsdfljqsdkfmq" + System.currentTimeMillis() + "ijklfsdmjnùqlqpalmkùsdqfnj===";
            String request = "/dyn/sign?env=";
            String param = getParent().getReader().getEnv().getEnvId() + "&key=" + handle() + "&hashAlgorithm=" + hashAlgorithm;
            // The raw message bytes go into the part as is, between a UTF-8 header and trailer.
            String cPre = "--" + boundary + "\r\n" + "Content-Disposition:" + " form-data; name=\"data\"\r\n\r\n";
            String cPost = "\r\n--" + boundary + "--\r\n";
            byte raw[] = Util.bufConcat(cPre.getBytes(Charset.forName("UTF-8")), data, cPost.getBytes(Charset.forName("UTF-8")));
            getParent().updateInfos();
            String ret = (String) SCMEnvironment.sendPostRequest(request, getParent().getReader().getEnv().getPort(), param, raw, "multipart/form-data; boundary=" + boundary).nextValue();
            // The reply must be a JSON string of hex. A non-string reply fails the cast and is
            // reported as a communication error.
            return Util.hex2ba(ret);
        } catch (SCMException e) {
            throw e;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }

    /**
     * Message signing
     *
     * @param data      hashed or complete message
     * @param hashAlgorithm an indication whether there was
     *                  a partial hashing, and which hashing algorithm was used:
     *                  "NONE" for no hashing, or "SHA512", "SHA256", ... depending on the
     *                  hashing algorithm requirements.
     * @return          The signed message
     * @throws SCMException generic error message
     */
    public byte[] sign(byte[] data, String hashAlgorithm) throws SCMException
    {
        try {
            String boundary = "===" + System.currentTimeMillis() + "===";
            String request = "/dyn/sign?env=";
            // A null hashAlgorithm leaves the parameter out of the query entirely.
            String param = getParent().getReader().getEnv().getEnvId() + "&key=" + handle() + ((hashAlgorithm == null) ? "" : "&hashAlgorithm=" + hashAlgorithm);
            // Unlike hashAndSign, the data is sent hex-encoded in a part named hash.
            String body = "--" + boundary + "\r\n" + "Content-Disposition:" + " form-data; name=\"hash\"\r\n\r\n" + Util.ba2hex(data)
                    + "\r\n--" + boundary + "--\r\n";
            getParent().updateInfos();
            String ret = (String) SCMEnvironment.sendPostRequest(request, getParent().getReader().getEnv().getPort(), param, body.getBytes("UTF-8"), "multipart/form-data; boundary=" + boundary).nextValue();
            return Util.hex2ba(ret);
        } catch (SCMException e) {
            throw e;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }

    /**
     * RSA decryption
     *
     * @param    data     Encrypted data
     * @return   array    Decrypted cleartext
     * @throws SCMException generic error message
     */

    public byte[] decrypt(byte[] data) throws SCMException {
        try {
            String boundary = "===fkdjmqfkdjfmqkjfdmklj" + System.currentTimeMillis() + "djfkqmjfklqdjfmkqljdfqkljfm===";
            String request = "/dyn/decrypt?env=";
            String param = getParent().getReader().getEnv().getEnvId() + "&key=" + handle();
            // Ciphertext is sent hex-encoded, and the cleartext comes back as hex.
            String body = "--" + boundary + "\r\n" + "Content-Disposition:" + " form-data; name=\"data\"\r\n\r\n" + Util.ba2hex(data)
                    + "\r\n--" + boundary + "--\r\n";
            String ret = (String) SCMEnvironment.sendPostRequest(request, getParent().getReader().getEnv().getPort(), param, body.getBytes("UTF-8"), "multipart/form-data; boundary=" + boundary).nextValue();
            return Util.hex2ba(ret);
        } catch (SCMException e) {
            throw e;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }

    /**
     * Returns the actual public exponent, parsed from its hexadecimal form.
     *
     * @return the actual public exponent
     */
    public BigInteger getActualPublicExponent()
    {
        JSONObject details = getDetailsNoException();
        // The value is stored as hex, for example "10001" parses to 65537. An absent field gives
        // "", and BigInteger then throws NumberFormatException.
        return new BigInteger(details.optString("pubExp"), 16);
    }

    /**
     * Returns the actual modulus, parsed from its hexadecimal form.
     *
     * @return the actual modulus
     */
    public BigInteger getActualModulus()
    {
        JSONObject details = getDetailsNoException();
        return new BigInteger(details.optString("modulus"), 16);
    }

    /**
     * Key material never leaves the token, so the encoding and every private component throw
     * ProviderException.
     */
    public byte[] getEncoded() {
        throw new ProviderException("Component not extractable");
    }

    /**
     * No algorithm or format is reported. getPublicExponent and getModulus return null, while the
     * real values come from getActualPublicExponent and getActualModulus.
     */
    public String getAlgorithm() {
        return null;
    }

    public String getFormat() {
        return null;
    }

    public BigInteger getPrivateExponent() {
        throw new ProviderException("Component not extractable");
    }

    public BigInteger getPrimeP() {
        throw new ProviderException("Component not extractable");
    }

    public BigInteger getPrimeQ() {
        throw new ProviderException("Component not extractable");
    }

    public BigInteger getPrimeExponentP() {
        throw new ProviderException("Component not extractable");
    }

    public BigInteger getPrimeExponentQ() {
        throw new ProviderException("Component not extractable");
    }

    public BigInteger getCrtCoefficient() {
        throw new ProviderException("Component not extractable");
    }

    public BigInteger getPublicExponent() {
        return null;
    }

    public BigInteger getModulus() {
        return null;
    }
}
