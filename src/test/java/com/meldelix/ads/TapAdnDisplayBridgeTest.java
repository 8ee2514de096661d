/*
 * Exercises TapAdnDisplayBridge end to end under Robolectric: each test calls its public static
 * methods for a host Activity and asserts on the event strings the initialized callback records
 * and on the views left in the host's content frame. Ad data comes from a properties file whose
 * path is put in the tapad.stub.data system property, so a test can change a slot mid-test by
 * appending a line and rewriting the file. The idle helper advances the main looper in virtual
 * time while sleeping briefly so image loads on other threads can post back, and awaitEvent polls
 * it. tearDown ends every surface with destroyAll and clears the property.
 */
package com.meldelix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.group.DirichletInterstitialActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Each job through the bridge's public methods, with the ad stand-in serving the data below. */
@RunWith(RobolectricTestRunner.class)
public class TapAdnDisplayBridgeTest {
  /**
   * Base64 payload used in three ways below: after the data:image prefix as an inline source,
   * decoded into a file, and decoded as an HTTP response body.
   */
  private static final String png = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGPQ"
      + "zbmPFTEMLQkAjmReAXkmQskAAAAASUVORK5CYII=";
  /**
   * Passes TapAdnNativeAssets.normalizeImageSource, since it starts with data:image/ and holds
   * ;base64, after position 0.
   */
  private static final String inline = "data:image/png;base64," + png;

  /**
   * Holds ads.properties and poster.png; JUnit deletes it after each test, so every test writes
   * its own data file.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Filled in arrival order by the callback set in setUp; assertions compare whole lists, so order
   * and the absence of extra events both count.
   */
  private final List<String> events = new ArrayList<>();
  /**
   * Lines of the data file, keyed "slot.field": 10 is a banner, 20 a full native card with an icon
   * and one image, 21 a video-mode card (mode=2) with only a poster, 30 an interstitial, and 40 an
   * error whose code and text come back verbatim in error events. Tests append lines with keys
   * already present and rely on the appended value taking effect, as staleCachedAdIsNotShown
   * expects "Fresh ad".
   */
  private final List<String> data = new ArrayList<>(Arrays.asList(
      "10.title=Banner ad",
      "20.title=Feed ad",
      "20.description=Feed text",
      "20.icon=" + inline,
      "20.images=" + inline,
      "20.mode=1",
      "20.developer=Dev",
      "20.version=2.0",
      "20.privacy=https://example.com/p",
      "20.permission=https://example.com/q",
      "20.function=https://example.com/f",
      "21.title=Video ad",
      "21.images=" + inline,
      "21.mode=2",
      "30.title=Interstitial ad",
      "40.error=40001 no fill"));
  private ActivityController<Activity> host;
  private ViewGroup content;

  @Before
  public void setUp() throws IOException {
    writeData();
    host = Robolectric.buildActivity(Activity.class).setup();
    // The frame the bridge adds its overlays to; tests read its children to find banner and native
    // boxes.
    content = host.get().findViewById(android.R.id.content);
    // Code and message are appended only when either carries something, so a banner_height event
    // with code 150 and an empty message is recorded as "1 banner_height 150 " with a trailing
    // space.
    TapAdnDisplayBridge.initialize(host.get(), (token, type, code, message) ->
        events.add(token + " " + type + (code != 0 || !message.isEmpty()
            ? " " + code + " " + message : "")));
    // Runs whatever initialize posted to the main looper before a test starts.
    idle(0);
  }

  @After
  public void tearDown() {
    // The idle after it lets posted teardown run; clearing the property leaves no data path behind
    // for the next test.
    TapAdnDisplayBridge.destroyAll();
    idle(0);
    System.clearProperty("tapad.stub.data");
  }

  /**
   * Slot 0 has no data, so showInterstitial answers inter_skipped at once, which makes it a cheap
   * probe of which callback receives events.
   */
  @Test
  public void initializeSendsEventsToTheLatestCallback() {
    TapAdnDisplayBridge.showInterstitial(0, 1);
    List<String> replaced = new ArrayList<>();
    TapAdnDisplayBridge.initialize(host.get(), (token, type, code, message) ->
        replaced.add(token + " " + type));
    TapAdnDisplayBridge.showInterstitial(0, 2);
    // Token 2 reaches only the replacement callback, so the first one stops receiving once
    // initialize is called again.
    assertEquals(List.of("1 inter_skipped"), events);
    assertEquals(List.of("2 inter_skipped"), replaced);
  }

