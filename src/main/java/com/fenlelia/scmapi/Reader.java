package com.fenlelia.scmapi;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The Reader class provides access to readers/slots devices.
 * Use Token to access cards functions
 *
 */

public class Reader
{

    JSONObject readerInfos;
    private SCMEnvironment env;

    Reader(SCMEnvironment pEnv, JSONObject pReaderInfos)
    {
        readerInfos = pReaderInfos;
        env = pEnv;
    }

    SCMEnvironment getEnv()
    {
        return env;
    }

    /**
     * Two states match when the status string and card presence agree. The name and other fields
     * are not compared.
     */
    boolean stateEquals(JSONObject other)
    {
        return ((readerInfos.optString("status").equals(other.optString("status"))) && (readerInfos.optBoolean("card") == other.optBoolean("card")));
    }

    /**
     * Returns the Reader name
     *
     * @return the Reader name
     */
    public String getName()
    {
        return readerInfos.optString("name");
    }

    /**
     * Returns the Reader Status
     *
     * @return the Reader Status
     */
    public Status getStatus()
    {
        if (readerInfos.optString("status").equals("ok"))
            return Status.OK;
        if (readerInfos.optString("status").equals("mute"))
            return Status.MUTE;
        if (readerInfos.optString("status").equals("exclusive"))
            return Status.EXCLUSIVE;
        // Any other status, including a missing one, maps to UNAVAILABLE.
        return Status.UNAVAILABLE;
    }

    /**
     * Checks if a Card is present in the Reader
     *
     * @return if a card is present
     */
    public boolean isCardPresent()
    {
        return readerInfos.optBoolean("card");
    }

    /**
     * Checks is the Reader is a Dongle
     *
     * @return if the Reader is a Dongle
     */
    public boolean isDongle()
    {
        return readerInfos.optBoolean("dongle");
    }

    /**
     * Checks is the Reader is Virtual
     *
     * @return if the Reader is a Virtual
     */
    public boolean isVirtual()
    {
        return readerInfos.optBoolean("virtual");
    }

    /**
     * Connects to a the token in a Reader.
     *
     * @return A token structure if the connection is successful
     * @throws SCMException - generic exception
     */
    public Token connect() throws SCMException {
        // Connect yields a token handle, then get_token_info fetches its infos. If the second step
        // fails, the handle is disconnected and the original failure is rethrown.
        try {
            String request = "/dyn/connect?env=";
            // The reader name goes into the query string, so it is URI-encoded.
            String param = env.getEnvId() + "&reader=" + Util.encodeURIComponent(getName());
            JSONTokener reply = SCMEnvironment.sendGetRequest(request, getEnv().getPort(), param);
            JSONObject handlesObj = new JSONObject(reply);
            String handle = handlesObj.getString("handle");
            try
            {
                request = "/dyn/get_token_info?env=";
                param = env.getEnvId() + "&token=" + handle;
                reply = SCMEnvironment.sendGetRequest(request, getEnv().getPort(), param);
                JSONObject infoObj = new JSONObject(reply);
                return new Token(this, infoObj.getJSONArray("infos"), handle);
            }
            catch (Exception e)
            {
                // Disconnect errors are ignored so that the first failure is the one reported.
                try
                {
                    request = "/dyn/disconnect?env=";
                    param = env.getEnvId() + "&token=" + handle;
                    reply = SCMEnvironment.sendGetRequest(request, env.getPort(), param);
                    new JSONObject(reply);
                }
                catch (Exception p)
                {
                    // ignored
                }
                throw e;
            }
        }
        catch (SCMException e) {
            throw e;
        }
        catch (Exception e) {
            // Non-SCM failures are wrapped with their message appended.
            throw new SCMException("SCWS communication error: " + e.getMessage(), e);
        }
    }
}
