package com.fenlelia.scmapi;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Token class allows to access common Token specific data like manufacturer, label, serial number or model
 * It provides access to mechanism modes, objects list (like certificates, keys generation), PIN management object 
 * Tokens are only available after the plug-in event is triggered and its getToken() function has been called on the Reader object
 * It is removed logically when the Reader status changes to SCMStatus.MUTE (card removed), but the instance remains valid
 * @see com.fenlelia.scmapi.Reader#getToken()
 * @see com.fenlelia.scmapi.Reader.getStatus()
 * @see com.fenlelia.scmapi.Status
 */

public class Token {
	
    private JSONArray infos;
    private String handle;
    private Reader reader;
	private JSONObject licenseInfos;
    private JSONObject tokenInfos;

    /**
     * One Pin per element of infos, each built with its index. updateInfos never resizes this
     * array.
     */
    Pin[] pins;

    // Init the token data with given handle
    Token(Reader reader, JSONArray infos, String handle) throws SCMException {
        this.infos = infos;
        this.handle = handle;
        this.reader = reader;
        // An empty infos gives no pins and then an SCMException, because element 0 holds the token
        // fields the getters read.
        int k = infos.length();
        pins = new Pin[k];
        for (int i=0; i<k; i++)
            pins[i] = new Pin(this, i);
        try {
            tokenInfos = infos.getJSONObject(0);
        } catch (Exception e) {
            throw new SCMException("Data Invalid Object");
        }
    }
    