  @Test
  public void interstitialShowsClicksClosesAndReportsErrors() {
    TapAdnDisplayBridge.showInterstitial(30, 1);
    ActivityController<DirichletInterstitialActivity> screen = openScreen();
    find(screen.get().getWindow().getDecorView(), "click bar").performClick();
    find(screen.get().getWindow().getDecorView(), "close").performClick();
    closeScreen(screen);
    idle(300);
    // Comes after the first screen is closed and 300 ms have passed, so it is not skipped as a
    // second interstitial in progress; slot 40's error line arrives as code 40001 and message no
    // fill.
    TapAdnDisplayBridge.showInterstitial(40, 2);
    idle(0);
    assertEquals(List.of("1 inter_shown", "1 inter_click", "1 inter_closed",
        "2 inter_error 40001 no fill"), events);
  }

  @Test
  public void interstitialClickBarClearsTheSystemBars() {
    TapAdnDisplayBridge.showInterstitial(30, 1);
    ActivityController<DirichletInterstitialActivity> screen = openScreen();
    idle(300);
    View adContent = screen.get().findViewById(android.R.id.content);
    // Top inset 24 and bottom inset 48; only the bottom is asserted, on the ad screen's content,
    // while the host's content keeps zero padding.
    adContent.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
    assertEquals(48, adContent.getPaddingBottom());
    assertEquals(0, content.getPaddingBottom());
  }

  /**
   * The first return after leaving gives inter_restoring and a new screen, so openScreen picks up
   * that relaunched screen; leaving it again ends with inter_closed, not a second restore.
   */
  @Test
  public void interstitialLeftByTheUserIsRestoredOnce() {
    TapAdnDisplayBridge.showInterstitial(30, 1);
    leaveAndReturn(openScreen());
    leaveAndReturn(openScreen());
    assertEquals(List.of("1 inter_shown", "1 inter_restoring", "1 inter_shown",
        "1 inter_closed"), events);
  }

  /**
   * After a click, leaving and returning gives inter_closed straight away, with no
   * inter_restoring.
   */
  @Test
  public void clickedInterstitialIsNotRestored() {
    TapAdnDisplayBridge.showInterstitial(30, 1);
    ActivityController<DirichletInterstitialActivity> screen = openScreen();
    find(screen.get().getWindow().getDecorView(), "click bar").performClick();
    leaveAndReturn(screen);
    assertEquals(List.of("1 inter_shown", "1 inter_click", "1 inter_closed"), events);
  }

  /**
   * Token 2 starts an interstitial on slot 30 but its screen is never opened here, so it reports
   * nothing and token 3, arriving while it is in progress, is skipped.
   */
  @Test
  public void interstitialSkippedForNoSlotOrWhileOneIsInProgress() {
    TapAdnDisplayBridge.showInterstitial(-1, 1);
    TapAdnDisplayBridge.showInterstitial(30, 2);
    TapAdnDisplayBridge.showInterstitial(30, 3);
    assertEquals(List.of("1 inter_skipped", "3 inter_skipped"), events);
  }

  /**
   * After abandonInterstitial(1) the close on token 1's screen reports nothing, and 1000 ms later
   * a new show on the same slot is accepted and shown.
   */
  @Test
  public void abandonedInterstitialEndsWithoutClose() {
    TapAdnDisplayBridge.showInterstitial(30, 1);
    ActivityController<DirichletInterstitialActivity> screen = openScreen();
    TapAdnDisplayBridge.abandonInterstitial(1);
    find(screen.get().getWindow().getDecorView(), "close").performClick();
    closeScreen(screen);
    idle(1000);
    TapAdnDisplayBridge.showInterstitial(30, 2);
    openScreen();
    assertEquals(List.of("1 inter_shown", "2 inter_shown"), events);
  }

