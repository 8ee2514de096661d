// Stand-in for the ad SDK com.tapsdk.tapad.group (see README.md): only the members the bridge calls.
package com.tapsdk.tapad.group;

import android.app.Activity;

public final class DirichletAdManager {
  private static final DirichletAdManager instance = new DirichletAdManager();

  public static DirichletAdManager get() {
    return instance;
  }

  public DirichletAdNative createAdNative(Activity activity) {
    return new DirichletAdNative(activity);
  }
}