    // Refresh the token infos from SCWS
    void updateInfos() throws SCMException {
        try {
            // Token requests name env and token, e.g. envId "e1" and handle "7" give "e1&token=7"
            // after "?env=".
            String param = reader.getEnv().getEnvId() + "&token=" + handle;
            // Replaces infos and tokenInfos, while pins keeps the length set at construction.
            infos = new JSONObject(SCMEnvironment.sendGetRequest("/dyn/get_token_info?env=", reader.getEnv().getPort(), param)).getJSONArray("infos");
            tokenInfos = infos.getJSONObject(0);
        } catch (SCMException e) {
            throw e;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }

    JSONArray infos() { return infos; }
    
    JSONObject licenseInfos() throws SCMException {
        // Fetched once and then cached. A failed fetch leaves the field null, so the next call
        // retries. isLicenseValid needs both serialValid and dateValid to be true, and a missing
        // key counts as false.
        if (licenseInfos == null) {
            try {
                String param = reader.getEnv().getEnvId() + "&token=" + handle;
                licenseInfos = new JSONObject(SCMEnvironment.sendGetRequest("/dyn/get_license_info?env=", reader.getEnv().getPort(), param));
            } catch (SCMException e) {
                throw e;
            } catch (Exception e) {
                throw new SCMException("SCWS communication error", e);
            }        
        }
        return licenseInfos;
    }
    
    /** 
     * Returns an array of connected PINs
     * @return an array of connected PINs
     * @see com.fenlelia.scmapi.Pin
     */
    public Pin[] getPins() { return pins; }

    // Get the token handle
    String handle() { return handle; }
    
    /** 
     * Returns the Reader associated with this Token
     * @return the Reader associated with this Token
     * @see com.fenlelia.scmapi.Reader
     */
    public Reader getReader() { return reader; }

    /** 
     * Returns the Token manufacturer name
     * @return the Token manufacturer name
     */
    public String getManufacturer() { return tokenInfos.optString("manufacturerId"); }
    
    /** 
     * Returns the Token model name
     * @return the Token model name
     */
    public String getModel() { return tokenInfos.optString("model"); }

    /** 
     * Returns the Token serial number
     * @return the Token serial number
     */
    public String getSerialNumber() { return tokenInfos.optString("serialNumber"); }

    /** 
     * Returns the Token label
     * @return the Token label
     */
    public String getLabel() { return tokenInfos.optString("label"); }
    
    /** 
     * Returns the Token initialization state
     * @return true if token has been initialized
     */
    public boolean isInitialized() { return ((tokenInfos.optInt("flags") & SCMEnvironment.CKF_TOKEN_INITIALIZED) != 0); }
    
    /** 
     * Returns if the token has a protected authentication path, like PIN pad
     * @return true if token has a PIN pad
     */
    public boolean hasProtectedAuthPath() { return ((tokenInfos.optInt("flags") & SCMEnvironment.CKF_PROTECTED_AUTHENTICATION_PATH) != 0); }

    /** 
     * Returns true if the application license is valid
     * @return true if the application license is valid
     * @throws SCMException 
     * @see com.fenlelia.scmapi.SCMException
     */
    public boolean isLicenseValid() throws SCMException { return (licenseInfos().optBoolean("serialValid") && licenseInfos().optBoolean("dateValid")); }

    /** 
     * Returns the license end date
     * @return the license end date
     * @throws SCMException 
     * @see com.fenlelia.scmapi.SCMException
     */
    public String getLicenseEndDate() throws SCMException { return licenseInfos().optString("endDate"); }
    
    /** 
     * Disconnect the token, freeing the reader for other uses
     * @throws SCMException 
     * @see com.fenlelia.scmapi.SCMException
     */
    public void disconnect() throws SCMException {
        try {
            String param = reader.getEnv().getEnvId() + "&token=" + handle;
            // A body that is not a JSON object ends as an SCMException; its content is otherwise
            // unused.
            new JSONObject(SCMEnvironment.sendGetRequest("/dyn/disconnect?env=", reader.getEnv().getPort(), param));
        } catch (SCMException e) {
            throw e;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }        
    }
 
    /** 
     * Retrieve the list of objects stored in the Token
     * @return the list of objects stored in the Token
     * @throws SCMException 
     * @see com.fenlelia.scmapi.SCMException
     */
    public List<TokenObject> getObjects() throws SCMException
    {
        try
        {
            String param = reader.getEnv().getEnvId() + "&token=" + handle;
            JSONArray objs = new JSONObject(SCMEnvironment.sendGetRequest("/dyn/get_token_objects?env=", reader.getEnv().getPort(), param)).getJSONArray("objects");
            List<TokenObject> list = new ArrayList<TokenObject>();
            for (int i=0; i<objs.length(); i++)
            {
                JSONObject obj = objs.getJSONObject(i);
                // Objects of any other type are skipped. A missing "type" key throws, which ends
                // as an SCMException.
                if (obj.getString("type").equals("certificate"))
                    list.add(new Certificate(obj, this));
                else if (obj.getString("type").equals("publicKey"))
                    list.add(new PublicKey(obj, this));
                else if (obj.getString("type").equals("privateKey"))
                    list.add(new PrivateKey(obj, this));
            }
            return list;
        } catch (SCMException e) {
            throw e;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }
 
    /** 
     * Generate a key pair of the given length in the Token
     * @return the [PublicKey, PrivateKey] pair
     * @throws SCMException 
     * @see com.fenlelia.scmapi.SCMException
     */
    public KeyPair generateKeyPair(int keyLength) throws SCMException
    {
    	try
    	{
    		// keyLength travels in the query string, and the POST body is only a newline.
    		String param = getReader().getEnv().getEnvId() + "&token=" + handle +
    				"&keyLength=" + keyLength;
    		JSONObject r = new JSONObject(SCMEnvironment.sendPostRequest("/dyn/generate_keypair?env=", getReader().getEnv().getPort(), param, "\n".getBytes(Charset.forName("UTF-8")), "text/plain;charset=UTF-8"));
    		return new KeyPair(new PublicKey(r.getJSONObject("publicKey"), this), new PrivateKey(r.getJSONObject("privateKey"), this));
    	} catch (SCMException e) {
    		throw e;
    	} catch (Exception e) {
    		throw new SCMException("SCWS communication error", e);
    	}
    }
    
    /** 
     * Import the objects contained in the given buffer into the Token, using the optional password
     * @return the new objects list
     * @throws SCMException 
     */
    public List<TokenObject> importObject(byte buf[], String passwd) throws SCMException {
    	try {
    		// The boundary must not occur in buf or passwd. The current time inside it varies it
    		// on every call.
    		final String boundaryString = "===fkdjmqfkdjfmqkjfdmkljfqsdfqsdfqs" + System.currentTimeMillis() + "djfkqmjfklqdjfmkqljdfqkfsdfhjkhjljfm===";
    		String param = getReader().getEnv().getEnvId() + "&token=" + handle();
    		// The body is the "file" part holding buf, then a "password" part only when passwd is
    		// non-null, then the closing boundary. Each delimiter after the first starts with
    		// CRLF.
    		String seg1 = "--" + boundaryString + "\r\n" +
    				"Content-Disposition: form-data; name=\"file\"" + "\r\n" +
    				"\r\n";
    		String seg3 = "\r\n--" + boundaryString + "--\r\n";

    		byte[] data;
    		if (passwd == null) {
    			data = Util.bufConcat(seg1.getBytes(Charset.forName("UTF-8")), buf, seg3.getBytes(Charset.forName("UTF-8")));
    		}
    		else {
    			String seg2 = "\r\n--" + boundaryString + "\r\n" +
    					"Content-Disposition: form-data; name=\"password\"" + "\r\n" +
    					"\r\n" +
    					passwd;
    			data = Util.bufConcat(seg1.getBytes(Charset.forName("UTF-8")), buf, seg2.getBytes(Charset.forName("UTF-8")), seg3.getBytes(Charset.forName("UTF-8")));
    		}

    		JSONObject r = new JSONObject(SCMEnvironment.sendPostRequest("/dyn/import_objects?env=", getReader().getEnv().getPort(), param, data, "multipart/form-data; boundary="+boundaryString));
    		List<TokenObject> objs = new ArrayList<TokenObject>();
    		// Every response entry is taken as an object. Any type other than certificate or
    		// publicKey becomes a PrivateKey, and a non-object value ends as an SCMException.
    		for (Iterator<?> it = r.keys(); it.hasNext();) {
    			String key = (String)it.next();
    			if (r.optJSONObject(key).optString("type").equals("certificate")) objs.add(new Certificate(r.optJSONObject(key), this));
    			else if (r.optJSONObject(key).optString("type").equals("publicKey")) objs.add(new PublicKey(r.optJSONObject(key), this));
    			else objs.add(new PrivateKey(r.optJSONObject(key), this));

    		}
    		return objs;
    	} catch (SCMException e) {
    		throw e;
    	} catch (Exception e) {
    		throw new SCMException("SCWS communication error", e);
    	}
    }
    
    /** 
     * Removes the objects from the Token. The objects list shall be retrieved from the Token by the call to getObjects(), and may have been filtered
     * @throws SCMException 
     * @see com.fenlelia.scmapi.SCMException
     */
    public void removeObjects(TokenObject... objs) throws SCMException {
        // Handles are joined with commas, e.g. "3" and "9" give "3,9"; no objects give an empty
        // list. The request names objects and env but not this token's handle.
        String handles = "";
        for (TokenObject o : objs)
            if (handles.equals("")) handles += o.handle();
            else handles += "," + o.handle();
        try {
            String param = reader.getEnv().getEnvId() + "&objects=" + handles;
            SCMEnvironment.sendGetRequest("/dyn/delete_objects?env=", reader.getEnv().getPort(), param);
        } catch (SCMException e) {
            throw e;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }
}
