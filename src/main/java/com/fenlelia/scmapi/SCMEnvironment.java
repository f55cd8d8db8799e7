package com.fenlelia.scmapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The SCMEnvironment class should be implemented once in each application: it is used to connect to SCWS and initialize the list of Readers and Tokens available to the application; it implements Reader events listeners that are triggered whenever a derived API object might have changed
 */
public class SCMEnvironment {

	/**
	 * PKCS#11 token flag bits, tested against the "flags" field of token info. For example, flags
	 * 0x400 has CKF_TOKEN_INITIALIZED set.
	 */
	final static int CKF_RNG = 0x00000001; 
	final static int CKF_WRITE_PROTECTED = 0x00000002; 
	final static int CKF_LOGIN_REQUIRED = 0x00000004; 
	final static int CKF_USER_PIN_INITIALIZED = 0x00000008; 
	final static int CKF_RESTORE_KEY_NOT_NEEDED = 0x00000020; 
	final static int CKF_CLOCK_ON_TOKEN = 0x00000040;  
	final static int CKF_PROTECTED_AUTHENTICATION_PATH = 0x00000100; 
	final static int CKF_DUAL_CRYPTO_OPERATIONS = 0x00000200; 
	final static int CKF_TOKEN_INITIALIZED = 0x00000400; 
	final static int CKF_SECONDARY_AUTHENTICATION = 0x00000800; 
	final static int CKF_USER_PIN_COUNT_LOW = 0x00010000; 
	final static int CKF_USER_PIN_FINAL_TRY = 0x00020000; 
	final static int CKF_USER_PIN_LOCKED = 0x00040000; 
	final static int CKF_USER_PIN_TO_BE_CHANGED = 0x00080000; 
	final static int CKF_SO_PIN_COUNT_LOW = 0x00100000; 
	final static int CKF_SO_PIN_FINAL_TRY = 0x00200000; 
	final static int CKF_SO_PIN_TO_BE_CHANGED = 0x00800000; 
	
	/**
	 * -1 means no environment was obtained; the constructor throws in that case.
	 */
	protected int port = -1;
	protected String envId;
    private List<Reader> readers;
    private List<ReaderEvents> listeners = new ArrayList<ReaderEvents>();

