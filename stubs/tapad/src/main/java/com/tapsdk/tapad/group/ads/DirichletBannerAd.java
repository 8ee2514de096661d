// Stand-in for the ad SDK com.tapsdk.tapad.group (see README.md): a banner of the accepted size
// with the ad's title and a close control; show when attached, click when tapped, close from its
// close control. Nothing is reported after destroy.
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class DirichletBannerAd {
  private final Activity activity;
  private final String title;
  private final int width;
  private final int height;
  private View view;
  private BannerInteractionListener listener;

  public interface BannerInteractionListener {
    void onAdShow();

    void onAdClick();

    void onAdClose();
  }

  public DirichletBannerAd(Activity activity, String title, int width, int height) {
    this.activity = activity;
    this.title = title;
    this.width = width;
    this.height = height;
  }

  public void setBannerInteractionListener(BannerInteractionListener listener) {
    this.listener = listener;
  }

  /**
   * This stub's banner is a blue bar of its own holding only the title text and a close control,
   * where the SDK's banner view shows the creative of the ad it served.
   */
  public View getBannerView() {
    if (view != null) {
      return view;
    }
    int padding = Math.round(8 * activity.getResources().getDisplayMetrics().density);
    LinearLayout banner = new LinearLayout(activity);
    banner.setGravity(Gravity.CENTER_VERTICAL);
    banner.setBackgroundColor(0xFF2D6CDF);
    banner.setMinimumWidth(width);
    banner.setMinimumHeight(height);
    banner.setPadding(padding, padding, padding, padding);
    TextView text = new TextView(activity);
    text.setText(title);
    text.setTextColor(Color.WHITE);
    banner.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
    TextView close = new TextView(activity);
    close.setText("×");
    close.setContentDescription("close");
    close.setTextColor(Color.WHITE);
    close.setTextSize(18);
    close.setOnClickListener(clicked -> {
      if (listener != null) {
        listener.onAdClose();
      }
    });
    banner.addView(close);
    banner.setOnClickListener(clicked -> {
      if (listener != null) {
        listener.onAdClick();
      }
    });
    banner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View attached) {
        attached.post(() -> {
          if (listener != null) {
            listener.onAdShow();
          }
        });
      }

      @Override
      public void onViewDetachedFromWindow(View detached) {
      }
    });
    view = banner;
    return view;
  }

  public void destroy() {
    listener = null;
  }
}
