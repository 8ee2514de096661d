package com.meldelix.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.group.DirichletInterstitialActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, under Robolectric: a plain host Activity initializes the bridge with a callback
 * that prints each event, then shows a banner, a native ad and an interstitial on slots of the ad
 * stand-in's shipped data. Run it with: mvn test -Dtest=BridgeExample
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {

  @Test
  public void run() throws InterruptedException {
    ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
    TapAdnDisplayBridge.initialize(host.get(), (token, type, code, message) ->
        System.out.println("event token=" + token + " type=" + type
            + " code=" + code + " message=" + message));
    TapAdnDisplayBridge.showBanner(1001, 1, 0, 0, 1080, 160, 1080, 1920);
    TapAdnDisplayBridge.showNative(1002, 2, 40, 400, 1000, 600, 1080, 1920);
    TapAdnDisplayBridge.showInterstitial(1003, 3);
    drive(Duration.ofSeconds(1));

    // Android would start the stand-in's interstitial screen over the host; the user closes it.
    host.pause();
    ActivityController<DirichletInterstitialActivity> ad = Robolectric.buildActivity(
        DirichletInterstitialActivity.class,
        shadowOf(host.get()).getNextStartedActivity()).setup();
    host.stop();
    drive(Duration.ofSeconds(1));
    ArrayList<View> close = new ArrayList<>();
    ad.get().getWindow().getDecorView().findViewsWithText(
        close, "close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    close.get(0).performClick();
    ad.pause().stop().destroy();
    host.restart().start().resume();
    drive(Duration.ofSeconds(1));
  }

  /** Runs the main looper for the given time while image downloads finish on their threads. */
  private static void drive(Duration time) throws InterruptedException {
    for (int step = 0; step < 10; step++) {
      shadowOf(Looper.getMainLooper()).idleFor(time.dividedBy(10));
      Thread.sleep(20);
    }
  }
}