  @Test
  public void bannerIsPlacedFromTheBottomLeftAndGrowsUpward() {
    int width = content.getWidth();
    int height = content.getHeight();
    // x 20 and y 30 are measured from the bottom-left of a frame the size of content; the
    // requested height 4 is below the banner view's measured height, which the box takes instead.
    TapAdnDisplayBridge.showBanner(10, 1, 20, 30, 200, 4, width, height);
    idle(0);
    FrameLayout box = (FrameLayout) content.getChildAt(0);
    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) box.getLayoutParams();
    View bannerView = box.getChildAt(0);
    assertEquals(20, layout.leftMargin);
    assertEquals(200, layout.width);
    assertTrue(layout.height > 4);
    assertEquals(bannerView.getMeasuredHeight(), layout.height);
    // Bottom edge sits 30 above the frame's bottom: topMargin equals height - 30 - the measured
    // height.
    assertEquals(height - 30, layout.topMargin + layout.height);
    bannerView.performClick();
    find(bannerView, "close").performClick();
    idle(0);
    assertEquals(List.of("1 banner_height " + layout.height + " ", "1 banner_loaded",
        "1 banner_shown", "1 banner_click", "1 banner_closed"), events);
    // Closing the banner removes its overlay box as well.
    assertEquals(0, content.getChildCount());
  }

  @Test
  public void bannerErrorRemovesTheOverlay() {
    TapAdnDisplayBridge.showBanner(40, 1, 0, 0, 100, 50, 1080, 1920);
    idle(0);
    assertEquals(List.of("1 banner_error 40001 no fill"), events);
    assertEquals(0, content.getChildCount());
  }

  @Test
  public void hideBannerIgnoresAStaleTokenAndHidesAnyForZero() {
    TapAdnDisplayBridge.showBanner(10, 1, 0, 0, 100, 50, 1080, 1920);
    idle(0);
    // Token 2 does not match banner 1, so the banner stays and still reports clicks; token 0 then
    // hides whatever banner is showing.
    TapAdnDisplayBridge.hideBanner(2);
    ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
    assertTrue(events.contains("1 banner_click"));
    TapAdnDisplayBridge.hideBanner(0);
    assertEquals(0, content.getChildCount());
  }

  @Test
  public void preloadedAdIsShownFromTheCache() throws IOException {
    TapAdnDisplayBridge.preloadNative(20);
    idle(0);
    // Any fresh request for slot 20 would now hit this error line, so the "Feed ad" title asserted
    // below can only come from the preloaded cache.
    data.add("20.error=40001 no fill");
    writeData();
    TapAdnDisplayBridge.showNative(20, 1, 0, 0, 300, 200, 300, 600);
    awaitEvent("1 native_loaded");
    assertEquals("Feed ad", text(content).get(0));
  }

  /**
   * Slot 40 always errors; each idle(60000) covers the next retry. The logged delays start at
   * 5000, double each miss and stop at 60000: 5000, 10000, 20000, 40000, then 80000 held at 60000.
   * The regex pulls the delayMs digits from TapAdnDisplay messages that start with "Native preload
   * retry".
   */
  @Test
  public void preloadMissesAreRetriedWithBackoff() {
    ShadowLog.clear();
    TapAdnDisplayBridge.preloadNative(40);
    for (int miss = 0; miss < 6; miss++) {
      idle(60000);
    }
    assertEquals(List.of("5000", "10000", "20000", "40000", "60000", "60000"),
        ShadowLog.getLogsForTag("TapAdnDisplay").stream()
            .map(log -> log.msg)
            .filter(message -> message.startsWith("Native preload retry"))
            .map(message -> message.replaceAll(".*delayMs=(\\d+).*", "$1"))
            .limit(6)
            .collect(Collectors.toList()));
  }

  @Test
  public void staleCachedAdIsNotShown() throws IOException {
    TapAdnDisplayBridge.preloadNative(20);
    idle(0);
    // Ages the cached ad by 31 minutes; the test expects it to be dropped and the show to fetch
    // again, picking up the appended "Fresh ad" title.
    idle(31 * 60 * 1000);
    data.add("20.title=Fresh ad");
    writeData();
    TapAdnDisplayBridge.showNative(20, 1, 0, 0, 300, 200, 300, 600);
    awaitEvent("1 native_loaded");
    assertEquals("Fresh ad", text(content).get(0));
  }

  @Test
  public void nativeCardShowsEveryPartAndReportsClicksAndClose() {
    TapAdnDisplayBridge.showNative(20, 1, 0, 0, 300, 200, 300, 600);
    awaitEvent("1 native_shown");
    awaitEvent("1 native_loaded");
    events.clear();
    // content's child 0 is the overlay box and its child 0 the card container.
    ViewGroup container = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    assertEquals(View.VISIBLE, container.getVisibility());
    // Text views in depth-first order; "Dev 2.0" joins the developer and version fields, and the
    // privacy, permission and function links appear as three labels.
    assertEquals(List.of("Feed ad", "广告", "×", "Feed text", "了解详情", "Dev 2.0", "隐私", "权限",
        "功能", "AD"), text(container));
    List<ImageView> images = images(container);
    // Two images: the icon field and the single entry of the images field.
    assertEquals(2, images.size());
    for (ImageView image : images) {
      assertEquals(View.VISIBLE, image.getVisibility());
    }
    find(container, "Feed ad").performClick();
    find(container, "×").performClick();
    idle(0);
    assertEquals(List.of("1 native_click", "1 native_closed"), events);
    assertEquals(0, content.getChildCount());
  }

  /**
   * Slot 21 is video mode; the media frame holding the poster is expected to have three children
   * including the SDK video view, with the poster and the third child gone after 100 ms. Sorting
   * the events after 20 s only checks that native_loaded and native_shown each arrive exactly
   * once, in either order.
   */
  @Test
  public void nativeVideoShowsTheSdkViewAndHidesThePosterOnceItPlays() {
    TapAdnDisplayBridge.showNative(21, 1, 0, 0, 300, 200, 300, 600);
    awaitEvent("1 native_loaded");
    idle(100);
    ImageView poster = images(content).get(0);
    FrameLayout media = (FrameLayout) poster.getParent();
    assertEquals("the SDK video view", 3, media.getChildCount());
    assertEquals(View.GONE, poster.getVisibility());
    assertEquals(View.GONE, media.getChildAt(2).getVisibility());
    idle(20000);
    assertEquals(List.of("1 native_loaded", "1 native_shown"),
        events.stream().sorted().collect(Collectors.toList()));
  }

  @Test
  public void nativeImagesLoadFromEverySourceKind() throws Exception {
    File file = folder.newFile("poster.png");
    Files.write(file.toPath(), Base64.getDecoder().decode(png));
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/poster.png", exchange -> {
      byte[] bytes = Base64.getDecoder().decode(png);
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    try {
      // Replaces slot 20's images with a file: URI and a loopback HTTP URL, so with the inline
      // icon the card ends with three images.
      data.add("20.images=" + file.toURI() + " http://127.0.0.1:"
          + server.getAddress().getPort() + "/poster.png");
      writeData();
      ShadowLog.clear();
      TapAdnDisplayBridge.preloadNative(20);
      // Both the file and the http poster are prefetched.
      for (int step = 0; step < 200 && ShadowLog.getLogsForTag("TapAdnDisplay").stream()
          .filter(log -> log.msg.contains("role=preload")).count() < 2; step++) {
        idle(0);
      }
      idle(0);
    } finally {
      server.stop(0);
    }
    // The http poster now comes from what the preload prefetched.
    TapAdnDisplayBridge.showNative(20, 1, 0, 0, 300, 200, 300, 600);
    awaitEvent("1 native_loaded");
    assertEquals(3, images(content).size());
  }

  /**
   * Three failures, each with code -1 and no overlay left: slot 22's file does not exist
   * (poster_load_failed), slot 23 has no images (missing_valid_poster), and slot 24 asks for mode
   * 3 (unsupported_media_mode_3).
   */
  @Test
  public void nativeFailsOnAnUnusableMediaOrImage() throws IOException {
    data.add("22.title=Missing poster");
    data.add("22.images=file:/nonexistent/poster.png");
    data.add("23.title=No poster");
    data.add("24.title=Unknown mode");
    data.add("24.mode=3");
    data.add("24.images=" + inline);
    writeData();
    TapAdnDisplayBridge.showNative(22, 1, 0, 0, 300, 200, 300, 600);
    awaitEvent("1 native_error -1 poster_load_failed");
    TapAdnDisplayBridge.showNative(23, 2, 0, 0, 300, 200, 300, 600);
    idle(0);
    TapAdnDisplayBridge.showNative(24, 3, 0, 0, 300, 200, 300, 600);
    idle(0);
    assertEquals(List.of("1 native_error -1 poster_load_failed",
        "2 native_error -1 missing_valid_poster",
        "3 native_error -1 unsupported_media_mode_3"), events);
    assertEquals(0, content.getChildCount());
  }

  @Test
  public void hideNativeRemovesTheCardAndRefillsTheCache() throws IOException {
    TapAdnDisplayBridge.showNative(20, 1, 0, 0, 300, 200, 300, 600);
    awaitEvent("1 native_loaded");
    TapAdnDisplayBridge.hideNative(1);
    // Hiding should trigger a new preload of slot 20 while the data is still good; the error line
    // written next would fail any later fresh request, so token 2 loading shows the refilled cache
    // was used.
    idle(0);
    assertEquals(0, content.getChildCount());
    data.add("20.error=40001 no fill");
    writeData();
    TapAdnDisplayBridge.showNative(20, 2, 0, 0, 300, 200, 300, 600);
    awaitEvent("2 native_loaded");
  }

  @Test
  public void setRectMovesTheBannerAndKeepsTheFeedRectForALaterSurface() {
    int width = content.getWidth();
    int height = content.getHeight();
    TapAdnDisplayBridge.showBanner(10, 1, 0, 0, 100, 50, width, height);
    TapAdnDisplayBridge.showNative(20, 2, 0, 0, 100, 100, width, height);
    // The frame passed is twice the content size, so every value is halved: native rect
    // 20,40,600,400 becomes left 10, bottom offset 20, 300 by 200, giving topMargin height - 20 -
    // 200. It is set before the native card has loaded and is expected to hold once it does.
    TapAdnDisplayBridge.setRect(true, 2, 20, 40, 600, 400, 2 * width, 2 * height);
    awaitEvent("2 native_loaded");
    // Halved to left 30, bottom offset 40, 100 by 50, so topMargin is height - 40 - 50 = height -
    // 90.
    TapAdnDisplayBridge.setRect(false, 1, 60, 80, 200, 100, 2 * width, 2 * height);
    // Banner is child 0 and the feed box child 1, in the order they were shown.
    FrameLayout.LayoutParams banner =
        (FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
    FrameLayout.LayoutParams feed =
        (FrameLayout.LayoutParams) content.getChildAt(1).getLayoutParams();
    assertEquals(List.of(30, height - 90, 100, 50),
        List.of(banner.leftMargin, banner.topMargin, banner.width, banner.height));
    assertEquals(List.of(10, height - 220, 300, 200),
        List.of(feed.leftMargin, feed.topMargin, feed.width, feed.height));
  }

  @Test
  public void destroyAllEndsEverythingUntilInitializedAgain() {
    TapAdnDisplayBridge.showBanner(10, 1, 0, 0, 100, 50, 1080, 1920);
    TapAdnDisplayBridge.showNative(20, 2, 0, 0, 300, 200, 300, 600);
    TapAdnDisplayBridge.showInterstitial(30, 3);
    TapAdnDisplayBridge.destroyAll();
    // Even 60 s of looper time after destroyAll brings no event, and slot 0, which would normally
    // answer inter_skipped, reports nothing until initialize is called again.
    idle(60000);
    TapAdnDisplayBridge.showInterstitial(0, 5);
    assertEquals(List.of(), events);
    assertEquals(0, content.getChildCount());
    TapAdnDisplayBridge.initialize(host.get(), (token, type, code, message) ->
        events.add(token + " " + type));
    TapAdnDisplayBridge.showBanner(10, 4, 0, 0, 100, 50, 1080, 1920);
    idle(0);
    assertTrue(events.contains("4 banner_loaded"));
  }

  @Test
  public void destroyAllCleansUpInTheFinishingHostsTeardown() {
    TapAdnDisplayBridge.showBanner(10, 1, 0, 0, 100, 50, 1080, 1920);
    idle(0);
    // The host is finishing when destroyAll runs; the test expects the banner overlay removed all
    // the same.
    host.get().finish();
    TapAdnDisplayBridge.destroyAll();
    idle(0);
    assertEquals(0, content.getChildCount());
  }

  /**
   * Rewrites the whole list each time, so appended lines are written along with all earlier ones;
   * requests made after it are expected to read the new file.
   */
  private void writeData() throws IOException {
    File file = new File(folder.getRoot(), "ads.properties");
    Files.write(file.toPath(), data);
    System.setProperty("tapad.stub.data", file.getPath());
  }

  /** Runs the main looper for the given time, letting image downloads finish on their threads. */
  private static void idle(long millis) {
    for (int step = 0; step < 10; step++) {
      // millis/10 per step: idle(300) advances 30 ms ten times, and idle(0) still runs already-due
      // tasks ten times, with 5 ms of real sleep between steps for other threads.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 10));
      try {
        Thread.sleep(5);
      } catch (InterruptedException error) {
        // An interrupt becomes a test failure rather than a silent early return.
        throw new AssertionError(error);
      }
    }
  }

  private void awaitEvent(String event) {
    // At most 200 rounds of idle(20), about 4 s of looper time and at least 10 s of real sleep,
    // before the assertion reports the events seen so far.
    for (int step = 0; step < 200 && !events.contains(event); step++) {
      idle(20);
    }
    assertTrue(event + " in " + events, events.contains(event));
  }

  /** Android starts the stand-in's interstitial screen over the host, as the SDK asked. */
  private ActivityController<DirichletInterstitialActivity> openScreen() {
    // Lets the bridge's posted request to start the screen run before the Intent is read.
    idle(0);
    host.pause();
    // getNextStartedActivity consumes the recorded Intent, so each openScreen needs a fresh start
    // from the bridge; the host pauses before the screen is set up and stops after, as on a
    // device.
    ActivityController<DirichletInterstitialActivity> screen = Robolectric.buildActivity(
        DirichletInterstitialActivity.class,
        shadowOf(host.get()).getNextStartedActivity()).setup();
    host.stop();
    idle(0);
    return screen;
  }

  private void closeScreen(ActivityController<DirichletInterstitialActivity> screen) {
    screen.pause().stop().destroy();
    // The host returns only after the ad screen is destroyed.
    host.restart().resume();
  }

  /** The user leaves the app while the ad's screen shows, then comes back to the game. */
  private void leaveAndReturn(ActivityController<DirichletInterstitialActivity> screen) {
    // The screen stays stopped but not destroyed for 300 ms, then the host returns and 400 ms pass
    // for any restore to start.
    screen.pause().stop();
    idle(300);
    screen.destroy();
    host.restart().resume();
    idle(400);
  }

  private static View find(View root, String textOrDescription) {
    ArrayList<View> found = new ArrayList<>();
    root.findViewsWithText(found, textOrDescription,
        View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    // Throws IndexOutOfBoundsException when nothing matches, failing the test at the lookup.
    return found.get(0);
  }

  private static List<String> text(View root) {
    List<String> texts = new ArrayList<>();
    for (View view : descendants(root)) {
      if (view instanceof TextView) {
        texts.add(((TextView) view).getText().toString());
      }
    }
    return texts;
  }

  private static List<ImageView> images(View root) {
    List<ImageView> images = new ArrayList<>();
    for (View view : descendants(root)) {
      if (view instanceof ImageView) {
        images.add((ImageView) view);
      }
    }
    return images;
  }

  /** The views under root in drawing order, depth first. */
  private static List<View> descendants(View root) {
    // Pre-order: root comes first, then each child's subtree in child index order, which fixes the
    // order text and images return.
    List<View> views = new ArrayList<>(List.of(root));
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int child = 0; child < group.getChildCount(); child++) {
        views.addAll(descendants(group.getChildAt(child)));
      }
    }
    return views;
  }
}
