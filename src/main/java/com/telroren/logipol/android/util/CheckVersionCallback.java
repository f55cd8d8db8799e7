/*
 * Receives a version check's result: server timestamp, APK name, versions, install flag.
 */
package com.telroren.logipol.android.util;

public interface CheckVersionCallback {

    public void onUpdateVersion(long timestampServeur,String apk,int versionMinimum,int versionInstallee,boolean force) ;

    public void setCallback(CameraTelrorenCallback callback) ;

}
