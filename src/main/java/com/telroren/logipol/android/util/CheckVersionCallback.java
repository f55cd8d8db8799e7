package com.telroren.logipol.android.util;

public interface CheckVersionCallback {

    public void onUpdateVersion(long timestampServeur,String apk,int versionMuma,int valistes,boolean force) ;

    public void setCalback(CameraTelrorenCalback tag) ;

}
