package com.fenlelia.scmapi;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Certificate class represents a certificate stored in
 * a token. A certificate associates an unambiguous user name
 * to a public key.
 */

public class Certificate extends TokenObject
{
    Certificate(JSONObject pDetails, Token sp) throws SCMException
    {
        super(pDetails, sp);
    }

    /**
     * Returns the certificate subject DN
     *
     * @return the certificate subject DN
     */
    public String getSubject()
    {
        // optString and optBoolean give "" and false when the field is absent from the object
        // infos.
        return objectInfos.optString("subjectName");
    }

    /**
     * Returns the certificate issuer DN
     *
     * @return the certificate issuer DN
     */
    public String getIssuer()
    {
        return objectInfos.optString("issuerName");
    }

    /**
     * Returns true if it is a root CA certificate
     *
     * @return true if it is a root CA certificate
     */
    public boolean getRoot()
    {
        return objectInfos.optBoolean("rootCert");
    }

    /**
     * Returns the certificate start date
     *
     * @return the certificate start date
     */
    public String getNotBefore()
    {
        return objectInfos.optString("notBefore");
    }

    /**
     * Returns the certificate end date
     *
     * @return the certificate end date
     */
    public String getNotAfter()
    {
        return objectInfos.optString("notAfter");
    }

    /**
     * Returns the certificate serial number
     *
     * @return the certificate serial number
     */
    public String getSerial() throws SCMException, IOException, JSONException
    {
        // The serial is read from details, not objectInfos, so getDetails runs first.
        getDetails();
        return details.optString("serial");
    }

    /**
     * Returns the JCA X509Certificate representation of the certificate.
     *
     * @return the X509Certificate certificate
     */
    public X509Certificate getJCACertificate()
            throws SCMException
    {
        try {
            // The certificate is exported from the token as PEM through the local service. The
            // armour lines are stripped and the remaining Base64 body is decoded into DER for the
            // X.509 factory.
            String request = "/dyn/export_object?env=";
            String param = getParent().getReader().getEnv().getEnvId() + "&object=" + handle() + "&format=PEM";
            String certpem = SCMEnvironment.sendGetRequestString(request, getParent().getReader().getEnv().getPort(), param);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            certpem = certpem.replaceAll("-----BEGIN CERTIFICATE-----", "");
            certpem = certpem.replaceAll("-----END CERTIFICATE-----", "");
            // Flag 0 is Base64.DEFAULT. The decoder skips the line breaks left in the PEM body.
            byte raw[] = Base64.decode(certpem.getBytes(Charset.forName("UTF-8")), 0);
            ByteArrayInputStream bin = new ByteArrayInputStream(raw);
            return (X509Certificate) factory.generateCertificate(bin);
        } catch (SCMException e) {
            throw e;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }
}
