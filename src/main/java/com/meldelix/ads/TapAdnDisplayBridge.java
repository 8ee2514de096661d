/*
 * Connects a caller to an ad SDK for three kinds of placement: a full-screen interstitial, a
 * banner and a native feed ad. It reports each outcome through Callback, tagged with the caller's
 * token. View work is posted to the host activity's main thread through ui. Static state holds the
 * host, the current feed and banner Surface, the interstitial token and attempt counters, a
 * per-slot cache of preloaded native ads and a shared bitmap cache. Native ads are preloaded per
 * slot, handed to an overlay box that is placed from bottom-left logical coordinates, and made
 * visible only once their posters or video are ready. Activity lifecycle tracking detects when the
 * app goes to the background, so an interstitial closed that way can be shown once more. Until
 * initialize stores a host, ui drops every request; destroyAll tears all of this state down.
 */
package com.meldelix.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.entities.ComplianceInfo;
import com.tapsdk.tapad.group.ads.entities.ImageInfo;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TapAdnDisplayBridge {
  /**
   * Only logged by initialize; no other code reads it.
   */
  private static final String nativeMediaVersion = "20261021-assets-v2-file-cache";

  /**
   * Receives every bridge event. The token is the caller's own, or 0 for bridge_error from ui. The
   * code is an SDK error code, -1 for bridge-side failures, 0 for plain notices, or a logical
   * height for banner_height. The message is never null, because emit replaces null with an empty
   * string.
   */
  public interface Callback {
    void onEvent(long token, String type, int code, String message);
  }

  /**
   * Deadline for a native ad's assets, counted from Surface.assetsStartedAt. The assetTimeout
   * runnable uses it, and so do the byte loops in downloadBitmap and the single retry in
   * loadImage. All of them share one 15 s budget and do not get one each.
   */
  private static final long nativeAssetsTimeoutMs = 15000L;

  /**
   * 30 min, or 1,800,000 ms. A preloaded ad held for this long or longer is destroyed instead of
   * being shown.
   */
  private static final long nativeFreshMs = 30L * 60L * 1000L;

  /**
   * The host activity is held weakly so the bridge does not keep it alive. When it is gone or
   * finishing, ui, ensurePreload and overlay all do nothing.
   */
  private static WeakReference<Activity> host = new WeakReference<>(null);

  /**
   * Created lazily by api() from the host at the time of first use, and reset to null by
   * destroyAll.
   */
  private static DirichletAdNative api;

  private static Callback callback;

  /**
   * Download threads shared by prefetch and loadImage. Each result is handed back to the main
   * looper with lifecycleHandler.post before it touches imageCache, a Surface's bitmaps or any
   * view.
   */
  private static final ExecutorService images
      = Executors.newFixedThreadPool(4);

  /**
   * One SlotCache per placement slot, each holding at most one preloaded ad. It is read and
   * written only on the main thread.
   */
  private static final Map<Long, SlotCache> nativeCache
      = new HashMap<>();

  /**
   * At most one delayed preload retry per slot, kept so that cancelRetry can remove it before a
   * new load or another schedule.
   */
  private static final Map<Long, Runnable> preloadRetry = new HashMap<>();

  /**
   * Bitmaps shared across surfaces, keyed by normalized URL. Entries are never evicted: once
   * imageCacheLimit entries exist, loadImage keeps new bitmaps on the surface and prefetch
   * recycles them. Only destroyAll recycles cached bitmaps, so dispose leaves them alone.
   */
  private static final Map<String, Bitmap> imageCache = new HashMap<>();

  private static final int imageCacheLimit = 16;

  /**
   * Main-looper handler for delays (restore, close decision, click-bar clearance, asset timeout,
   * preload retries) and for handing download results back from the pool.
   */
  private static final Handler lifecycleHandler
      = new Handler(Looper.getMainLooper());

  /**
   * Activities between onActivityStarted and onActivityStopped. When the set becomes empty, the
   * app is treated as being in the background.
   */
  private static final Set<Activity> startedActivities
      = new HashSet<>();

  /**
   * The activity currently resumed, if any. Restore and click-bar clearance compare it with the
   * host to tell the host's screen from the ad's screen.
   */
  private static WeakReference<Activity> resumedActivity
      = new WeakReference<>(null);

  /**
   * The Application whose lifecycle callbacks are registered. Comparing against it stops
   * initialize from registering twice.
   */
  private static Application lifecycleApp;

  /**
   * Set when the last started activity stops and cleared on any resume. onAdClose reads it to
   * judge whether leaving the app caused the close.
   */
  private static boolean appInBackground;

  /**
   * Token of the interstitial in progress, or 0 for none. While it is nonzero, showInterstitial
   * skips new tokens, and that includes the wait for a pending restore.
   */
  private static long interToken;

  /**
   * Slot of the current interstitial, kept so a restore can request the same placement.
   */
  private static long interSlot;

  /**
   * Bumped on every request, on SDK close, on abandon and on destroyAll. Each listener captures
   * its own value and ignores callbacks once the counter has moved, so late SDK callbacks of an
   * older request cannot act on a newer one.
   */
  private static long interAttempt;

  /**
   * Only an interstitial that actually reached onAdShow is eligible for restore.
   */
  private static boolean interShown;

  /**
   * A clicked interstitial is never restored, because the click probably explains why the app was
   * left.
   */
  private static boolean interClicked;

  /**
   * Reset to 0 only for a fresh request, so a restored request keeps its count of 1 and cannot be
   * restored a second time.
   */
  private static int restoreAttempts;

  /**
   * Set when a close is judged to be an interruption. restoreInterruptedInterstitial acts only
   * while it is set.
   */
  private static boolean restorePending;

  /**
   * Marks that a restore request has been issued, so repeated resumes of the host do not issue it
   * again before showInterstitial clears the flags.
   */
  private static boolean restoreLoading;

  /**
   * Latest requested native token, written on the caller's thread by showNative, hideNative and
   * destroyAll and read on the main thread by live. 0 means the native placement is hidden.
   */
  private static volatile long nativeToken;

  /**
   * Latest requested banner token, with the same threading and meaning as nativeToken.
   */
  private static volatile long bannerToken;

  /**
   * The native surface on screen or being rendered. It is null while showNative is still waiting
   * for a preload to publish.
   */
  private static Surface feed;

  private static Surface banner;

  /**
   * Slot the native placement was last asked for. publishIfWaiting presents a newly preloaded ad
   * only when it matches this slot.
   */
  private static long feedSlot;

  /**
   * Bumped by destroyAll. A prefetch that finishes after the bump recycles its bitmap instead of
   * putting it into the fresh cache.
   */
  private static long imageCacheGeneration;

  /**
   * waitX through waitSh hold the last feed rectangle and logical screen size, so a native ad
   * published later by presentCached is placed where the caller asked.
   */
  private static float waitX;

  private static float waitY;

  private static float waitW;

  private static float waitH;

  private static float waitSw;

  private static float waitSh;

  /**
   * One ad placement: its overlay box, the SDK ad object, the views built for it and the bitmaps
   * it owns. dispose tears it down exactly once.
   */
  private static final class Surface {

    /**
     * The caller's token. live compares it with nativeToken or bannerToken.
     */
    final long token;

    /**
     * Overlay layer from overlay(), or null when the host had no content view.
     */
    final FrameLayout box;

    /**
     * Used only for elapsed-time logs.
     */
    final long requestStartedAt = SystemClock.uptimeMillis();

    /**
     * Bitmaps owned by this surface alone, recycled by dispose. Bitmaps placed in imageCache are
     * not listed here.
     */
    final List<Bitmap> bitmaps = new ArrayList<>();

    DirichletNativeFeedAd nativeAd;

    DirichletBannerAd bannerAd;

    /**
     * SDK view that plays the video. It is set only in video mode.
     */
    View sdkMedia;

    /**
     * Poster drawn over the SDK video until the video can render.
     */
    ImageView videoPoster;

    /**
     * Spinner shown in video mode until a poster or the video is ready.
     */
    ProgressBar mediaLoading;

    /**
     * Root of the native layout. It stays INVISIBLE in poster mode until revealNativeIfReady.
     */
    View nativeContainer;

    /**
     * Frame holding the posters or video. Reveal waits until its width and height are nonzero.
     */
    View media;

    /**
     * Readiness tracker from TapAdnNativeAssets. revealNativeIfReady consults it and dispose
     * cancels it.
     */
    TapAdnNativeAssets.State assets;

    /**
     * Pending deadline runnable. It is removed once media preparation is complete or when the
     * surface is disposed.
     */
    Runnable assetTimeout;

    /**
     * Set when render starts. It also serves as the start of each image download's deadline.
     */
    long assetsStartedAt;

    /**
     * Volatile because download threads in loadImage read it to skip or cut short work for a
     * torn-down surface.
     */
    volatile boolean disposed;

    /**
     * Set once native_loaded has been emitted. The asset timeout reads it.
     */
    boolean revealed;

    // The placement slot this surface was presented for.
    long slot;

    Surface(long token, FrameLayout box) {
      this.token = token;
      this.box = box;
    }
  }

  /**
   * Per-slot preload state. Ownership of ad passes to a Surface in presentCached.
   */
  private static final class SlotCache {

    /**
     * Preloaded ad not yet shown, or null.
     */
    DirichletNativeFeedAd ad;

    /**
     * Consecutive preload misses, capped at 6. It drives the retry backoff in onPreloadMiss and is
     * reset on success.
     */
    int failures;

    /**
     * Uptime at load, compared against nativeFreshMs.
     */
    long loadedAt;

    /**
     * True while a load is in flight. Load callbacks for a cache that is no longer loading, or
     * that destroyAll has replaced, are dropped.
     */
    boolean loading;
  }

  private static final Application.ActivityLifecycleCallbacks lifecycle
      = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(
            Activity activity,
            Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
          // Feeds the background test in onActivityStopped.
          startedActivities.add(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
          // Any resume, including the ad SDK's own screen, means the app is in the foreground.
          resumedActivity = new WeakReference<Activity>(
              activity);
          appInBackground = false;
          // Only the host coming back can restore an interstitial. restoreInterruptedInterstitial
          // checks its conditions again when the 400 ms run fires, so a resume that is quickly
          // followed by a pause does nothing.
          if (activity == host.get()) {
            lifecycleHandler.postDelayed(
                TapAdnDisplayBridge::restoreInterruptedInterstitial,
                400L
            );
          }
        }

        @Override
        public void onActivityPaused(Activity activity) {
          // Cleared only if the paused activity is still the recorded one, so a newer resumed
          // activity is never forgotten.
          if (resumedActivity.get() == activity) {
            resumedActivity.clear();
          }
        }

        @Override
        public void onActivityStopped(Activity activity) {
          startedActivities.remove(activity);
          // Goes true only when no started activity remains. Switching between two activities of
          // the app does not count as background.
          if (startedActivities.isEmpty()) {
            appInBackground = true;
          }
        }

        @Override
        public void onActivitySaveInstanceState(
            Activity activity,
            Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
          // An activity destroyed without a stop must not linger in the set and hide a move to the
          // background.
          startedActivities.remove(activity);
        }
      };

  /**
   * Stores the host and callback at once on the calling thread, then runs the lifecycle setup on
   * the UI thread. Call it before anything else, since ui drops work while host is empty.
   */
  public static void initialize(
      Activity activity,
      Callback next
  ) {
    host = new WeakReference<Activity>(activity);
    callback = next;
    activity.runOnUiThread(() -> {
      Log.i(
          "TapAdnDisplay",
          "Native media bridge version="
              + nativeMediaVersion
      );
      Application application = activity
          .getApplication();
      // Registration is redone only when the Application differs, so repeated initialize calls
      // with the same app do not stack callbacks.
      if (lifecycleApp != application) {
        if (lifecycleApp != null) {
          lifecycleApp
              .unregisterActivityLifecycleCallbacks(
                  lifecycle
              );
        }
        // The set is seeded with the host because an activity started before registration never
        // reaches onActivityStarted, and without it the first stop would wrongly mark the app as
        // in the background.
        startedActivities.clear();
        startedActivities.add(activity);
        resumedActivity = new WeakReference<Activity>(
            activity);
        appInBackground = false;
        lifecycleApp = application;
        application.registerActivityLifecycleCallbacks(
            lifecycle
        );
      }
    });
  }

  private static void clearInterstitialRestore() {
    restorePending = false;
    restoreLoading = false;
  }

  /**
   * Runs from the delayed close decision and from a host resume. It proceeds only while a restore
   * is pending and not yet issued, the app is in the foreground and the host is the resumed
   * activity. If the app is still in the background it returns, and the next host resume tries
   * again.
   */
  private static void restoreInterruptedInterstitial() {
    if (!restorePending || restoreLoading
        || appInBackground
        || resumedActivity.get() != host.get()) {
      return;
    }
    long token = interToken;
    if (token == 0L) {
      return;
    }
    long slot = interSlot;
    // showInterstitial runs later through ui, so this flag stops a second resume from requesting
    // it again in between.
    restoreLoading = true;
    Log.i(
        "TapAdnDisplay",
        "Restoring interrupted interstitial; token=" + token
            + " slot=" + slot
    );
    // Passing the same token makes showInterstitial take the restoring path, because
    // restorePending is still set when it runs.
    showInterstitial(slot, token);
  }

  /**
   * Posts work to the host's UI thread. Work is dropped when the host is gone or finishing. A
   * throw is reported as bridge_error with token 0 and the exception's simple class name instead
   * of reaching the looper.
   */
  private static void ui(Runnable work) {
    Activity activity = host.get();
    if (activity == null || activity.isFinishing()) {
      return;
    }
    activity.runOnUiThread(() -> {
      try {
        work.run();
      } catch (Throwable error) {
        emit(0L, "bridge_error", -1,
            error.getClass().getSimpleName());
      }
    });
  }

  /**
   * Reads callback once, so a concurrent destroyAll that nulls it cannot cause a null dereference
   * between the check and the call.
   */
  private static void emit(
      long token,
      String type,
      int code,
      String message
  ) {
    Callback next = callback;
    if (next != null) {
      next.onEvent(
          token, type, code,
          message == null ? "" : message
      );
    }
  }

  /**
   * The SDK object is bound to whichever host activity exists at first use, and is reused until
   * destroyAll resets it.
   */
  private static DirichletAdNative api() {
    if (api == null) {
      api = DirichletAdManager.get()
          .createAdNative(host.get());
    }
    return api;
  }

  /**
   * The second argument labels the request kind, "interstitial" or "feed", through the SDK's extra
   * field.
   */
  private static DirichletAdRequest request(
      long slot,
      String expression
  ) {
    return new DirichletAdRequest.Builder()
        .withSpaceId(slot)
        .withExtra1(expression)
        .build();
  }

  /**
   * Shows an interstitial for the caller's token. A slot of 0 or less is skipped. So is any new
   * token while another interstitial is active, unless this call is the restore of that same
   * token. Example: with interToken 5 active, showInterstitial(slot, 7) emits inter_skipped for 7,
   * while a restore call for 5 goes ahead.
   */
  public static void showInterstitial(
      long slot,
      long token
  ) {
    ui(() -> {
      boolean restoring = restorePending
          && interToken == token;
      if (slot <= 0L
          || interToken != 0L && !restoring) {
        emit(token, "inter_skipped", 0, "");
        return;
      }
      // Clearing both flags here lets a later close of the restored ad decide afresh.
      // restoreAttempts is not reset, so no second restore happens.
      clearInterstitialRestore();
      if (!restoring) {
        restoreAttempts = 0;
        interClicked = false;
        interShown = false;
      }
      interSlot = slot;
      interToken = token;
      if (restoring) {
        emit(token, "inter_restoring", 0, "");
      }
      // This attempt number is captured by all four listener methods below. A close, abandon or
      // newer request moves interAttempt and so silences this listener.
      long attempt = ++interAttempt;
      long requestStartedAt =
          SystemClock.uptimeMillis();
      Log.i(
          "TapAdnDisplay",
          "Interstitial auto request; token="
              + token + " slot=" + slot
              + " attempt=" + attempt
      );
      try {
        api().showInterstitialAutoAd(
            request(slot, "interstitial"),
            host.get(),
            new DirichletAdNative
                .InterstitialAutoAdListener() {
              @Override
              public void onAdShow() {
                ui(() -> {
                  if (interToken == token
                      && interAttempt == attempt) {
                    interShown = true;
                    Log.i(
                        "TapAdnDisplay",
                        "Interstitial shown; token="
                            + token + " elapsedMs="
                            + (SystemClock.uptimeMillis()
                                - requestStartedAt)
                    );
                    emit(
                        token,
                        "inter_shown",
                        0,
                        ""
                    );
                    // Runs after the SDK reports the ad shown, so the ad's own screen should be
                    // resumed by the time the delayed check runs.
                    InterstitialClickBarClearance
                        .schedule();
                  }
                });
              }

              @Override
              public void onAdClick() {
                ui(() -> {
                  if (interToken == token
                      && interAttempt == attempt) {
                    interClicked = true;
                    emit(
                        token,
                        "inter_click",
                        0,
                        ""
                    );
                  }
                });
              }

              @Override
              public void onAdClose() {
                ui(() -> {
                  if (interToken != token
                      || interAttempt != attempt) {
                    return;
                  }
                  // Decide after a short delay
                  // whether the close came from
                  // leaving the app; a shown,
                  // unclicked ad is restored once.
                  long closeAttempt =
                      ++interAttempt;
                  // Captured at close time. The check after the delay also accepts a move to the
                  // background that happened in between, since the SDK's close may come before the
                  // app's stop.
                  boolean interrupted =
                      appInBackground;
                  Log.i(
                      "TapAdnDisplay",
                      "Interstitial SDK close; token="
                          + token
                          + " elapsedMs="
                          + (SystemClock
                              .uptimeMillis()
                              - requestStartedAt)
                          + " background="
                          + interrupted
                          + " clicked="
                          + interClicked
                  );
                  lifecycleHandler.postDelayed(
                      () -> {
                        if (interToken != token
                            || interAttempt
                                != closeAttempt) {
                          return;
                        }
                        // A restore needs all four: the app was or is in the background, the ad
                        // was shown, it was not clicked, and no restore has happened yet.
                        // Otherwise the interstitial ends normally.
                        if ((interrupted
                                || appInBackground)
                            && interShown
                            && !interClicked
                            && restoreAttempts
                                == 0) {
                          restoreAttempts++;
                          restorePending = true;
                          // If the app is still in the background this returns at once, and
                          // interToken stays set until the host resumes, which blocks other
                          // interstitials meanwhile.
                          restoreInterruptedInterstitial();
                        } else {
                          clearInterstitialRestore();
                          // Clearing the token before emitting lets the callback start a new
                          // interstitial straight away.
                          interToken = 0L;
                          emit(
                              token,
                              "inter_closed",
                              0,
                              ""
                          );
                        }
                      },
                      300L
                  );
                });
              }

              @Override
              public void onError(
                  int code,
                  String message
              ) {
                ui(() -> {
                  if (interToken == token
                      && interAttempt == attempt) {
                    // An SDK error ends the request and any pending restore. No inter_closed
                    // follows.
                    clearInterstitialRestore();
                    interToken = 0L;
                    Log.w(
                        "TapAdnDisplay",
                        "Interstitial SDK error; token="
                            + token
                            + " code=" + code
                            + " message="
                            + message
                    );
                    emit(
                        token,
                        "inter_error",
                        code,
                        message
                    );
                  }
                });
              }
            }
        );
      } catch (Throwable error) {
        // A synchronous throw from the SDK call ends the request as inter_error with code -1.
        clearInterstitialRestore();
        interToken = 0L;
        emit(
            token,
            "inter_error",
            -1,
            error.getClass()
                .getSimpleName()
        );
      }
    });
  }

  /**
   * Drops the interstitial for this token without any event. Bumping interAttempt makes all of its
   * pending listener callbacks and any delayed close decision no-ops. A token that is not current
   * is ignored.
   */
  public static void abandonInterstitial(
      long token
  ) {
    ui(() -> {
      if (interToken != token) {
        return;
      }
      clearInterstitialRestore();
      interToken = 0L;
      interAttempt++;
    });
  }

  /**
   * Keeps the interstitial's click bar, along the bottom of the ad's screen, clear of the system
   * bars: the ad screen's content gets a bottom padding equal to the bottom system-bar inset.
   * Nothing happens while the host itself is the resumed activity.
   */
  private static final class InterstitialClickBarClearance {

    /**
     * Runs 300 ms after onAdShow, acting on whichever non-host activity is resumed then, which is
     * treated as the ad's screen.
     */
    static void schedule() {
      // The ad's screen may resume just after onAdShow, so the check runs a little later.
      lifecycleHandler.postDelayed(() -> {
        Activity screen = resumedActivity.get();
        if (screen == null || screen == host.get()) {
          return;
        }
        View content = screen.findViewById(android.R.id.content);
        // Replaces any earlier insets listener on the ad screen's content view. It keeps the
        // existing left, top and right padding, sets the bottom to the system-bar inset, and
        // passes the insets on unconsumed.
        content.setOnApplyWindowInsetsListener((view, insets) -> {
          view.setPadding(
              view.getPaddingLeft(),
              view.getPaddingTop(),
              view.getPaddingRight(),
              insets.getInsets(
                  android.view.WindowInsets.Type.systemBars()
              ).bottom
          );
          return insets;
        });
        // Requests an insets pass now, so the padding applies without waiting for the next inset
        // change.
        content.requestApplyInsets();
      }, 300L);
    }
  }

  /**
   * Adds a new 1×1 clipping layer at the top of the host's content view and returns it, or returns
   * null without a host or content view. bounds later gives it its real size. Each call adds a
   * fresh layer, and dispose removes it.
   */
  private static FrameLayout overlay() {
    Activity activity = host.get();
    ViewGroup root = activity == null
        ? null
        : activity.findViewById(
            android.R.id.content
        );
    if (root == null) {
      return null;
    }
    FrameLayout layer = new FrameLayout(activity);
    layer.setClipChildren(true);
    root.addView(
        layer,
        new FrameLayout.LayoutParams(1, 1)
    );
    return layer;
  }

  /**
   * A surface is live while it is not disposed and its token is still the latest requested for its
   * kind. A hide, which sets the token to 0, or a newer show therefore turns every callback of the
   * old surface into a no-op.
   */
  private static boolean live(
      Surface surface,
      boolean feedAd
  ) {
    return surface != null
        && !surface.disposed
        && (feedAd ? nativeToken : bannerToken)
            == surface.token;
  }

  /**
   * Idempotent. Asset tracking and the timeout are stopped before the views are detached, so
   * nothing can reveal the surface afterwards. Errors from SDK destroy calls are swallowed so the
   * rest of the teardown still runs. Only bitmaps owned by the surface are recycled; imageCache
   * entries stay for other surfaces.
   */
  private static void dispose(Surface surface) {
    if (surface == null || surface.disposed) {
      return;
    }
    surface.disposed = true;
    Log.i(
        "TapAdnDisplay",
        "Surface disposed; token=" + surface.token
            + " ageMs="
            + (SystemClock.uptimeMillis()
                - surface.requestStartedAt)
            + " native=" + (surface.nativeAd != null)
            + " banner=" + (surface.bannerAd != null)
            + " revealed=" + surface.revealed
    );
    if (surface.assets != null) {
      surface.assets.cancel();
    }
    if (surface.assetTimeout != null) {
      lifecycleHandler.removeCallbacks(
          surface.assetTimeout
      );
    }
    if (surface.box != null) {
      if (surface.box.getParent()
          instanceof ViewGroup) {
        ((ViewGroup) surface.box.getParent())
            .removeView(surface.box);
      }
      surface.box.removeAllViews();
    }
    try {
      if (surface.nativeAd != null) {
        surface.nativeAd.destroy();
      }
    } catch (Throwable ignored) {
    }
    try {
      if (surface.bannerAd != null) {
        surface.bannerAd.destroy();
      }
    } catch (Throwable ignored) {
    }
    // Only bitmaps from surface.bitmaps are recycled, and those were never shared with the cache.
    for (Bitmap bitmap : surface.bitmaps) {
      if (!bitmap.isRecycled()) {
        bitmap.recycle();
      }
    }
    surface.bitmaps.clear();
  }

  // Convert a logical rectangle whose origin is
  // bottom-left to Android top-left margins
  // matching the current parent size.
  private static void bounds(
      Surface surface,
      float x,
      float y,
      float width,
      float height,
      float logicalWidth,
      float logicalHeight
  ) {
    if (surface == null || surface.box == null
        || surface.disposed
        || logicalWidth <= 0f
        || logicalHeight <= 0f) {
      return;
    }
    ViewGroup parent = (ViewGroup)
        surface.box.getParent();
    if (parent == null
        || parent.getWidth() <= 0
        || parent.getHeight() <= 0) {
      return;
    }
    float scaleX = parent.getWidth()
        / logicalWidth;
    float scaleY = parent.getHeight()
        / logicalHeight;
    // Keeps the origin within the parent, between 0 and size − 1, so at least one pixel of the box
    // stays inside.
    int left = Math.max(
        0,
        Math.min(
            parent.getWidth() - 1,
            Math.round(x * scaleX)
        )
    );
    // Flips the y axis: the top edge is the logical height minus the rectangle's top (y + height).
    int top = Math.max(
        0,
        Math.min(
            parent.getHeight() - 1,
            Math.round(
                (logicalHeight - y - height)
                    * scaleY
            )
        )
    );
    // Sizes are at least 1 px and cut at the parent's right and bottom edges, so the box never
    // spills past the screen.
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(
            Math.max(
                1,
                Math.min(
                    Math.round(width * scaleX),
                    parent.getWidth() - left
                )
            ),
            Math.max(
                1,
                Math.min(
                    Math.round(height * scaleY),
                    parent.getHeight() - top
                )
            ),
            Gravity.TOP | Gravity.LEFT
        );
    params.leftMargin = left;
    params.topMargin = top;
    surface.box.setLayoutParams(params);
  }

  /**
   * Moves the feed or banner box. The feed rectangle is always remembered in the wait fields, so a
   * native ad published after this call is still placed where asked. Moving a visible surface
   * happens only when its token matches.
   */
  public static void setRect(
      boolean feedAd,
      long token,
      float x,
      float y,
      float width,
      float height,
      float logicalWidth,
      float logicalHeight
  ) {
    ui(() -> {
      if (feedAd) {
        waitX = x;
        waitY = y;
        waitW = width;
        waitH = height;
        waitSw = logicalWidth;
        waitSh = logicalHeight;
      }
      Surface surface = feedAd ? feed : banner;
      if (surface != null && surface.token == token) {
        bounds(
            surface,
            x,
            y,
            width,
            height,
            logicalWidth,
            logicalHeight
        );
      }
    });
  }

  /**
   * A token of 0 hides whatever is showing, and a nonzero token hides only if it is still the
   * latest. nativeToken is cleared on the caller's thread first, so live turns false at once for
   * all in-flight callbacks before the dispose itself runs on the UI thread.
   */
  public static void hideNative(long token) {
    if (token != 0L && nativeToken != token) {
      return;
    }
    nativeToken = 0L;
    ui(() -> {
      long slot = feedSlot;
      // Only a surface that really held an ad consumed a cached one, so only then does the slot
      // need a refill.
      boolean wasLoaded = feed != null
          && feed.nativeAd != null;
      if (feed != null
          && (token == 0L
              || feed.token == token)) {
        dispose(feed);
        feed = null;
      }
      // The presented ad is gone, so refill
      // the slot cache.
      if (wasLoaded && slot > 0L) {
        ensurePreload(slot);
      }
    });
  }

  /**
   * Starts or keeps up the slot's preload without showing anything.
   */
  public static void preloadNative(long slot) {
    ui(() -> ensurePreload(slot));
  }

  /**
   * Mirrors hideNative for the banner: token 0 hides any banner, a stale token is ignored, and no
   * preload refill follows.
   */
  public static void hideBanner(long token) {
    if (token != 0L && bannerToken != token) {
      return;
    }
    bannerToken = 0L;
    ui(() -> {
      if (banner != null
          && (token == 0L
              || banner.token == token)) {
        dispose(banner);
        banner = null;
      }
    });
  }

  /**
   * Shows a banner for the token. bannerToken is set before posting, so callbacks of the previous
   * banner are already stale. The old surface is disposed and a new box is placed from the logical
   * rectangle, then the SDK is asked for a banner of that size.
   */
  public static void showBanner(
      long slot,
      long token,
      float x,
      float y,
      float width,
      float height,
      float logicalWidth,
      float logicalHeight
  ) {
    bannerToken = token;
    ui(() -> {
      dispose(banner);
      Surface surface = new Surface(
          token,
          overlay()
      );
      banner = surface;
      // The surface stays registered as banner even without a box, so a later hideBanner or
      // showBanner disposes it normally.
      if (surface.box == null) {
        emit(
            token,
            "banner_error",
            -1,
            "no_container"
        );
        return;
      }
      bounds(
          surface,
          x,
          y,
          width,
          height,
          logicalWidth,
          logicalHeight
      );
      // Request the current on-screen size.
      int requestWidth =
          Math.max(1, surface.box.getLayoutParams().width);
      if (requestWidth <= 1) {
        requestWidth = Math.max(1, Math.round(width));
      }
      int requestHeight =
          Math.max(1, surface.box.getLayoutParams().height);
      if (requestHeight <= 1) {
        requestHeight = Math.max(1, Math.round(height));
      }
      Log.i(
          "TapAdnDisplay",
          "Banner SDK request; token=" + token
              + " slot=" + slot
              + " size=" + requestWidth + "x" + requestHeight
      );
      try {
        api().loadBannerAd(
            new DirichletAdRequest.Builder()
                .withSpaceId(slot)
                .withExpressViewAcceptedSize(
                    requestWidth,
                    requestHeight
                )
                .build(),
            new DirichletAdNative
                .BannerAdListener() {
              @Override
              public void onBannerAdLoad(
                  DirichletBannerAd ad
              ) {
                // Taken on the SDK's callback thread, so the log separates load time from the
                // delay of the main-thread hop.
                long callbackStartedAt =
                    SystemClock.uptimeMillis();
                ui(() -> {
                  Log.i(
                      "TapAdnDisplay",
                      "Banner SDK callback; token="
                          + token
                          + " elapsedMs="
                          + (callbackStartedAt
                              - surface.requestStartedAt)
                          + " mainDispatchMs="
                          + (SystemClock
                              .uptimeMillis()
                              - callbackStartedAt)
                          + " hasAd=" + (ad != null)
                  );
                  // Ads for a banner that was hidden or replaced are destroyed here, since no
                  // surface owns them.
                  if (!live(surface, false)) {
                    if (ad != null) ad.destroy();
                    return;
                  }
                  if (ad == null) {
                    emit(
                        token,
                        "banner_error",
                        -1,
                        "empty_ad"
                    );
                    hideBanner(token);
                    return;
                  }
                  // From here on dispose destroys the ad with the surface.
                  surface.bannerAd = ad;
                  ad.setBannerInteractionListener(
                    new DirichletBannerAd
                        .BannerInteractionListener() {
                      @Override
                      public void onAdShow() {
                        if (live(
                            surface,
                            false
                        )) {
                          emit(
                              token,
                              "banner_shown",
                              0,
                              ""
                          );
                        }
                      }

                      @Override
                      public void onAdClick() {
                        if (live(
                            surface,
                            false
                        )) {
                          emit(
                              token,
                              "banner_click",
                              0,
                              ""
                          );
                        }
                      }

                      // Emits banner_closed without a live check. hideBanner then does nothing if
                      // this token is no longer current.
                      @Override
                      public void onAdClose() {
                        emit(
                            token,
                            "banner_closed",
                            0,
                            ""
                        );
                        hideBanner(token);
                      }
                    }
                );
                View bannerView =
                    ad.getBannerView();
                if (bannerView == null) {
                  emit(
                      token,
                      "banner_error",
                      -1,
                      "empty_view"
                  );
                  hideBanner(token);
                  return;
                }
                // A view can have only one parent, so the SDK view is detached from any earlier
                // one before being added to the box.
                if (bannerView.getParent()
                    instanceof ViewGroup) {
                  ((ViewGroup) bannerView
                      .getParent())
                      .removeView(bannerView);
                }
                // Exact box width with an unspecified height gives the banner's natural height for
                // that width.
                bannerView.measure(
                    View.MeasureSpec
                        .makeMeasureSpec(
                            Math.max(
                                1,
                                surface
                                    .box
                                    .getLayoutParams()
                                    .width
                            ),
                            View.MeasureSpec
                                .EXACTLY
                        ),
                    View.MeasureSpec
                        .makeMeasureSpec(
                            0,
                            View.MeasureSpec
                                .UNSPECIFIED
                        )
                );
                // The box never shrinks below the requested height, but grows if the banner needs
                // more.
                int height =
                    Math.max(
                        surface.box
                            .getLayoutParams()
                            .height,
                        bannerView
                            .getMeasuredHeight()
                    );
                ViewGroup parent =
                    (ViewGroup) surface.box
                        .getParent();
                if (parent != null) {
                  // Caps the height at the parent height minus 12 dp. Example: parent 1920 px at
                  // density 3, so the cap is 1920 − 36 = 1884 px.
                  height = Math.min(
                      height,
                      Math.max(
                          1,
                          parent.getHeight()
                              - dp(12f)
                      )
                  );
                }
                // Grow upward from the
                // original bottom edge.
                FrameLayout.LayoutParams
                    layout =
                        (FrameLayout
                            .LayoutParams)
                            surface.box
                                .getLayoutParams();
                // Example: topMargin 1770 and height 150 put the bottom at 1920. A new height of
                // 200 moves topMargin to 1720, so the bottom edge stays put.
                int bottom =
                    layout.topMargin
                        + layout.height;
                layout.height = height;
                layout.topMargin =
                    Math.max(
                        0,
                        bottom - height
                    );
                surface.box.setLayoutParams(layout);
                surface.box.addView(
                    bannerView,
                    new FrameLayout
                        .LayoutParams(
                            ViewGroup
                                .LayoutParams
                                .MATCH_PARENT,
                            ViewGroup
                                .LayoutParams
                                .MATCH_PARENT
                        )
                );
                if (parent != null
                    && parent.getHeight()
                        > 0) {
                  // Reports the final height in the caller's logical units. Example: 200 px × 1280
                  // / 1920 gives 133.
                  emit(
                      token,
                      "banner_height",
                      Math.round(
                          height
                              * logicalHeight
                              / parent
                                  .getHeight()
                      ),
                      ""
                  );
                }
                emit(
                    token,
                    "banner_loaded",
                    0,
                    ""
                );
                  });
              }

              @Override
              public void onError(
                  int code,
                  String message
              ) {
                // Runs on whatever thread the SDK calls back on. Emit reads only the callback
                // field, and hideBanner does its view work through ui.
                Log.w(
                    "TapAdnDisplay",
                    "Banner SDK error; token="
                        + token
                        + " elapsedMs="
                        + (SystemClock
                            .uptimeMillis()
                            - surface
                                .requestStartedAt)
                        + " code=" + code
                        + " message="
                        + message
                );
                emit(
                    token,
                    "banner_error",
                    code,
                    message
                );
                hideBanner(token);
              }
            }
        );
      } catch (Throwable error) {
        // A synchronous throw from loadBannerAd fails and hides the banner at once.
        emit(
            token,
            "banner_error",
            -1,
            error.getClass()
                .getSimpleName()
        );
        hideBanner(token);
      }
    });
  }

  public static void showNative(
      long slot,
      long token,
      float x,
      float y,
      float width,
      float height,
      float logicalWidth,
      float logicalHeight
  ) {
    // The token identifies the latest open
    // request. Any in-flight SDK callback for
    // an older token must not replace it.
    nativeToken = token;
    ui(() -> {
      // Captures the old surface's slot and state before disposing it, so the consumed slot can be
      // refilled below.
      long oldSlot = feedSlot;
      boolean wasLoaded = feed != null
          && feed.nativeAd != null;
      if (feed != null) {
        dispose(feed);
        feed = null;
      }
      feedSlot = slot;
      waitX = x;
      waitY = y;
      waitW = width;
      waitH = height;
      waitSw = logicalWidth;
      waitSh = logicalHeight;
      if (wasLoaded && oldSlot > 0L) {
        ensurePreload(oldSlot);
      }
      // presentCached returns true whenever a fresh cached ad existed, even if the overlay then
      // failed. Only a false result leaves the request waiting for publishIfWaiting.
      if (!presentCached(slot)) {
        // No fresh cached ad yet; the
        // preload publishes it when ready.
        Log.i(
            "TapAdnDisplay",
            "Native waiting for preload; token="
                + token + " slot=" + slot
        );
        ensurePreload(slot);
      }
    });
  }

  /**
   * Example: loadedAt 0 at uptime 1,800,000 is already stale, because the age must be strictly
   * below nativeFreshMs.
   */
  private static boolean fresh(
      SlotCache cache
  ) {
    return cache != null
        && cache.ad != null
        && SystemClock.uptimeMillis()
            - cache.loadedAt < nativeFreshMs;
  }

  /**
   * Shows the slot's cached ad under the current nativeToken if it is fresh. A stale ad is
   * destroyed and false is returned. On success the ad moves from cache to surface, the layout is
   * rendered at the waiting rectangle, and a replacement preload starts.
   */
  private static boolean presentCached(
      long slot
  ) {
    SlotCache cache = nativeCache.get(slot);
    if (!fresh(cache)) {
      if (cache != null
          && cache.ad != null) {
        try {
          cache.ad.destroy();
        } catch (Throwable ignored) {
        }
        cache.ad = null;
      }
      return false;
    }
    Surface surface = new Surface(
        nativeToken,
        overlay()
    );
    surface.slot = slot;
    feed = surface;
    // Returns true without taking the ad, so the cached ad stays for a later request while the
    // caller gets native_error.
    if (surface.box == null) {
      emit(
          nativeToken,
          "native_error",
          -1,
          "no_container"
      );
      return true;
    }
    bounds(
        surface,
        waitX,
        waitY,
        waitW,
        waitH,
        waitSw,
        waitSh
    );
    // Ownership moves to the surface, and dispose destroys it. Clearing cache.ad lets
    // ensurePreload load a replacement.
    surface.nativeAd = cache.ad;
    cache.ad = null;
    cache.loading = false;
    Log.i(
        "TapAdnDisplay",
        "Native cache hit; token="
            + surface.token
            + " slot=" + slot
            + " ageMs="
            + (SystemClock.uptimeMillis()
                - cache.loadedAt)
    );
    try {
      // render throws IllegalArgumentException for a missing ad. That and any layout failure
      // become native_error, and the surface is hidden.
      render(surface);
    } catch (Throwable error) {
      emit(
          surface.token,
          "native_error",
          -1,
          error.getClass()
              .getSimpleName()
      );
      hideNative(surface.token);
    }
    // Start loading a replacement for the
    // consumed ad.
    ensurePreload(slot);
    return true;
  }

  /**
   * Called after a preload succeeds. It presents the ad only if nothing is on screen, the caller
   * is still waiting on this slot, and the native placement has not been hidden.
   */
  private static void publishIfWaiting(
      long slot
  ) {
    if (feed == null
        && feedSlot == slot
        && nativeToken != 0L) {
      presentCached(slot);
    }
  }

  /**
   * Starts a load for the slot unless the slot is 0 or less, there is no host, a load is already
   * in flight, or a fresh ad is held. A stale ad is destroyed and any scheduled retry is cancelled
   * first, so at most one load or retry exists per slot.
   */
  private static void ensurePreload(
      long slot
  ) {
    if (slot <= 0L
        || host.get() == null) {
      return;
    }
    SlotCache cache = nativeCache.get(slot);
    if (cache != null && cache.loading) {
      return;
    }
    if (fresh(cache)) {
      return;
    }
    if (cache != null && cache.ad != null) {
      cache.ad.destroy();
      cache.ad = null;
    }
    cancelRetry(slot);
    if (cache == null) {
      cache = new SlotCache();
      nativeCache.put(slot, cache);
    }
    cache.loading = true;
    // Captured so the callbacks can tell whether destroyAll has since replaced the map entry.
    SlotCache target = cache;
    long started = SystemClock.uptimeMillis();
    Log.i(
        "TapAdnDisplay",
        "Native preload start; slot=" + slot
    );
    try {
      api().loadNativeFeedAd(
          request(slot, "feed"),
          new DirichletAdNative
              .NativeFeedAdListener() {
            @Override
            public void onNativeFeedAdLoad(
                List<DirichletNativeFeedAd> ads
            ) {
              long callbackStartedAt =
                  SystemClock.uptimeMillis();
              ui(() -> {
                Log.i(
                    "TapAdnDisplay",
                    "Native preload callback; slot="
                        + slot
                        + " elapsedMs="
                        + (callbackStartedAt
                            - started)
                        + " count="
                        + (ads == null
                            ? 0
                            : ads.size())
                );
                // A result for a replaced or no longer loading cache belongs to no one, so every
                // ad in it is destroyed.
                if (target
                        != nativeCache.get(slot)
                    || !target.loading) {
                  if (ads != null) {
                    for (DirichletNativeFeedAd ad
                        : ads) {
                      if (ad != null) {
                        ad.destroy();
                      }
                    }
                  }
                  return;
                }
                target.loading = false;
                if (ads == null
                    || ads.isEmpty()) {
                  onPreloadMiss(
                      slot,
                      target,
                      -1,
                      "empty_ad"
                  );
                  return;
                }
                // Only the first ad is kept and the rest are destroyed. Example: a list of three
                // keeps index 0 and destroys indexes 1 and 2.
                target.ad = ads.get(0);
                for (int index = 1;
                    index < ads.size();
                    index++
                ) {
                  if (ads.get(index)
                      != null) {
                    ads.get(index).destroy();
                  }
                }
                target.loadedAt =
                    SystemClock.uptimeMillis();
                target.failures = 0;
                // Warms imageCache with the ad's images so rendering can hit the cache.
                prefetch(target.ad);
                publishIfWaiting(slot);
              });
            }

            @Override
            public void onError(
                int code,
                String message
            ) {
              ui(() -> {
                Log.w(
                    "TapAdnDisplay",
                    "Native preload error; slot="
                        + slot
                        + " elapsedMs="
                        + (SystemClock
                            .uptimeMillis()
                            - started)
                        + " code=" + code
                        + " message="
                        + message
                );
                if (target
                        != nativeCache.get(slot)
                    || !target.loading) {
                  return;
                }
                target.loading = false;
                onPreloadMiss(
                    slot,
                    target,
                    code,
                    message
                );
              });
            }
          }
      );
    } catch (Throwable error) {
      // A synchronous throw is treated like a miss and goes through the same retry backoff.
      cache.loading = false;
      onPreloadMiss(
          slot,
          cache,
          -1,
          error.getClass()
              .getSimpleName()
      );
    }
  }

  /**
   * Schedules the next attempt with exponential backoff: after failure 1 the delay is 5 s, then 10
   * s, 20 s and 40 s. At failure 5 it would be 5000 shifted by 4, or 80 s, which is capped to 60
   * s, and failure 6 also waits 60 s. Capping failures at 6 keeps the shift at most 4.
   */
  private static void onPreloadMiss(
      long slot,
      SlotCache cache,
      int code,
      String message
  ) {
    cache.failures =
        Math.min(6, cache.failures + 1);
    long delay =
        Math.min(
            60000L,
            5000L
                << Math.min(
                    4,
                    cache.failures - 1
                )
        );
    Log.i(
        "TapAdnDisplay",
        "Native preload retry; slot=" + slot
            + " delayMs=" + delay
            + " code=" + code
            + " message=" + message
    );
    schedulePreload(slot, delay);
  }

  /**
   * Keeps exactly one pending retry per slot. The runnable removes its own entry before calling
   * ensurePreload, so that call does not cancel an entry that has already run.
   */
  private static void schedulePreload(
      long slot,
      long delay
  ) {
    cancelRetry(slot);
    Runnable retry =
        () -> {
          preloadRetry.remove(slot);
          ensurePreload(slot);
        };
    preloadRetry.put(slot, retry);
    lifecycleHandler.postDelayed(retry, delay);
  }

  private static void cancelRetry(
      long slot
  ) {
    Runnable retry =
        preloadRetry.remove(slot);
    if (retry != null) {
      lifecycleHandler.removeCallbacks(retry);
    }
  }

  /**
   * Prefetches the icon and at most three non-null image entries. A source that does not normalize
   * becomes null and is skipped by prefetch(String).
   */
  private static void prefetch(
      DirichletNativeFeedAd ad
  ) {
    if (ad == null) {
      return;
    }
    prefetch(
        TapAdnNativeAssets.normalizeImageSource(
            ad.getIconUrl()
        )
    );
    List<ImageInfo> images =
        ad.getImageInfoList();
    if (images == null) {
      return;
    }
    int count = 0;
    for (ImageInfo image : images) {
      if (image == null || count >= 3) {
        continue;
      }
      prefetch(
          TapAdnNativeAssets.normalizeImageSource(
              image.imageUrl
          )
      );
      count++;
    }
  }

  /**
   * Downloads one image into imageCache in the background. Null sources, inline images and URLs
   * already cached are skipped. The bitmap is committed on the main thread only if destroyAll has
   * not run since, no usable entry appeared meanwhile and the cache is below its limit; otherwise
   * it is recycled.
   */
  private static void prefetch(String url) {
    if (url == null
        || TapAdnNativeAssets.isInlineImage(url)
        || usableBitmap(imageCache.get(url))) {
      return;
    }
    long generation = imageCacheGeneration;
    images.execute(() -> {
      // Passing 0 as startedAt makes downloadBitmap start the 15 s budget now, and token 0 marks
      // the log lines as preload.
      Bitmap bitmap = downloadBitmap(
          url,
          0L,
          0L,
          "preload"
      );
      if (!usableBitmap(bitmap)) {
        return;
      }
      lifecycleHandler.post(() -> {
        if (generation != imageCacheGeneration) {
          bitmap.recycle();
        } else if (
            !usableBitmap(imageCache.get(url))
                && imageCache.size()
                    < imageCacheLimit
        ) {
          imageCache.put(url, bitmap);
        } else {
          bitmap.recycle();
        }
      });
    });
  }

  /**
   * Converts dp to pixels with the host's density, rounded and at least 1. Example: at density 3,
   * dp(8f) is 24 and dp(0.1f) is 1. Requires a live host.
   */
  private static int dp(float value) {
    return Math.max(1, Math.round(
        value * host.get()
            .getResources()
            .getDisplayMetrics()
            .density
    ));
  }

  /**
   * setTextSize with a plain number uses sp units. A null value shows as empty text.
   */
  private static TextView text(
      String value,
      int sp,
      int color
  ) {
    TextView view = new TextView(host.get());
    view.setText(value == null ? "" : value);
    view.setTextSize(sp);
    view.setTextColor(color);
    return view;
  }

  /**
   * Adds a tappable label only for URLs with an http or https prefix. The condition reads as null,
   * or neither prefix, because && binds tighter than ||. A tap opens the URL with ACTION_VIEW, and
   * a failure such as no matching activity is ignored.
   */
  private static void link(
      LinearLayout row,
      String label,
      String url
  ) {
    if (url == null
        || !url.startsWith("https://")
        && !url.startsWith("http://")) {
      return;
    }
    TextView view = text(label, 10, 0xFF267C9A);
    view.setPadding(dp(5f), dp(2f), dp(5f), dp(2f));
    view.setOnClickListener(clicked -> {
      try {
        host.get().startActivity(new Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        ));
      } catch (Exception ignored) {
      }
    });
    row.addView(view);
  }

  /**
   * Builds the native layout inside surface.box. The structure is: container, then a vertical
   * content column, then the title row (icon, title, ad label, close button), the media frame and
   * action row, and finally an optional compliance row. It wires images or video into
   * surface.assets and registers the views with the SDK. Asset failures go through
   * failNativeAssets and return early; only a missing ad throws.
   */
  private static void render(
      Surface surface
  ) {
    DirichletNativeFeedAd ad = surface.nativeAd;
    if (ad == null) {
      throw new IllegalArgumentException(
          "empty_native_ad"
      );
    }

    DirichletAdNativeContainer container =
        new DirichletAdNativeContainer(host.get());
    GradientDrawable white = new GradientDrawable();
    white.setColor(Color.WHITE);
    white.setCornerRadius(dp(8f));
    container.setBackground(white);
    surface.nativeContainer = container;
    // Keep the SDK tree laid out while hidden
    // until its assets are ready.
    container.setVisibility(View.INVISIBLE);
    surface.assetsStartedAt =
        SystemClock.uptimeMillis();
    surface.box.addView(
        container,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    );

    LinearLayout content =
        new LinearLayout(host.get());
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(
        dp(8f),
        dp(4f),
        dp(8f),
        dp(3f)
    );
    container.addView(
        content,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    );

    LinearLayout titleRow =
        new LinearLayout(host.get());
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    titleRow.setBaselineAligned(false);
    content.addView(
        titleRow,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(32f)
        )
    );

    TextView titleText = text(
        ad.getTitle(),
        13,
        0xFF222222
    );
    titleText.setTypeface(
        Typeface.DEFAULT,
        Typeface.BOLD
    );
    titleText.setMaxLines(1);
    titleText.setEllipsize(TextUtils.TruncateAt.END);
    titleText.setGravity(Gravity.CENTER_VERTICAL);
    titleText.setIncludeFontPadding(false);
    titleRow.addView(
        titleText,
        new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1f
        )
    );
    // Fixed ad label, shown next to the title on every native ad.
    TextView adMark = text("广告", 10, 0xFF777777);
    adMark.setGravity(Gravity.CENTER_VERTICAL);
    adMark.setIncludeFontPadding(false);
    adMark.setPadding(dp(6f), 0, dp(6f), 0);
    titleRow.addView(
        adMark,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
    );
    TextView closeButton = text("×", 20, 0xFF555555);
    closeButton.setGravity(Gravity.CENTER);
    closeButton.setIncludeFontPadding(false);
    closeButton.setPadding(0, 0, 0, 0);
    titleRow.addView(
        closeButton,
        new LinearLayout.LayoutParams(
            dp(32f),
            LinearLayout.LayoutParams.MATCH_PARENT
        )
    );
    // Closing is the caller's hide: native_closed is emitted first, then hideNative disposes the
    // surface and starts a refill.
    closeButton.setOnClickListener(ignored -> {
      emit(surface.token, "native_closed", 0, "");
      hideNative(surface.token);
    });

    LinearLayout column =
        new LinearLayout(host.get());
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER_VERTICAL);
    content.addView(
        column,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        )
    );

    FrameLayout media = new FrameLayout(host.get());
    surface.media = media;
    column.addView(
        media,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        )
    );
    // Reveal needs the media frame to have a real size, so each layout pass tries again.
    media.addOnLayoutChangeListener(
        (
            view,
            left,
            top,
            right,
            bottom,
            oldLeft,
            oldTop,
            oldRight,
            oldBottom
        ) -> {
          if (!live(surface, true)) {
            return;
          }
          Log.i(
              "TapAdnDisplay",
              "Native media layout; token="
                  + surface.token
                  + " width=" + (right - left)
                  + " height=" + (bottom - top)
          );
          revealNativeIfReady(surface);
        }
    );

    // Views whose clicks count as ad clicks. They are handed to registerViewForInteraction at the
    // end.
    List<View> clickables = new ArrayList<>();
    clickables.add(titleText);
    String iconSource =
        TapAdnNativeAssets.normalizeImageSource(
            ad.getIconUrl()
        );
    logImageSource(
        surface,
        "icon",
        ad.getIconUrl(),
        iconSource,
        0,
        0
    );
    // The icon is optional: it is loaded with required false, so its failure never fails the ad.
    // It is inserted at index 0, before the title, and stays invisible until its bitmap arrives.
    if (iconSource != null) {
      ImageView iconView = new ImageView(host.get());
      iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      iconView.setVisibility(View.INVISIBLE);
      LinearLayout.LayoutParams iconLayout =
          new LinearLayout.LayoutParams(
              dp(24f),
              dp(24f)
          );
      iconLayout.rightMargin = dp(6f);
      titleRow.addView(
          iconView,
          0,
          iconLayout
      );
      clickables.add(iconView);
      loadImage(
          surface,
          iconView,
          iconSource,
          false,
          "icon"
      );
    } else if (ad.getIconUrl() != null
        && !ad.getIconUrl().trim().isEmpty()) {
      Log.w(
          "TapAdnDisplay",
          "Native app icon source unusable; token="
              + surface.token
      );
    }

    List<ImageInfo> imageInfos =
        ad.getImageInfoList();
    List<String> imageSources =
        new ArrayList<>();
    // Keeps up to three accepted poster sources. Entries that are null, or whose source does not
    // normalize, do not count toward the three.
    if (imageInfos != null) {
      for (ImageInfo image : imageInfos) {
        if (image == null
            || imageSources.size() >= 3) {
          continue;
        }
        String source =
            TapAdnNativeAssets.normalizeImageSource(
                image.imageUrl
            );
        logImageSource(
            surface,
            "poster",
            image.imageUrl,
            source,
            image.width,
            image.height
        );
        if (source != null) {
          imageSources.add(source);
        }
      }
    }
    int mode = ad.getImageMode();
    // Mode 1 is shown as posters, mode 2 as SDK video.
    boolean video = mode == 2;
    // Any other mode fails the ad. Example: mode 3 reports native_error with reason
    // unsupported_media_mode_3.
    if (mode != 1
        && !video) {
      failNativeAssets(
          surface,
          "unsupported_media_mode_" + mode
      );
      return;
    }
    // Poster mode needs at least one usable poster, since every poster there is required.
    if (!video && imageSources.isEmpty()) {
      failNativeAssets(
          surface,
          "missing_valid_poster"
      );
      return;
    }
    // The count is imageSources.size() in poster mode and 0 in video mode, where the only poster
    // is loaded with required false.
    surface.assets =
        new TapAdnNativeAssets.State(
            video,
            video ? 0 : imageSources.size()
        );
    // After 15 s the ad fails unless it is gone, or it has been revealed and preparation is
    // complete. A revealed video ad whose video never renders still fails.
    surface.assetTimeout = () -> {
      if (!live(surface, true)
          || surface.revealed
              && mediaPreparationComplete(surface)) {
        return;
      }
      failNativeAssets(
          surface,
          video
              ? "video_start_timeout"
              : "poster_load_timeout"
      );
    };
    lifecycleHandler.postDelayed(
        surface.assetTimeout,
        nativeAssetsTimeoutMs
    );
    // Only video mode uses the SDK media view.
    surface.sdkMedia = video
        ? ad.getAdView()
        : null;
    Log.i(
        "TapAdnDisplay",
        "Native media selection; token="
            + surface.token
            + " mode=" + mode
            + " imageCount="
            + imageSources.size()
            + " video=" + video
            + " sdkView="
            + (surface.sdkMedia != null)
    );

    if (!video) {
      // Posters share the media frame's width equally through weight 1, and each crops to fill.
      LinearLayout posterRow =
          new LinearLayout(host.get());
      media.addView(
          posterRow,
          new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT
          )
      );
      for (String source : imageSources) {
        ImageView imageView =
            new ImageView(host.get());
        imageView.setScaleType(
            ImageView.ScaleType.CENTER_CROP
        );
        imageView.setVisibility(
            View.INVISIBLE
        );
        posterRow.addView(
            imageView,
            new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
            )
        );
        clickables.add(imageView);
        loadImage(
            surface,
            imageView,
            source,
            true,
            "poster"
        );
      }
    } else {
      // Video mode cannot fall back to posters, so a missing SDK view fails the ad.
      if (surface.sdkMedia == null) {
        failNativeAssets(
            surface,
            "missing_sdk_video_view"
        );
        return;
      }
      // Every video callback hops to the main thread and then checks live, so callbacks for a
      // hidden or replaced surface do nothing.
      ad.setVideoAdListener(
          new DirichletNativeFeedAd
              .VideoAdListener() {
            @Override
            public void onVideoPrepared(
                DirichletNativeFeedAd ignored
            ) {
              ui(() -> {
                if (!live(surface, true)) {
                  return;
                }
                Log.i(
                    "TapAdnDisplay",
                    "Native video prepared; token="
                        + surface.token
                );
              });
            }

            @Override
            public void onVideoStart(
                DirichletNativeFeedAd ignored
            ) {
              ui(() -> {
                if (!live(surface, true)) {
                  return;
                }
                // Marks the video as started. videoCanRender also needs the SDK view to have a
                // size.
                surface.assets.videoStarted();
                Log.i(
                    "TapAdnDisplay",
                    "Native video started; token="
                        + surface.token
                );
                revealNativeIfReady(surface);
              });
            }

            @Override
            public void onVideoPause(
                DirichletNativeFeedAd ignored
            ) {
              ui(() -> {
                if (live(surface, true)) {
                  Log.i(
                      "TapAdnDisplay",
                      "Native video paused; token="
                          + surface.token
                  );
                }
              });
            }

            @Override
            public void onVideoError(
                DirichletNativeFeedAd ignored,
                int code,
                String message
              ) {
              ui(() -> {
                if (live(surface, true)) {
                  failNativeAssets(
                      surface,
                      "video_error_" + code
                  );
                }
              });
            }
          }
      );
      View sdkView = surface.sdkMedia;
      // Detached first, because the SDK may hand back a view that is already attached elsewhere.
      if (sdkView.getParent()
          instanceof ViewGroup) {
        ((ViewGroup) sdkView.getParent())
            .removeView(sdkView);
      }
      // videoCanRender needs the SDK view's own size, so its layout passes also retry the reveal.
      sdkView.addOnLayoutChangeListener(
          (
              view,
              left,
              top,
              right,
              bottom,
              oldLeft,
              oldTop,
              oldRight,
              oldBottom
          ) -> {
            if (!live(surface, true)) {
              return;
            }
            Log.i(
                "TapAdnDisplay",
                "Native video layout; token="
                    + surface.token
                    + " width=" + (right - left)
                    + " height=" + (bottom - top)
            );
            revealNativeIfReady(surface);
          }
      );
      media.addView(
          sdkView,
          new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT
          )
      );
      clickables.add(sdkView);
      // The poster is added after the SDK view, so it draws on top and covers the video until the
      // video renders.
      if (!imageSources.isEmpty()) {
        ImageView posterView =
            new ImageView(host.get());
        posterView.setScaleType(
            ImageView.ScaleType.CENTER_CROP
        );
        posterView.setVisibility(
            View.INVISIBLE
        );
        surface.videoPoster = posterView;
        media.addView(
            posterView,
            new FrameLayout.LayoutParams(
                FrameLayout
                    .LayoutParams.MATCH_PARENT,
                FrameLayout
                    .LayoutParams.MATCH_PARENT
            )
        );
        clickables.add(posterView);
        loadImage(
            surface,
            posterView,
            imageSources.get(0),
            false,
            "poster"
        );
      }
      // The spinner is added last, so it sits above the video and poster until revealNativeIfReady
      // hides it.
      ProgressBar progress =
          new ProgressBar(host.get());
      surface.mediaLoading = progress;
      progress.setClickable(false);
      progress.setFocusable(false);
      media.addView(
          progress,
          new FrameLayout.LayoutParams(
              dp(28f),
              dp(28f),
              Gravity.CENTER
          )
      );
      // In video mode the container is shown at once, with the spinner, instead of waiting for
      // reveal. Poster-only ads stay invisible until revealNativeIfReady.
      container.setVisibility(View.VISIBLE);
    }
    // failNativeAssets clears nativeToken straight away through hideNative, so a failure earlier
    // in this method makes live false and building stops here.
    if (!live(surface, true)) {
      return;
    }

    LinearLayout actions =
        new LinearLayout(host.get());
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER_VERTICAL);
    actions.setPadding(
        0,
        dp(4f),
        0,
        dp(4f)
    );
    column.addView(
        actions,
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(48f)
        )
    );

    TextView detailText = text(
        ad.getDescription(),
        11,
        0xFF444444
    );
    detailText.setMaxLines(2);
    actions.addView(
        detailText,
        new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1f
        )
    );

    TextView detailButton = text(
        "了解详情",
        12,
        0xFFFFFFFF
    );
    detailButton.setGravity(Gravity.CENTER);
    detailButton.setBackgroundColor(0xFF149B85);
    actions.addView(
        detailButton,
        new LinearLayout.LayoutParams(
            dp(88f),
            dp(36f)
        )
    );

    // The compliance row appears only when the SDK supplies compliance info. Missing developer or
    // version text shows as empty.
    ComplianceInfo compliance =
        ad.getComplianceInfo();
    if (compliance != null) {
      LinearLayout complianceRow =
          new LinearLayout(host.get());
      complianceRow.setGravity(Gravity.CENTER_VERTICAL);
      content.addView(
          complianceRow,
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              dp(36f)
          )
      );
      String developer =
          compliance.getDeveloperName();
      String version =
          compliance.getAppVersion();
      TextView info = text(
          (developer == null ? "" : developer)
              + " "
              + (version == null ? "" : version),
          9,
          0xFF666666
      );
      info.setSingleLine(true);
      complianceRow.addView(
          info,
          new LinearLayout.LayoutParams(
              0,
              LinearLayout.LayoutParams.MATCH_PARENT,
              1f
          )
      );
      link(
          complianceRow,
          "隐私",
          compliance.getPrivacyUrl()
      );
      link(
          complianceRow,
          "权限",
          compliance.getPermissionUrl()
      );
      link(
          complianceRow,
          "功能",
          compliance.getFunctionDescUrl()
      );
    }

    // Passed to the SDK for its logo: 18 dp square at the bottom-right, 8 dp in from the right and
    // 40 dp up from the bottom.
    FrameLayout.LayoutParams logoLayout =
        new FrameLayout.LayoutParams(
            dp(18f),
            dp(18f),
            Gravity.BOTTOM | Gravity.RIGHT
        );
    logoLayout.rightMargin = dp(8f);
    logoLayout.bottomMargin = dp(40f);
    ad.setLogoLayoutParams(logoLayout);

    // The container and description count as clickable along with the earlier views. The detail
    // button is passed in the separate second list.
    clickables.add(container);
    clickables.add(detailText);
    ad.registerViewForInteraction(
        host.get(),
        container,
        clickables,
        Arrays.asList(detailButton),
        new DirichletNativeFeedAd
            .AdInteractionListener() {
          // native_shown is emitted only for the live surface. An impression of a hidden or
          // replaced ad is not reported.
          @Override
          public void onAdShow(
              DirichletNativeFeedAd ignored
          ) {
            if (live(surface, true)) {
              emit(
                  surface.token,
                  "native_shown",
                  0,
                  ""
              );
            }
          }

          @Override
          public void onAdClick(
              View clickedView,
              DirichletNativeFeedAd ignored
          ) {
            if (live(surface, true)) {
              Log.i(
                  "TapAdnDisplay",
                  "Native SDK click; token="
                      + surface.token
              );
              emit(
                  surface.token,
                  "native_click",
                  0,
                  ""
              );
            }
          }
        }
    );
    // Registration may have run SDK callbacks; if the surface is gone, layoutReady must not run.
    if (!live(surface, true)) {
      return;
    }

    // Reports that the layout is complete, then tries to reveal in case every image already came
    // from the cache.
    surface.assets.layoutReady();
    revealNativeIfReady(surface);
  }

  /**
   * The video counts as renderable only after onVideoStart and once the SDK view has a nonzero
   * size.
   */
  private static boolean videoCanRender(
      Surface surface
  ) {
    return surface.assets.hasVideoStarted()
        && surface.sdkMedia != null
        && surface.sdkMedia.getWidth() > 0
        && surface.sdkMedia.getHeight() > 0;
  }

  /**
   * Preparation is complete when the tracker says so, the media frame has a size, and in video
   * mode the video can render.
   */
  private static boolean mediaPreparationComplete(
      Surface surface
  ) {
    return surface.assets.complete()
        && surface.media.getWidth() > 0
        && surface.media.getHeight() > 0
        && (!surface.assets.video
            || videoCanRender(surface));
  }

  /**
   * Called from layout listeners, image loads, video start and the end of render, so it must cope
   * with being called many times. Each step below checks the current state, and native_loaded is
   * emitted only when takeLoaded returns true.
   */
  private static void revealNativeIfReady(
      Surface surface
  ) {
    if (!live(surface, true)
        || surface.assets == null
        || surface.media.getWidth() <= 0
        || surface.media.getHeight() <= 0) {
      return;
    }
    if (surface.assets.video) {
      boolean renderable =
          videoCanRender(surface);
      // Wait until either a poster is decoded
      // or the video can render.
      if (!surface.assets.hasPosterReady()
          && !renderable) {
        return;
      }
      // The spinner goes away as soon as either a poster or the video can be seen.
      if (surface.mediaLoading != null) {
        surface.mediaLoading.setVisibility(
            View.GONE
        );
      }
      if (renderable
          && surface.videoPoster != null) {
        // Hide the poster on the next animation
        // frame once the video renders.
        surface.sdkMedia.postOnAnimation(() -> {
          if (live(surface, true)
              && videoCanRender(surface)) {
            surface.videoPoster.setVisibility(
                View.GONE
              );
          }
        });
      }
    }
    // Once everything is ready, the deadline can no longer fail this surface.
    if (mediaPreparationComplete(surface)
        && surface.assetTimeout != null) {
      lifecycleHandler.removeCallbacks(
          surface.assetTimeout
      );
      surface.assetTimeout = null;
    }
    if (!surface.assets.takeLoaded()) {
      return;
    }
    surface.revealed = true;
    surface.nativeContainer.setVisibility(
        View.VISIBLE
    );
    Log.i(
        "TapAdnDisplay",
        "Native assets ready; token="
            + surface.token
            + " slot=" + surface.slot
            + " elapsedMs="
            + (SystemClock.uptimeMillis()
                - surface.assetsStartedAt)
    );
    emit(surface.token, "native_loaded", 0, "");
  }

  /**
   * Does nothing for a surface that is already stale. Otherwise it marks the tracker failed, emits
   * native_error with the reason and hides the surface. hideNative disposes it and refills the
   * slot if an ad was held.
   */
  private static void failNativeAssets(
      Surface surface,
      String reason
  ) {
    if (!live(surface, true)) {
      return;
    }
    if (surface.assets != null) {
      surface.assets.fail();
    }
    Log.w(
        "TapAdnDisplay",
        "Native assets failed; token="
            + surface.token
            + " reason=" + reason
    );
    emit(surface.token, "native_error", -1, reason);
    hideNative(surface.token);
  }

  /**
   * Logs the original source as summarized by TapAdnNativeAssets.describe, and whether
   * normalization accepted it.
   */
  private static void logImageSource(
      Surface surface,
      String purpose,
      String source,
      String accepted,
      int width,
      int height
  ) {
    Log.i(
        "TapAdnDisplay",
        "Native image source; token="
            + surface.token
            + " slot=" + surface.slot
            + " role=" + purpose
            + " " + TapAdnNativeAssets.describe(source)
            + " accepted=" + (accepted != null)
            + " width=" + width
            + " height=" + height
    );
  }

  /**
   * A bitmap is usable only if it is present, not recycled and at least 1×1.
   */
  private static boolean usableBitmap(Bitmap bitmap) {
    return bitmap != null
        && !bitmap.isRecycled()
        && bitmap.getWidth() > 0
        && bitmap.getHeight() > 0;
  }

  /**
   * Rejects empty input and input over 8 MiB (8,388,608 bytes). Then it reads only the image
   * bounds and picks the smallest power-of-two sample size that keeps both sides at or below 1024.
   * Example: 3000×2000 tries scale 1, then 2 (1500×1000), then 4 (750×500), and decodes at 4.
   * Returns null if either decode fails.
   */
  private static Bitmap decodeBitmap(byte[] bytes) {
    if (bytes.length == 0
        || bytes.length > 8 * 1024 * 1024) {
      return null;
    }
    BitmapFactory.Options bounds =
        new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(
        bytes,
        0,
        bytes.length,
        bounds
    );
    if (bounds.outWidth <= 0
        || bounds.outHeight <= 0) {
      return null;
    }
    int maxDimension = 1024;
    int scale = 1;
    while (bounds.outWidth / scale
            > maxDimension
        || bounds.outHeight / scale
            > maxDimension) {
      scale *= 2;
    }
    BitmapFactory.Options options =
        new BitmapFactory.Options();
    options.inJustDecodeBounds = false;
    options.inSampleSize = scale;
    return BitmapFactory.decodeByteArray(
        bytes,
        0,
        bytes.length,
        options
    );
  }

  /**
   * Loads one image from an inline base64 source, a local file URL, or HTTP. The 15 s budget runs
   * from startedAt (now when it is 0), and the same 8 MiB cap applies throughout. Exceptions are
   * caught and logged with the phase reached and the HTTP status, and the result is null.
   */
  private static Bitmap downloadBitmap(
      String source,
      long startedAt,
      long token,
      String purpose
  ) {
    HttpURLConnection connection = null;
    String phase = "source";
    int statusCode = 0;
    if (startedAt <= 0L) {
      startedAt = SystemClock.uptimeMillis();
    }
    try {
      byte[] bytes;
      if (TapAdnNativeAssets.isInlineImage(source)) {
        phase = "base64";
        // Takes the text after the first comma. With no comma, indexOf gives −1 and the whole
        // string is decoded.
        String encoded = source.substring(
            source.indexOf(',') + 1
        );
        bytes = Base64.decode(
            encoded,
            Base64.DEFAULT
        );
      } else if (TapAdnNativeAssets.isLocalFile(source)) {
        phase = "file";
        File file = new File(
            new URL(source).toURI()
        );
        // Checking the length up front rejects an oversized file before any read. The loop below
        // still enforces the cap and the deadline.
        if (!file.isFile()
            || file.length() > 8 * 1024 * 1024) {
          throw new IOException(
              "invalid_local_file"
          );
        }
        try (
            InputStream input =
                new FileInputStream(file);
            ByteArrayOutputStream output =
                new ByteArrayOutputStream()
        ) {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = input.read(buffer)) != -1) {
            // The deadline is checked between chunks, so one blocked read is bounded only by the 5
            // s read timeout for HTTP, or not at all for a local file.
            if (SystemClock.uptimeMillis()
                - startedAt
                    >= nativeAssetsTimeoutMs) {
              throw new IOException(
                  "image_timeout"
              );
            }
            // Checked before writing, so the buffer never holds more than 8 MiB.
            if (output.size() + count
                > 8 * 1024 * 1024) {
              throw new IOException(
                  "oversize_image"
              );
            }
            output.write(
                buffer,
                0,
                count
            );
          }
          bytes = output.toByteArray();
        }
      } else {
        connection =
            (HttpURLConnection)
                new URL(source).openConnection();
        // Connect and read timeouts of 5 s each apply per step, inside the overall 15 s asset
        // budget.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setInstanceFollowRedirects(
            true
        );
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0"
        );
        phase = "response";
        statusCode = connection.getResponseCode();
        // Any status outside 200 to 299, after redirects, fails as http_ plus the status code.
        if (statusCode < 200
            || statusCode >= 300) {
          throw new IOException(
              "http_" + statusCode
          );
        }
        phase = "read";
        try (
            InputStream input =
                connection.getInputStream();
            ByteArrayOutputStream output =
                new ByteArrayOutputStream()
        ) {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = input.read(buffer)) != -1) {
            if (SystemClock.uptimeMillis()
                - startedAt
                    >= nativeAssetsTimeoutMs) {
              throw new IOException(
                  "image_timeout"
              );
            }
            if (output.size() + count
                > 8 * 1024 * 1024) {
              throw new IOException(
                  "oversize_image"
              );
            }
            output.write(
                buffer,
                0,
                count
            );
          }
          bytes = output.toByteArray();
        }
      }
      phase = "decode";
      Bitmap bitmap = decodeBitmap(bytes);
      if (!usableBitmap(bitmap)) {
        throw new IOException(
            "invalid_image_bytes"
        );
      }
      Log.i(
          "TapAdnDisplay",
          "Native image decoded; token="
              + token
              + " role=" + purpose
              + " bytes=" + bytes.length
              + " width=" + bitmap.getWidth()
              + " height=" + bitmap.getHeight()
      );
      return bitmap;
    } catch (Exception error) {
      String name = error.getClass()
          .getSimpleName();
      String message = error.getMessage();
      // The bridge's own failure messages replace the exception class name in the log. Other
      // errors are logged by class name.
      if ("image_timeout".equals(message)
          || "oversize_image".equals(message)
          || "invalid_image_bytes".equals(message)) {
        name = message;
      }
      Log.w(
          "TapAdnDisplay",
          "Native image load failed; token="
              + token
              + " role=" + purpose
              + " phase=" + phase
              + " http=" + statusCode
              + " error=" + name
      );
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Puts the bitmap on screen. A poster becomes GONE when the video can already render, and stays
   * visible otherwise. The tracker is told whether the image was required and whether it was a
   * poster, and then the reveal is tried.
   */
  private static void imageReady(
      Surface surface,
      ImageView imageView,
      Bitmap bitmap,
      boolean required,
      String role
  ) {
    imageView.setImageBitmap(bitmap);
    boolean poster = "poster".equals(role);
    boolean renderableVideo =
        surface.assets != null
            && surface.assets.video
            && videoCanRender(surface);
    imageView.setVisibility(
        poster && renderableVideo
            ? View.GONE
            : View.VISIBLE
    );
    if (surface.assets != null) {
      surface.assets.imageReady(
          required,
          poster
      );
      revealNativeIfReady(surface);
    }
  }

  /**
   * Runs on the main thread. It skips stale surfaces. A null source hides the view and fails the
   * ad only if required. Inline images bypass the cache. A usable cached bitmap is shown at once.
   * Otherwise the download runs on the pool and the result is committed back on the main thread.
   */
  private static void loadImage(
      Surface surface,
      ImageView imageView,
      String source,
      boolean required,
      String purpose
  ) {
    if (!live(surface, true)) {
      return;
    }
    if (source == null) {
      imageView.setVisibility(View.GONE);
      if (required) {
        failNativeAssets(
            surface,
            "invalid_" + purpose + "_source"
        );
      }
      return;
    }
    String cacheKey =
        TapAdnNativeAssets.isInlineImage(source)
        ? null
        : source;
    Bitmap cached = cacheKey == null
        ? null
        : imageCache.get(cacheKey);
    if (usableBitmap(cached)) {
      Log.i(
          "TapAdnDisplay",
          "Native image cache hit; token="
              + surface.token
              + " role=" + purpose
      );
      imageReady(
          surface,
          imageView,
          cached,
          required,
          purpose
      );
      return;
    }
    // Downloads share the surface's asset deadline, so a slow first try leaves less time for the
    // retry.
    long startedAt = surface.assetsStartedAt > 0L
        ? surface.assetsStartedAt
        : SystemClock.uptimeMillis();
    images.execute(() -> {
      // Skips the download entirely for a surface disposed while the task waited in the pool
      // queue.
      if (surface.disposed) {
        return;
      }
      Bitmap first = downloadBitmap(
          source,
          startedAt,
          surface.token,
          purpose
      );
      // Retry once while the asset deadline
      // has not passed.
      Bitmap downloaded = first == null
          && !surface.disposed
          && SystemClock.uptimeMillis()
              - startedAt
                  < nativeAssetsTimeoutMs
          ? downloadBitmap(
              source,
              startedAt,
              surface.token,
              purpose
          )
          : first;
      lifecycleHandler.post(() -> {
        // The surface went away during the download, so the bitmap has no owner and is recycled.
        if (!live(surface, true)) {
          if (usableBitmap(downloaded)) {
            downloaded.recycle();
          }
          return;
        }
        // A prefetch may have cached the same URL meanwhile. The cached copy wins, so only one
        // bitmap per URL is kept.
        Bitmap existing = cacheKey == null
            ? null
            : imageCache.get(cacheKey);
        Bitmap displayed = usableBitmap(existing)
            ? existing
            : downloaded;
        if (!usableBitmap(displayed)) {
          imageView.setVisibility(View.GONE);
          if (required) {
            failNativeAssets(
                surface,
                purpose + "_load_failed"
              );
          }
          return;
        }
        // The downloaded bitmap goes to the shared cache while there is room. Otherwise the
        // surface owns it and dispose recycles it.
        if (displayed == downloaded) {
          if (cacheKey != null
              && imageCache.size()
                  < imageCacheLimit) {
            imageCache.put(cacheKey, downloaded);
          } else {
            surface.bitmaps.add(downloaded);
          }
        } else if (usableBitmap(downloaded)
            && downloaded != existing) {
          // A preload finished between the
          // decode and the main-thread commit.
          downloaded.recycle();
        }
        imageReady(
            surface,
            imageView,
            displayed,
            required,
            purpose
        );
      });
    });
  }

  /**
   * Tears everything down. Tokens are cleared at once on the caller's thread, so every in-flight
   * callback is stale before the cleanup runs. The cleanup cancels retries, destroys preloaded
   * ads, recycles cached bitmaps, unregisters lifecycle tracking, disposes both surfaces, ends any
   * interstitial and drops the SDK object and callback.
   */
  public static void destroyAll() {
    nativeToken = 0L;
    bannerToken = 0L;
    Runnable cleanup = () -> {
      clearInterstitialRestore();
      for (Runnable retry
          : new ArrayList<>(preloadRetry.values())) {
        lifecycleHandler.removeCallbacks(retry);
      }
      preloadRetry.clear();
      for (SlotCache cache
          : nativeCache.values()) {
        if (cache != null && cache.ad != null) {
          cache.ad.destroy();
        }
      }
      nativeCache.clear();
      // Bumped before the cache is cleared, so a prefetch download still in flight recycles its
      // bitmap instead of refilling the cache.
      imageCacheGeneration++;
      for (Bitmap bitmap
          : imageCache.values()) {
        if (bitmap != null &&
            !bitmap.isRecycled()) {
          bitmap.recycle();
        }
      }
      imageCache.clear();
      if (lifecycleApp != null) {
        lifecycleApp
            .unregisterActivityLifecycleCallbacks(
                lifecycle
            );
        lifecycleApp = null;
      }
      startedActivities.clear();
      resumedActivity.clear();
      dispose(feed);
      dispose(banner);
      feed = null;
      banner = null;
      feedSlot = 0L;
      interToken = 0L;
      // Silences every pending interstitial listener callback and delayed close decision, just as
      // abandonInterstitial does.
      interAttempt++;
      // The next use after a new initialize creates a fresh SDK object bound to the host at that
      // time.
      api = null;
      callback = null;
    };
    // ui drops work for a finishing or gone host, as in its teardown, so the cleanup is then
    // posted to the main looper itself.
    Activity activity = host.get();
    if (activity == null || activity.isFinishing()) {
      lifecycleHandler.post(cleanup);
    } else {
      ui(cleanup);
    }
  }
}
