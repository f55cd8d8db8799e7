/*
 * Carries failures from the local SCWS HTTP calls. When the server answers 500 with a JSON body,
 * the two-argument constructor keeps its errString and errVal and appends the code to the message.
 * The other constructors wrap only a message or a cause, so callers tell server-side errors from
 * communication failures by checking getErrorCode() against the constants.
 */
package com.fenlelia.scmapi;

/**
 * Errors thrown by SCWS are thrown using this class
 */
public class SCMException extends Exception {

    /**
     * Codes to compare with getErrorCode(); only the two-argument constructor sets a value that
     * can match them.
     */
    public static final int CKR_HOST_MEMORY = 2;
    public static final int CKR_GENERAL_ERROR = 5;
    public static final int CKR_FUNCTION_FAILED = 6;
	public static final int CKR_ATTRIBUTE_READ_ONLY = 16;
	public static final int CKR_ATTRIBUTE_SENSITIVE = 17;
	public static final int CKR_ATTRIBUTE_TYPE_INVALID = 18;
	public static final int CKR_DEVICE_ERROR = 48;
	public static final int CKR_DEVICE_MEMORY = 49;
	public static final int CKR_DEVICE_REMOVED = 50;
	public static final int CKR_ENCRYPTED_DATA_INVALID = 64;
	public static final int CKR_ENCRYPTED_DATA_LEN_RANGE = 65;
	public static final int CKR_FUNCTION_CANCELED = 80;
	public static final int CKR_FUNCTION_NOT_SUPPORTED = 84;
	public static final int CKR_KEY_SIZE_RANGE = 98;
	public static final int CKR_KEY_TYPE_INCONSISTENT = 99;
	public static final int CKR_KEY_FUNCTION_NOT_PERMITTED = 104;
	public static final int CKR_KEY_UNEXTRACTABLE = 106;
	public static final int CKR_MECHANISM_INVALID = 112;
	public static final int CKR_MECHANISM_PARAM_INVALID = 113;
	public static final int CKR_PIN_INCORRECT = 160;
	public static final int CKR_PIN_INVALID = 161;
	public static final int CKR_PIN_LEN_RANGE = 162;
	public static final int CKR_PIN_EXPIRED = 163;
	public static final int CKR_PIN_LOCKED = 164;
	public static final int CKR_SIGNATURE_INVALID = 192;
	public static final int CKR_SIGNATURE_LEN_RANGE = 193;
	public static final int CKR_TOKEN_NOT_PRESENT = 224;
	public static final int CKR_TOKEN_NOT_RECOGNIZED = 225;
	public static final int CKR_TOKEN_WRITE_PROTECTED = 226;
	public static final int CKR_USER_ALREADY_LOGGED_IN = 0x00000100;
	public static final int CKR_USER_NOT_LOGGED_IN = 0x00000101;
	public static final int CKR_USER_PIN_NOT_INITIALIZED = 0x00000102;
	public static final int CKR_USER_TYPE_INVALID = 0x00000103;
	public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 0x00000104;
	public static final int CKR_USER_TOO_MANY_TYPES = 0x00000105;
	public static final int CKR_INFORMATION_SENSITIVE = 368;
	
    /**
     * Stays null and errCode stays 0 unless the two-argument constructor ran.
     */
    private String stringCode;
    private int errCode;

    public SCMException(String eString, int eCode) {
        // The message joins text and code, so ("err", 160) gives "err[160]".
        super(eString+"["+Integer.toString(eCode)+"]"); 
        this.stringCode = eString;
        this.errCode = eCode;
    }

    /**
     * Used for failures without a server code, such as "Communication failed", so getErrorCode()
     * returns 0.
     */
    public SCMException(String actionDescription) {
            super(actionDescription); 
    }

    /**
     * Keeps the underlying cause, such as an IOException or JSONException, for getCause().
     */
    public SCMException(String actionDescription, Exception ex) {
            super(actionDescription, ex); 
    }

    public SCMException(Exception ex) {
            super(ex); 
    }

    /** 
     * returns the error CK_RV string code returned by SCWS or by PKCS 11 (see PKCS 11 specification for more details)
     */
    public String getStringCode() { return stringCode; }
    /** 
     * returns the CK_RV error code returned by SCWS or by PKCS 11 (see PKCS 11 specification for more details)
     */
    public int getErrorCode() {return errCode;}
}
