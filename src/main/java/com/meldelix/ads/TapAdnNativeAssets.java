package com.meldelix.ads;

/**
 * Image source rules and asset readiness of a native ad surface.
 */
final class TapAdnNativeAssets {

  private TapAdnNativeAssets() {
  }

  /**
   * Returns the trimmed source when it is an http or https URL, an inline data:image base64 source
   * or a file: URL, and null for anything else.
   */
  static String normalizeImageSource(String source) {
    if (source == null) {
      return null;
    }
    String trimmed = source.trim();
    boolean web = startsWith(trimmed, "http://")
        || startsWith(trimmed, "https://");
    boolean inline = startsWith(trimmed, "data:image/")
        && trimmed.indexOf(";base64,") > 0;
    return web || inline || isLocalFile(trimmed)
        ? trimmed
        : null;
  }

  static boolean isInlineImage(String source) {
    return source != null && startsWith(source, "data:");
  }

  static boolean isLocalFile(String source) {
    return source != null && startsWith(source, "file:");
  }

  /**
   * Describes a source by its kind and length, so no inline payload reaches the log.
   */
  static String describe(String source) {
    if (source == null) {
      return "kind=none";
    }
    String trimmed = source.trim();
    String kind = isInlineImage(trimmed) ? "data"
        : isLocalFile(trimmed) ? "file"
        : startsWith(trimmed, "https:") ? "https"
        : startsWith(trimmed, "http:") ? "http"
        : "other";
    return "kind=" + kind + " length=" + source.length();
  }

  private static boolean startsWith(String source, String prefix) {
    return source.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  /**
   * Tracks one surface's assets. In poster mode the surface is loaded once the layout and every
   * required image are ready. In video mode it may be revealed once the layout and either a poster
   * or the started video are ready, and it is complete once the video has started. fail and cancel
   * end it for good.
   */
  static final class State {

    final boolean video;

    private final int requiredImages;

    private int readyImages;

    private boolean layout;

    private boolean videoStarted;

    private boolean posterReady;

    private boolean ended;

    private boolean loaded;

    State(boolean video, int requiredImages) {
      this.video = video;
      this.requiredImages = requiredImages;
    }

    void layoutReady() {
      layout = true;
    }

    void imageReady(boolean required, boolean poster) {
      if (required) {
        readyImages++;
      }
      if (poster) {
        posterReady = true;
      }
    }

    void videoStarted() {
      videoStarted = true;
    }

    boolean hasVideoStarted() {
      return videoStarted;
    }

    boolean hasPosterReady() {
      return posterReady;
    }

    boolean complete() {
      return !ended
          && layout
          && readyImages >= requiredImages
          && (!video || videoStarted);
    }

    /**
     * Answers true exactly once, when the surface may be revealed.
     */
    boolean takeLoaded() {
      boolean ready = video
          ? !ended && layout && (posterReady || videoStarted)
          : complete();
      if (loaded || !ready) {
        return false;
      }
      loaded = true;
      return true;
    }

    void fail() {
      ended = true;
    }

    void cancel() {
      ended = true;
    }
  }
}
