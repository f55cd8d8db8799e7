package com.fenlelia.scmapi;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The Pin class represents a token pin. This class permits to verify,
 * change and unverify an existing pin
 */
public class Pin
{
    private Token token;
    private int index;
    private JSONObject tokenInfos;

    /**
     * Binds to entry ind of the token's infos array. An out-of-range index or an entry that is not
     * an object fails here as SCMException.
     */
    public Pin(Token tk, int ind) throws SCMException
    {
        token = tk;
        index = ind;
        try {
            tokenInfos = tk.infos().getJSONObject(ind);
        } catch (Exception e) {
            throw new SCMException("Invalid Data Object");
        }
    }

    int getIndex()
    {
        return index;
    }

    /**
     * Returns the Pin parent Token.
     *
     * @return the Pin parent Token
     *
     */
    public Token getToken()
    {
        return token;
    }

    /**
     * Returns the Pin label.
     *
     * @return the Pin label
     *
     */
    public String getLabel()
    {
        // Every getter rereads token.infos() rather than tokenInfos, so values follow each
        // updateInfos call.
        JSONObject ob = token.infos().optJSONObject(index);
        return ob.optString("pinLabel");
    }

    /**
     * Checks if the Pin object is initialized.
     *
     * @return true if the Pin object is initialized
     *
     */
    public boolean isInitialized()
    {
        JSONObject ob = token.infos().optJSONObject(index);
        int flags = ob.optInt("flags");
        // Each status below is one bit of the same flags word. A missing flags field reads as 0,
        // which makes every bit test false.
        return (flags & SCMEnvironment.CKF_USER_PIN_INITIALIZED) != 0;
    }

    /**
     * Checks if the Pin object is to be changed.
     *
     * @return true if the Pin object is to be changed
     *
     */
    public boolean isToBeChanged()
    {
        JSONObject ob = token.infos().optJSONObject(index);
        int flags = ob.optInt("flags");
        return (flags & SCMEnvironment.CKF_USER_PIN_TO_BE_CHANGED) != 0;
    }

    /**
     * Checks if the Pin object is blocked.
     *
     * @return true if the Pin object is blocked
     *
     */
    public boolean isBlocked()
    {
        JSONObject ob = token.infos().optJSONObject(index);
        int flags = ob.optInt("flags");
        return (flags & SCMEnvironment.CKF_USER_PIN_LOCKED) != 0;
    }

    /**
     * Checks if the Pin object has a low try count.
     *
     * @return true if the Pin object number of remaining tries is low
     *
     */
    public boolean isTryCountLow()
    {
        JSONObject ob = token.infos().optJSONObject(index);
        int flags = ob.optInt("flags");
        return (flags & SCMEnvironment.CKF_USER_PIN_COUNT_LOW) != 0;
    }

    /**
     * Checks if the next try is the last one.
     *
     * @return true if the Pin object number of remaining tries is one
     *
     */
    public boolean lastTry()
    {
        JSONObject ob = token.infos().optJSONObject(index);
        int flags = ob.optInt("flags");
        return (flags & SCMEnvironment.CKF_USER_PIN_FINAL_TRY) != 0;
    }

    /**
     * Provides the number of remaining pin tries.
     *
     * @return return the number of pin tries remaining before blocking
     *
     */
    public int getRemainingTries()
    {
        JSONObject ob = token.infos().optJSONObject(index);
        // Reads 0 when the field is missing.
        return ob.optInt("pinTriesLeft");
    }

    /**
     * Checks if the Pin object has been login'ed.
     *
     * @return true if the Pin object has been login'ed.
     *
     */
    public boolean isValidated()
    {
        JSONObject ob = token.infos().optJSONObject(index);
        return ob.optBoolean("userLogged");
    }

