// Stand-in for the ad SDK com.tapsdk.tapad.group (see README.md): a feed ad read from the stand-in's
// data. Show when the registered container is attached, click when a registered view is tapped; the
// logo goes into the container with the given layout params. In image mode 2 getAdView() is a view
// standing in for the video: it reports prepared, then start, once it is laid out. Nothing is
// reported after destroy.
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class DirichletNativeFeedAd {
  private static final Handler main = new Handler(Looper.getMainLooper());

  private final Activity activity;
  private final String title;
  private final String description;
  private final String icon;
  private final List<ImageInfo> images = new ArrayList<>();
  private final int mode;
  private final ComplianceInfo compliance;
  private View video;
  private FrameLayout.LayoutParams logoLayout;
  private VideoAdListener videoListener;
  private AdInteractionListener interaction;
  private boolean destroyed;

  public interface VideoAdListener {
    void onVideoPrepared(DirichletNativeFeedAd ad);

    void onVideoStart(DirichletNativeFeedAd ad);

    void onVideoPause(DirichletNativeFeedAd ad);

    void onVideoError(DirichletNativeFeedAd ad, int code, String message);
  }

  public interface AdInteractionListener {
    void onAdShow(DirichletNativeFeedAd ad);

    void onAdClick(View view, DirichletNativeFeedAd ad);
  }

  public DirichletNativeFeedAd(Activity activity, Properties data, String space) {
    this.activity = activity;
    title = data.getProperty(space + ".title");
    description = data.getProperty(space + ".description");
    icon = data.getProperty(space + ".icon");
    for (String image : data.getProperty(space + ".images", "").trim().split("\\s+")) {
      if (!image.isEmpty()) {
        images.add(new ImageInfo(image, 0, 0));
      }
    }
    mode = Integer.parseInt(data.getProperty(space + ".mode", "1").trim());
    compliance = data.getProperty(space + ".developer") == null ? null : new ComplianceInfo(
        data.getProperty(space + ".developer"),
        data.getProperty(space + ".version"),
        data.getProperty(space + ".privacy"),
        data.getProperty(space + ".permission"),
        data.getProperty(space + ".function"));
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getIconUrl() {
    return icon;
  }

  public List<ImageInfo> getImageInfoList() {
    return images;
  }

  public int getImageMode() {
    return mode;
  }

  public ComplianceInfo getComplianceInfo() {
    return compliance;
  }

  public View getAdView() {
    if (mode != 2 || video != null) {
      return video;
    }
    // The video here is a plain dark View that plays nothing, unlike the SDK, which plays the ad's
    // video; this stub calls onVideoPrepared and then onVideoStart once, right after the first
    // layout with a nonzero size, and never calls onVideoPause or onVideoError.
    video = new View(activity) {
      private boolean started;

      @Override
      protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (started || right <= left || bottom <= top) {
          return;
        }
        started = true;
        main.post(() -> {
          if (!destroyed && videoListener != null) {
            videoListener.onVideoPrepared(DirichletNativeFeedAd.this);
            videoListener.onVideoStart(DirichletNativeFeedAd.this);
          }
        });
      }
    };
    video.setBackgroundColor(0xFF101010);
    return video;
  }

  public void setVideoAdListener(VideoAdListener listener) {
    videoListener = listener;
  }

  public void setLogoLayoutParams(FrameLayout.LayoutParams layout) {
    logoLayout = layout;
  }

  public void registerViewForInteraction(
      Activity activity,
      ViewGroup container,
      List<View> clickViews,
      List<View> creativeViews,
      AdInteractionListener listener) {
    interaction = listener;
    TextView logo = new TextView(activity);
    logo.setText("AD");
    logo.setTextSize(8);
    logo.setGravity(Gravity.CENTER);
    logo.setTextColor(Color.WHITE);
    logo.setBackgroundColor(0xFF777777);
    container.addView(logo, logoLayout != null
        ? logoLayout
        : new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT));
    List<View> views = new ArrayList<>(clickViews);
    views.addAll(creativeViews);
    for (View view : views) {
      view.setOnClickListener(clicked -> {
        if (!destroyed) {
          interaction.onAdClick(clicked, this);
        }
      });
    }
    Runnable show = () -> {
      if (!destroyed) {
        interaction.onAdShow(this);
      }
    };
    if (container.isAttachedToWindow()) {
      main.post(show);
    } else {
      container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
          container.removeOnAttachStateChangeListener(this);
          main.post(show);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
        }
      });
    }
  }

  public void destroy() {
    destroyed = true;
  }
}
