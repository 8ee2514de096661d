// Stand-in for the ad SDK com.tapsdk.tapad.group (see README.md): the container a native ad is
// registered in.
package com.tapsdk.tapad.group.views;

import android.content.Context;
import android.widget.FrameLayout;

public class DirichletAdNativeContainer extends FrameLayout {
  public DirichletAdNativeContainer(Context context) {
    super(context);
  }
}