    /**
     * Logs the current user against the Pin object.
     * A null pin is sent as "?".
     *
     *
     * @param pin the Pin object's string value
     * @throws SCMException SCMException is case of error
     */
    public void login(String pin) throws SCMException {
        try {
            String request = "/dyn/login?env=";
            String param = token.getReader().getEnv().getEnvId() + "&token=" + token.handle() + "&pin=" + index;
            // The body is the URI-encoded PIN followed by a newline, sent as UTF-8 text. A null
            // PIN sends "?" instead.
            String body = (pin != null) ? Util.encodeURIComponent(pin) : "?";
            body = body + "\n";
            // nextValue parses the reply, so a malformed response fails before the infos are
            // refreshed.
            SCMEnvironment.sendPostRequest(request, token.getReader().getEnv().getPort(), param, body.getBytes(Charset.forName("UTF-8")), "text/plain;charset=UTF-8").nextValue();
            token.updateInfos();
        } catch (SCMException se) {
            // A rejected PIN still refreshes the infos so that remaining tries and the block flags
            // are current for the caller. A refresh error is dropped so the original exception is
            // the one thrown.
            try {
                token.updateInfos();
            } catch (Exception ex) {
            }
            throw se;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }


    /**
     * Sets the specified pin with the specified initial value.
     *
     * @param pin the initial pin value
     *
     * @throws SCMException SCMException is case of error
     */
    public void initPin(String pin) throws SCMException {
        // Same body format and refresh-on-error handling as login.
        try {
            String request = "/dyn/init_pin?env=";
            String param = token.getReader().getEnv().getEnvId() + "&token=" + token.handle() + "&pin=" + index;
            String body = (pin != null) ? Util.encodeURIComponent(pin) : "?";
            body = body + "\n";
            SCMEnvironment.sendPostRequest(request, token.getReader().getEnv().getPort(), param, body.getBytes(Charset.forName("UTF-8")), "text/plain;charset=UTF-8").nextValue();
            token.updateInfos();
        } catch (SCMException se) {
            try {
                token.updateInfos();
            } catch (Exception ex) {
            }
            throw se;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }


    /**
     * Login against the SO pin object.
     *
     *
     * @param pin the Pin object's string value
     *
     * @throws SCMException SCMException is case of error
     */
    public void loginSO(String pin) throws SCMException {
        // Same body format and refresh-on-error handling as login, sent to the SO login endpoint.
        try {
            String request = "/dyn/login_so?env=";
            String param = token.getReader().getEnv().getEnvId() + "&token=" + token.handle() + "&pin=" + index;
            String body = (pin != null) ? Util.encodeURIComponent(pin) : "?";
            body = body + "\n";
            SCMEnvironment.sendPostRequest(request, token.getReader().getEnv().getPort(), param, body.getBytes(Charset.forName("UTF-8")), "text/plain;charset=UTF-8").nextValue();
            token.updateInfos();
        } catch (SCMException se) {
            try {
                token.updateInfos();
            } catch (Exception ex) {
            }
            throw se;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }

     /**
     * Logs out the current Pin.
     *
     * @throws SCMException SCMException is case of error
     */
    public void logout() throws SCMException {
        try {
            String request = "/dyn/logout?env=";
            String param = token.getReader().getEnv().getEnvId() + "&token=" + token.handle() + "&pin=" + index;
            SCMEnvironment.sendGetRequest(request, token.getReader().getEnv().getPort(), param).nextValue();
            token.updateInfos();
        } catch (SCMException se) {
            // Unlike the other PIN calls, a failed logout does not refresh the infos.
            throw se;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }


     /**
     * Change Pin object value.
     * A null old pin is sent as "?".
     *
     * @param oldPin the old Pin object's string value
     * @param newPin the new Pin object's string value
     *
     * @throws SCMException SCMException is case of error
     */
    public void change(String oldPin, String newPin) throws SCMException {
        try {
            String request = "/dyn/change_pin?env=";
            String param = token.getReader().getEnv().getEnvId() + "&token=" + token.handle() + "&pin=" + index;
            // The body is the old PIN, then the new one, each URI-encoded and on its own line.
            // With a null old PIN only "?" is sent and newPin is not used.
            String body = (oldPin != null) ? Util.encodeURIComponent(oldPin) + "\n" + Util.encodeURIComponent(newPin) : "?";
            body = body + "\n";
            byte[] buf = body.getBytes(Charset.forName("UTF-8"));
            SCMEnvironment.sendPostRequest(request, token.getReader().getEnv().getPort(), param, buf, "text/plain;charset=UTF-8");
            token.updateInfos();
        } catch (SCMException se) {
            try {
                token.updateInfos();
            } catch (Exception ex) {
            }
            throw se;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }

    /**
     * Returns one entry per constraint in the reply, in reply order, so an empty reply gives an
     * empty array. Parameters are kept as strings.
     */
    public PinConstraint[] getConstraints() throws SCMException {
        try {
            String request = "/dyn/get_pin_constraints?env=";
            String param = token.getReader().getEnv().getEnvId() + "&token=" + token.handle() + "&pin=" + index;
            JSONTokener rep = SCMEnvironment.sendGetRequest(request, token.getReader().getEnv().getPort(), param);
            JSONArray cons = new JSONArray(rep);
            PinConstraint out[] = new PinConstraint[cons.length()];
            for (int i = 0; i < cons.length(); i++) {
                JSONObject ob1 = cons.getJSONObject(i);
                // A missing type reads as "" and falls through to the final branch.
                if (ob1.optString("type").equals("minLength")) {
                    out[i] = new PinConstraint(ob1.optString("type"), new Object[]{ob1.optString("minLength")});
                } else if (ob1.optString("type").equals("exactLength")) {
                    out[i] = new PinConstraint(ob1.optString("type"), new Object[]{ob1.optString("length")});
                } else if (ob1.optString("type").equals("minMaxLength")) {
                    // minMaxLength carries two parameters, minimum first, then maximum.
                    out[i] = new PinConstraint(ob1.optString("type"), new Object[]{ob1.optString("minLength"), ob1.optString("maxLength")});
                } else if (ob1.optString("type").equals("minDigits")) {
                    out[i] = new PinConstraint(ob1.optString("type"), new Object[]{ob1.optString("count")});
                } else if (ob1.optString("type").equals("minUpperCase")) {
                    out[i] = new PinConstraint(ob1.optString("type"), new Object[]{ob1.optString("count")});
                } else if (ob1.optString("type").equals("minSpecial")) {
                    out[i] = new PinConstraint(ob1.optString("type"), new Object[]{ob1.optString("count")});
                } else if (ob1.optString("type").equals("minLowerCase")) {
                    out[i] = new PinConstraint(ob1.optString("type"), new Object[]{ob1.optString("count")});
                } else if (ob1.optString("type").equals("maxIdenticalSequence")) {
                    out[i] = new PinConstraint(ob1.optString("type"), new Object[]{ob1.optString("count")});
                } else if (ob1.optString("type").equals("maxIncDecSequence")) {
                    out[i] = new PinConstraint(ob1.optString("type"), new Object[]{ob1.optString("count")});
                } else {
                    // Unrecognised types are kept with their name but null parameters.
                    out[i] = new PinConstraint(ob1.optString("type"), null);
                }
            }
            return out;
        } catch (SCMException se) {
            throw se;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }
}
