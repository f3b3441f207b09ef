package com.garronix.customer.android;

import com.evsafen.sdk.tinker.BaseApplication;

/**
 * Tinker-based application proxy; the constructor arguments are passed straight to BaseApplication
 * and are not interpreted here.
 */
public class ProxyMainApplication
  extends BaseApplication
{
  public ProxyMainApplication()
  {
    super(7, "com.garronix.customer.android.MainApplication", "com.tencent.tinker.loader.TinkerLoader", false);
  }
}
