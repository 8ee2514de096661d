// Stand-in for the ad SDK com.tapsdk.tapad.group (see README.md): only the members the bridge calls.
package com.tapsdk.tapad.group;

public final class DirichletAdRequest {
  final long spaceId;
  final int acceptedWidth;
  final int acceptedHeight;

  private DirichletAdRequest(Builder builder) {
    spaceId = builder.spaceId;
    acceptedWidth = builder.acceptedWidth;
    acceptedHeight = builder.acceptedHeight;
  }

  public static final class Builder {
    private long spaceId;
    private int acceptedWidth;
    private int acceptedHeight;

    public Builder withSpaceId(long spaceId) {
      this.spaceId = spaceId;
      return this;
    }

    /** The stand-in serves by space alone, so the extra is accepted and unused. */
    public Builder withExtra1(String extra) {
      return this;
    }

    public Builder withExpressViewAcceptedSize(int width, int height) {
      acceptedWidth = width;
      acceptedHeight = height;
      return this;
    }

    public DirichletAdRequest build() {
      return new DirichletAdRequest(this);
    }
  }
}