    static String sendGetRequestString(String request, int port, String param) throws SCMException, IOException, JSONException
    {
        HttpURLConnection con;
        
        // get_challenge takes no environment, so param is left off. Every other request appends
        // param to its query prefix, e.g. "/dyn/get_readers?env=" + envId.
        if (request.equals("/dyn/get_challenge"))
            con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + request).openConnection();
        else
            con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + request + param).openConnection();
        
        // Event polls time out after 15 s so the loop comes back regularly. All other GETs allow
        // 90 s.
        if (request.equals("/dyn/get_event?env=")) {
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
        }
        else {
            con.setConnectTimeout(90000);
            con.setReadTimeout(90000);
        }
        con.setRequestMethod("GET");
        con.setRequestProperty("Content-Type", "application/json");
        int code = con.getResponseCode();
        // On 200 the body comes from the input stream, otherwise from the error stream. Lines are
        // joined without their line breaks.
        BufferedReader in = new BufferedReader(new InputStreamReader(
                    (code == 200) ? con.getInputStream() : con.getErrorStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        if (code == 200) {
            return response.toString();
        }
        else if ((code == 500) && (con.getHeaderField("Content-Type").equals("application/json")))
        {
            JSONObject obj = new JSONObject(response.toString());
            throw new SCMException(obj.optString("errString"), obj.optInt("errVal"));
        }
        else if (code == 400) 
            throw new InvalidParameterException();
        else
            throw new SCMException("Communication failed");
	}
    
    static JSONTokener sendGetRequest(String request, int port, String param) throws SCMException, IOException, JSONException
    {
        return new JSONTokener(sendGetRequestString(request, port, param));
    }

    static JSONTokener sendPostRequest(String request, int port, String param, byte[] body, String type) throws SCMException, IOException, JSONException
    {
        HttpURLConnection con;
        
        // The body is written with the given content type before the status is read. Statuses 200,
        // 500 and 400 are mapped as in sendGetRequestString.
        con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + request + param).openConnection();

        con.setConnectTimeout(90000);
        con.setReadTimeout(90000);
     
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setRequestProperty("Content-Type", type);

        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.write(body);
        wr.flush();
        wr.close();

        int code = con.getResponseCode();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                    (code == 200) ? con.getInputStream() : con.getErrorStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        if (code == 200) {
            return new JSONTokener(response.toString());
        }
        else if ((code == 500) && (con.getHeaderField("Content-Type").equals("application/json")))
        {
            JSONObject obj = new JSONObject(response.toString());
            throw new SCMException(obj.optString("errString"), obj.optInt("errVal"));
        }
        else if (code == 400) 
            throw new InvalidParameterException();
        return null;
    }
    
    String getEnvId() {return envId;}
    int getPort() {return port;}

    // Create environment from the scmiddleware broadcast
    protected void initEnv(Context context) {
        // Asks the middleware's receiver for an environment through an ordered broadcast. Its
        // result data has the form "port|envId".
        final Object monitor = new Object();
        // The result receiver runs on its own handler thread. On the caller's looper, its callback
        // could not run until wait returned.
        final HandlerThread thread = new HandlerThread("SCWS environment connection thread");
        thread.start();
        // The monitor is held from before the broadcast until wait releases it. So the receiver's
        // notify cannot run before this thread is waiting.
        synchronized (monitor) {
            Intent intent = new Intent("com.fenlelia.scmiddleware.intent.action.CREATE_ENV");
            intent.setComponent(new ComponentName("com.fenlelia.scmiddleware", "com.fenlelia.scmiddleware.BroadcastReceiver"));
            context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String res = getResultData();
                    if (res != null) {
                        String[] s = res.split("\\|");
                        try {
                            // envId is read before port is parsed, so a result without "|" throws
                            // here and port stays -1. Any parse failure is ignored.
                            envId = s[1];
                            port = Integer.parseInt(s[0]);
                        } catch (Throwable e) {}
                    }
                    synchronized (monitor)
                    {
                        monitor.notify();
                    }
                }
            }, new Handler(thread.getLooper()), -1, null, null);
            // Waits at most 2 s, and may return without a notify. Failure is seen only as port
            // still being -1.
            try{ monitor.wait(2000); } catch(InterruptedException e){}
        }
        thread.quit();
    }
    
    /** 
     * Opens a connection with SCWS
     * @throws SCMException 
     */
    public SCMEnvironment(Context context) throws SCMException {
        initEnv(context);
        if (port == -1) {
            throw new SCMException("Unable to connect to SCWS");
        }
        
        try {
            JSONArray readerList = new JSONArray(sendGetRequest("/dyn/get_readers?env=", port, envId));
            readers = new ArrayList<Reader>();
            for (int i=0; i<readerList.length(); i++)
                readers.add(new Reader(this, readerList.getJSONObject(i)));
            
            // Polls get_event forever on a separate thread. Each call returns within its 15 s
            // timeout, and any error, timeouts included, is ignored before polling again.
            // Listeners are therefore called on this thread, and only events holding a "reader"
            // object are handled.
            new Thread(){public void run(){
                while (true)
                {
                    try {
                        JSONObject obj = new JSONObject(sendGetRequest("/dyn/get_event?env=", getPort(), getEnvId())).optJSONObject("reader");
                        if (obj != null) {
                            updateReaderList(obj);
                        }
                    } catch (Exception e) {}
                }
            }}.start();
        } catch (SCMException e) {
            throw e;
        } catch (Exception e) {
            throw new SCMException("SCWS communication error", e);
        }
    }
    
    /** 
     * Returns the reader with given name
     * @return the reader having given name
     * @see com.fenlelia.scmapi.Reader#getName() 
     * @see com.fenlelia.scmapi.Reader
     */
    public Reader getReader(String name)
    {
        for (int i=0; i<readers.size(); i++)
            if (name != null ? name.equals(readers.get(i).getName()) : readers.get(i).getName() == null)
                return readers.get(i);
        return null;
    }

    /** 
     * Returns the list of connected Readers
     * @return the list of connected Readers
     * @see com.fenlelia.scmapi.Reader
     */
    public List<Reader> getReaders() {return readers;}

    /** 
     * Open the WaitForToken dialog : it locks the android UI until the user cancels the dialog or a token is found in one of the reader
     * @see com.fenlelia.scmapi.Reader
     * @see com.fenlelia.scmapi.Reader#getToken()
     * @see com.fenlelia.scmapi.Token
     */
    public void openWaitForTokenDialog(Activity context)
    {
    	Intent intent = new Intent("com.fenlelia.scmiddleware.intent.action.WAIT_FOR_TOKEN");
    	intent.putExtra("env", envId);
    	context.startActivity(intent);
    }

    /** 
     * Close the WaitForToken dialog, if it is displayed. It may be called from an OnReaderStateChanged listener, as an example.
     * @throws SCMException 
     * @see com.fenlelia.scmapi.Reader
     * @see com.fenlelia.scmapi.SCMException
     */
    public void dismissWaitForTokenDialog() throws SCMException
    {
    	try {
    		// The response body is unused; only errors are reported.
    		sendGetRequest("/dyn/close_waitfortoken?env=", port, envId);
    	} catch (SCMException e) {
    		throw e;
    	} catch (Exception e) {
    		throw new SCMException("SCWS communication error", e);
    	}
    }
    
    // Update the reader list when an event is triggered
    private void updateReaderList(JSONObject readerInfos) {
        // An unknown name adds a reader and fires onReaderAdded. A known reader whose state
        // changed fires onReaderRemoved if its status is now "unavailable", else
        // onReaderStateChanged. An unchanged state fires nothing.
        boolean sendEvent = true;
        
        String readerName = readerInfos.optString("name");
    	// Look for the corresponding reader
        int k;
        Reader r = null;
        for (k=0; k<readers.size(); k++) {
            if (readers.get(k).getName().equals(readerName))
            {
            	r = readers.get(k);
            	
            	// check if the event should be sent (only if something changed)
            	sendEvent = !r.stateEquals(readerInfos);
            	
            	// update the readerDetails content
            	r.readerInfos = readerInfos;
                break;
            }
        }
    	
    	// if the reader does not exists in our list, add it
    	if (r==null) {
        	Log.i("idoss", "Reader added: "+readerName);
    		r = new Reader(this, readerInfos);
    		readers.add(r);
            for (ReaderEvents l : listeners)
            	l.onReaderAdded(r);
        }
    	else if (sendEvent)
    	{
         	// The status comes from the infos stored just above, so removal reacts to the new
         	// state. k still indexes this reader, because the loop broke on it.
         	if (r.getStatus() == Status.UNAVAILABLE) {
         		readers.remove(readers.get(k));
         		Log.i("idoss", "Reader removed: "+readerName);
         		for (ReaderEvents l : listeners)
         			l.onReaderRemoved(r);
         	}
         	else {
			   	Log.i("idoss", "Reader state changed: "+readerName);
				Log.i("idoss", "  Listeners count: "+Integer.toString(listeners.size()));
         		for (ReaderEvents l : listeners) {
				    Log.i("idoss", "   Listener notified: "+l.getClass().getName());
         			l.onReaderStateChanged(r);
				}
         	} 		
       	}
    	
    	if (!sendEvent)
    		Log.i("idoss", "Reader event skipped: state did not change");
    }
    
    /** 
     * Add a Reader event listener: it will be called each time one of the readers state changes in an "interesting" way. See ReaderEvents class overview
     * @see com.fenlelia.scmapi.Reader
     * @see com.fenlelia.scmapi.ReaderEvents
     * @see com.fenlelia.scmapi.Token
     */
    public void addReaderEventListener(ReaderEvents l) { listeners.add(l); }

    /** 
     * Remove a previously added Reader event listener: it will not be called again unless re registered
     * @see com.fenlelia.scmapi.Reader
     * @see com.fenlelia.scmapi.ReaderEvents
     * @see com.fenlelia.scmapi.Token
     */
    public void removeReaderEventListener(ReaderEvents l) { listeners.remove(l); }

}
