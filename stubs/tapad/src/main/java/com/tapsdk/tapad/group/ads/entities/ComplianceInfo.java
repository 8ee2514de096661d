// Stand-in for the ad SDK com.tapsdk.tapad.group (see README.md): only the members the bridge calls.
package com.tapsdk.tapad.group.ads.entities;

public final class ComplianceInfo {
  private final String developerName;
  private final String appVersion;
  private final String privacyUrl;
  private final String permissionUrl;
  private final String functionDescUrl;

  public ComplianceInfo(String developerName, String appVersion, String privacyUrl,
      String permissionUrl, String functionDescUrl) {
    this.developerName = developerName;
    this.appVersion = appVersion;
    this.privacyUrl = privacyUrl;
    this.permissionUrl = permissionUrl;
    this.functionDescUrl = functionDescUrl;
  }

  public String getDeveloperName() {
    return developerName;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public String getPrivacyUrl() {
    return privacyUrl;
  }

  public String getPermissionUrl() {
    return permissionUrl;
  }

  public String getFunctionDescUrl() {
    return functionDescUrl;
  }
}
