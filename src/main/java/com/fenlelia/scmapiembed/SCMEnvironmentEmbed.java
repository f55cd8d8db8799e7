/*
 * Supplies an SCM environment for the embedded server: it takes the port recorded by SCMHelper and
 * uses the id of a newly created native environment, and its wait-for-token dialog hooks do
 * nothing.
 */
package com.fenlelia.scmapiembed;

import android.app.Activity;
import android.content.Context;

import com.fenlelia.scmapi.SCMEnvironment;
import com.fenlelia.scmapi.SCMException;
import com.fenlelia.scmiddleware.SCWSSystem;

/**
 * Class representing environment for usage of embedded SCWS
 *
 */
public class SCMEnvironmentEmbed extends SCMEnvironment {

  public SCMEnvironmentEmbed() throws SCMException {
    super(null);
  }

  @Override
  protected void initEnv(Context context) {
    // Still -1 unless SCMHelper.activityCreated has already started the server.
    port = SCMHelper.getServerPort();
    envId = SCWSSystem.getEnvironmentId(SCWSSystem.newEnvironment());
  }

  @Override
  public void openWaitForTokenDialog(Activity currentActivity) {
  }

  @Override
  public void dismissWaitForTokenDialog() throws SCMException {
  }
}
