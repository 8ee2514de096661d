// Stand-in for the ad SDK com.tapsdk.tapad.group (see README.md): only the members the bridge calls.
// What it serves for each space comes from a properties file: the one named by the setting
// tapad.stub.data, else tapad-stub.properties shipped in this jar. Like an SDK, it answers later on
// the main thread, never inside the call.
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class DirichletAdNative {
  private static final Handler main = new Handler(Looper.getMainLooper());

  private final Activity activity;

  DirichletAdNative(Activity activity) {
    this.activity = activity;
  }

  public interface NativeFeedAdListener {
    void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads);

    void onError(int code, String message);
  }

  public interface BannerAdListener {
    void onBannerAdLoad(DirichletBannerAd ad);

    void onError(int code, String message);
  }

  public interface InterstitialAutoAdListener {
    void onAdShow();

    void onAdClick();

    void onAdClose();

    void onError(int code, String message);
  }

  public void loadNativeFeedAd(DirichletAdRequest request, NativeFeedAdListener listener) {
    answer(request, listener::onError, (data, space) -> listener.onNativeFeedAdLoad(
        Collections.singletonList(new DirichletNativeFeedAd(activity, data, space))));
  }

  public void loadBannerAd(DirichletAdRequest request, BannerAdListener listener) {
    answer(request, listener::onError, (data, space) -> listener.onBannerAdLoad(
        new DirichletBannerAd(activity, data.getProperty(space + ".title"),
            request.acceptedWidth, request.acceptedHeight)));
  }

  /** The ad's screen is DirichletInterstitialActivity, started from the given activity. */
  public void showInterstitialAutoAd(
      DirichletAdRequest request, Activity from, InterstitialAutoAdListener listener) {
    answer(request, listener::onError, (data, space) -> {
      DirichletInterstitialActivity.pending = listener;
      from.startActivity(new Intent(from, DirichletInterstitialActivity.class)
          .putExtra("title", data.getProperty(space + ".title")));
    });
  }

  private interface ErrorListener {
    void onError(int code, String message);
  }

  private interface Served {
    void serve(Properties data, String space);
  }

  /** Answers later on the main thread: the request's error, or what its space serves. */
  private static void answer(DirichletAdRequest request, ErrorListener errors, Served served) {
    main.post(() -> {
      Properties data = data();
      String space = String.valueOf(request.spaceId);
      if (!failed(data, space, errors)) {
        served.serve(data, space);
      }
    });
  }

  /** A space with an error entry ("code message"), or with no entry at all, fails the request. */
  private static boolean failed(Properties data, String space, ErrorListener listener) {
    String error = data.getProperty(space + ".error");
    if (error != null) {
      String[] parts = error.trim().split("\\s+", 2);
      listener.onError(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : "");
      return true;
    }
    if (data.getProperty(space + ".title") == null) {
      listener.onError(-1, "no ad for space " + space);
      return true;
    }
    return false;
  }

  private static Properties data() {
    Properties data = new Properties();
    String file = System.getProperty("tapad.stub.data");
    try (InputStream input = file != null
        ? new FileInputStream(file)
        : DirichletAdNative.class.getResourceAsStream("/tapad-stub.properties")) {
      data.load(new InputStreamReader(input, StandardCharsets.UTF_8));
    } catch (IOException error) {
      throw new IllegalStateException("Ad stand-in data unreadable: " + file, error);
    }
    return data;
  }
}
