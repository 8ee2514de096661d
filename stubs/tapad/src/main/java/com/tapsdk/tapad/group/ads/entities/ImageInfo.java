// Stand-in for the ad SDK com.tapsdk.tapad.group (see README.md): only the members the bridge calls.
package com.tapsdk.tapad.group.ads.entities;

public final class ImageInfo {
  public final String imageUrl;
  public final int width;
  public final int height;

  public ImageInfo(String imageUrl, int width, int height) {
    this.imageUrl = imageUrl;
    this.width = width;
    this.height = height;
  }
}
