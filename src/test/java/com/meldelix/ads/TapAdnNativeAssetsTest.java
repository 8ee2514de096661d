/*
 * Unit tests for TapAdnNativeAssets with no Android runtime: which image sources
 * normalizeImageSource keeps or rejects, what describe reports, and how State decides readiness in
 * poster mode, in video mode and after fail or cancel.
 */
package com.meldelix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TapAdnNativeAssetsTest {

  @Test
  public void imageSourceRules() {
    String inline = "data:image/png;base64,iVBORw0KGgo=";
    assertEquals("https://cdn.test/a.png",
        TapAdnNativeAssets.normalizeImageSource("  https://cdn.test/a.png \n"));
    assertEquals("http://cdn.test/a.png",
        TapAdnNativeAssets.normalizeImageSource("http://cdn.test/a.png"));
    assertEquals(inline, TapAdnNativeAssets.normalizeImageSource(inline));
    assertEquals("file:/tmp/a.png", TapAdnNativeAssets.normalizeImageSource("file:/tmp/a.png"));
    // Each fails a different rule: blanks trim to nothing, ftp is not a kept scheme, "/tmp/a.png"
    // lacks file:, data:text is not an image, and "data:image/png,raw" lacks ;base64,.
    for (String rejected : new String[] {null, "", "   ", "ftp://cdn.test/a.png", "/tmp/a.png",
        "data:text/plain;base64,aGk=", "data:image/png,raw", "javascript:alert(1)"}) {
      assertNull(rejected, TapAdnNativeAssets.normalizeImageSource(rejected));
    }
    assertTrue(TapAdnNativeAssets.isInlineImage(inline));
    assertFalse(TapAdnNativeAssets.isInlineImage("https://cdn.test/a.png"));
    assertTrue(TapAdnNativeAssets.isLocalFile("file:/tmp/a.png"));
    assertFalse(TapAdnNativeAssets.isLocalFile(inline));
    // The length is that of the whole string, so no part of the payload is printed.
    assertEquals("kind=data length=" + inline.length(), TapAdnNativeAssets.describe(inline));
    assertEquals("kind=none", TapAdnNativeAssets.describe(null));
  }

  @Test
  public void posterModeLoadsOnceEveryRequiredImageAndTheLayoutAreReady() {
    // Two required images; the non-required call adds nothing, so after one required image and the
    // layout the count is 1 of 2 and nothing is loaded yet.
    TapAdnNativeAssets.State state = new TapAdnNativeAssets.State(false, 2);
    state.imageReady(false, false);
    state.imageReady(true, true);
    state.layoutReady();
    assertFalse(state.complete());
    assertFalse(state.takeLoaded());
    state.imageReady(true, true);
    assertTrue(state.complete());
    assertTrue(state.takeLoaded());
    // takeLoaded already answered true once, so it stays false.
    assertFalse(state.takeLoaded());
  }

  @Test
  public void videoModeRevealsOnAPosterAndCompletesOnceTheVideoStarts() {
    // Without the layout a ready poster does not reveal; with it the surface is revealed but not
    // complete until the video starts, and the reveal is not repeated.
    TapAdnNativeAssets.State state = new TapAdnNativeAssets.State(true, 0);
    state.imageReady(false, true);
    assertFalse(state.takeLoaded());
    state.layoutReady();
    assertTrue(state.hasPosterReady());
    assertFalse(state.complete());
    assertTrue(state.takeLoaded());
    state.videoStarted();
    assertTrue(state.hasVideoStarted());
    assertTrue(state.complete());
    assertFalse(state.takeLoaded());
  }

  @Test
  public void failAndCancelEndTheSurface() {
    TapAdnNativeAssets.State failed = new TapAdnNativeAssets.State(true, 0);
    failed.layoutReady();
    failed.fail();
    // Starting the video after fail does not bring the ended surface back.
    failed.videoStarted();
    assertFalse(failed.complete());
    assertFalse(failed.takeLoaded());
    TapAdnNativeAssets.State cancelled = new TapAdnNativeAssets.State(false, 0);
    cancelled.layoutReady();
    cancelled.cancel();
    assertFalse(cancelled.complete());
    assertFalse(cancelled.takeLoaded());
  }
}
