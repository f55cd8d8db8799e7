/*
 * Builds requests for a provisioning web service on top of WS. Each constructor points the
 * instance at URL plus "/software". Each public method fills a list of NameValuePair parameters
 * and hands it to setCommande under a command name. Commands that only send parameters pass 1 as
 * the second argument. uploadConfig and uploadLog first attach a JSONObject with setObjet and then
 * pass 2.
 */
package com.telroren.logipol.android.util;

import android.content.Context;

import com.telroren.logipol.android.logipolve.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WSServiceLogipol extends WS{

    /**
     * Not final, and read only in the constructors, so a new value reaches only instances built
     * afterwards.
     */
    public static String URL = "http://provisioning.example";

    public WSServiceLogipol(Context context, String codeAppelWS) {
        super(context, codeAppelWS);
        setUrl(URL + "/software");
    }

    public WSServiceLogipol(Context context, String codeAppelWS, String servicePath, List<NameValuePair> nvpList, long mode, JSONObject objet) {
        super(context, codeAppelWS, servicePath, nvpList, mode, objet);
        setUrl(URL + "/software");
    }

    public void test(String applicationName){
        List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
        // Both identifiers are read from Constants when test runs, not when the instance is built.
        nvpList.add(new NameValuePair("imei", Constants.IMEI));
        nvpList.add(new NameValuePair("termId", Constants.ANDROID_ID));
        nvpList.add(new NameValuePair("applicationName", applicationName));
        setCommande("testService", 1,nvpList);
    }

    public void checkUpdate(long tsVersion, int numVersion, String apk, boolean dev){
        List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
        nvpList.add(new NameValuePair("tsVersion", tsVersion));
        nvpList.add(new NameValuePair("numVersion", numVersion));
        nvpList.add(new NameValuePair("apk", apk));
        nvpList.add(new NameValuePair("dev", dev));
        setCommande("checkUpdate", 1,nvpList);
    }

    public void uploadConfig(int version, JSONObject objet){
        List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
        nvpList.add(new NameValuePair("version", version));
        setObjet(objet);
        setCommande("uploadConfig", 2, nvpList);
    }

    public void uploadLog(JSONObject objet){
        List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
        setObjet(objet);
        setCommande("uploadLogs", 2,nvpList);
    }
}
