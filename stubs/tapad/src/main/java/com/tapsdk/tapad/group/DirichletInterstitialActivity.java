// Stand-in for the ad SDK com.tapsdk.tapad.group (see README.md): the interstitial's own screen,
// with the ad, a click bar along its bottom and a close control. It reports show when it resumes,
// click from the click bar, and close when closed or when stopped without being closed (the user
// left the app).
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class DirichletInterstitialActivity extends Activity {
  static DirichletAdNative.InterstitialAutoAdListener pending;

  private DirichletAdNative.InterstitialAutoAdListener listener;

  private boolean shown;

  private boolean closed;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    listener = pending;
    pending = null;
    float density = getResources().getDisplayMetrics().density;
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF202833);
    TextView ad = new TextView(this);
    ad.setText(getIntent().getStringExtra("title"));
    ad.setTextColor(Color.WHITE);
    ad.setTextSize(20);
    root.addView(ad, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    TextView close = new TextView(this);
    close.setText("×");
    close.setContentDescription("close");
    close.setTextColor(Color.WHITE);
    close.setTextSize(24);
    close.setPadding((int) (12 * density), 0, (int) (12 * density), 0);
    close.setOnClickListener(view -> close());
    root.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
    TextView clickBar = new TextView(this);
    clickBar.setText("查看详情");
    clickBar.setContentDescription("click bar");
    clickBar.setGravity(Gravity.CENTER);
    clickBar.setTextColor(Color.WHITE);
    clickBar.setBackgroundColor(0xFF149B85);
    clickBar.setOnClickListener(view -> {
      if (listener != null) {
        listener.onAdClick();
      }
    });
    root.addView(clickBar, new FrameLayout.LayoutParams(
        -1, (int) (56 * density), Gravity.BOTTOM));
    setContentView(root);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!shown && listener != null) {
      shown = true;
      listener.onAdShow();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    close();
  }

  private void close() {
    if (closed) {
      return;
    }
    closed = true;
    finish();
    if (listener != null) {
      listener.onAdClose();
    }
  }
}
