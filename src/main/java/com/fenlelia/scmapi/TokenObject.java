package com.fenlelia.scmapi;

import org.json.JSONObject;

/**
 * The TokenObject class allows to access data stored in the Token like certificate and keys
 * It derives to Certificate, PublicKey and PrivateKey object types
 * It is removed logically when Token instance is removed (but remains valid as long as you have a reference to it)
 * @see com.fenlelia.scmapi.Token#getObjects()
 * @see com.fenlelia.scmapi.Certificate
 * @see com.fenlelia.scmapi.PublicKey
 * @see com.fenlelia.scmapi.PrivateKey
 */

abstract public class TokenObject {

	private Token parent;
	private String handle;

	// Init the object data with given handle
	TokenObject(JSONObject objectInfos, Token parent) throws SCMException 
	{
		// A missing "handle" makes construction fail with SCMException. objectInfos is kept as
		// given.
		try
		{
			this.parent = parent;
			this.objectInfos = objectInfos;
			this.handle = objectInfos.getString("handle");
		} catch (Exception e) {
			throw new SCMException("Invalid Data Object");
		}
	}
    
	// Compare 2 TokenObject instances: returns true if both are the same in the token
	@Override
	public boolean equals (Object o) {
		// Equality and hash use only the handle, so separately fetched instances with the same
		// handle are equal. The parent token is not compared.
		if (!(o instanceof TokenObject))
			return false;
		return this.handle.equals(((TokenObject)o).handle);
	}
	@Override
	public int hashCode() { return handle.hashCode(); }
    /** 
     * Returns the Token (if available) associated with this TokenObject
     * @return the instance of Token that holds this TokenObject
     * @see com.fenlelia.scmapi.Token
     */
    public Token getParent() { return parent; }

    // returns the object handle
    String handle() { return handle; }

    /** 
     * Returns the TokenObject type: "certificate", "publicKey" or "privateKey"
     * @return the TokenObject type: "certificate", "publicKey" or "privateKey"
     */
	public String getType() { return objectInfos.optString("type"); }
    
    /** 
     * Returns the CK_ID of the TokenObject
     * @return the TokenObject CK_ID
     */
	public String getCkId() { return objectInfos.optString("ckId"); }

    /** 
     * Returns the CK_LABEL of the TokenObject
     * @return the TokenObject label
     */
	public String getCkLabel() { return objectInfos.optString("ckLabel"); }

    /** 
     * Returns the vslot of the TokenObject, if the object is owned by a PIN
     * @return the TokenObject vslot. 
     * If it is owned by PIN, the returned vslot is the index of the PIN in SCM
     * @see com.fenlelia.scmapi.Pin
     */
	public int getPinNumber() { return objectInfos.optInt("vslot"); }

	protected JSONObject objectInfos;
	protected JSONObject details = null;

	protected JSONObject getDetails() throws SCMException
	{
		// Fetched once per instance and cached. A response without "details" leaves the field
		// null, so the request repeats on the next call.
		if (details == null)
		{
			try
			{
				String param = getParent().getReader().getEnv().getEnvId() + "&object=" + handle();
				JSONObject ans = new JSONObject(SCMEnvironment.sendGetRequest("/dyn/get_object_data?env=", getParent().getReader().getEnv().getPort(), param));
				details = ans.optJSONObject("details");
			} catch (SCMException e) {
				throw e;				
			} catch (Exception e) {
				throw new SCMException("SCWS communication error", e);
			}
		}
		return details;
	}

	protected JSONObject getDetailsNoException()
	{
		// Rethrows an SCMException unchecked, as a RuntimeException with it as the cause.
		try {
			return getDetails();
		} catch (SCMException e) {
			throw new RuntimeException(e);
		}
	}
}
