/*
 * Holds the identity of a WebView provider package: package name, version name, version code and a
 * numeric major version. fromPackageInfo builds one from an Android PackageInfo. It takes the
 * major version from the text before the first dot of the version name, and it reads the long
 * version code on API 28 and later. A null PackageInfo gives an instance with null strings and
 * zero numbers. forceDarkAvailable is fixed at construction from the running SDK level only, while
 * supportsForceDark also accepts older systems whose provider major version is at least 76.
 */
package app.flags;

import android.content.pm.PackageInfo;
import android.os.Build;

import timber.log.Timber;

/**
 * 提供了WebView Provider的详细信息
 */
public class WebViewProviderInfo {

  public String packageName;
  public String versionName;
  public long versionCode;
  public int majorVersion;
  public boolean forceDarkAvailable;

  public WebViewProviderInfo() {
    this(null, null, 0L, 0);
  }

  public WebViewProviderInfo(String packageName, String versionName, long versionCode, int majorVersion) {
    this.packageName = packageName;
    this.versionName = versionName;
    this.versionCode = versionCode;
    this.majorVersion = majorVersion;
    // Depends only on the SDK level, not on majorVersion, so it can be false while
    // supportsForceDark() returns true, for example on API 28 with major version 80.
    forceDarkAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  public static WebViewProviderInfo fromPackageInfo(PackageInfo packageInfo) {
    if (packageInfo == null) {
      return new WebViewProviderInfo();
    }

    int majorVersion = 0;
    // For a version name such as "96.0.4664.104", the dot is at index 2, giving "96" and a
    // majorVersion of 96; with no dot, or a dot at index 0, majorVersion stays 0.
    int versionSep = packageInfo.versionName.indexOf('.');
    if (versionSep > 0) {
      try {
        String value = packageInfo.versionName.substring(0, versionSep);
        majorVersion = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        // A non-numeric prefix, such as "dev.1", only logs a warning and leaves majorVersion at 0.
        Timber.w(e);
      }
    }

    // getLongVersionCode exists from API 28 (P); older systems fall back to the int versionCode
    // field.
    long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? packageInfo.getLongVersionCode()
        : packageInfo.versionCode;


    return new WebViewProviderInfo(
        packageInfo.packageName, packageInfo.versionName, versionCode, majorVersion);
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public String getPackageName() {
    return packageName;
  }

  public long getVersionCode() {
    return versionCode;
  }

  public String getVersionName() {
    return versionName;
  }

  public boolean hasEmptyPackageName() {
    // Below Lollipop this is always false, even when the name is null or empty.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
        (null == packageName || packageName.isEmpty());
  }

  // 是否支持强制暗黑模式
  public boolean supportsForceDark() {
    // True on API 29 and later whatever the version; on older systems only a major version of 76
    // or more counts, so 75 on API 28 gives false.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || majorVersion >= 76;
  }

  public boolean isForceDarkAvailable() {
    return forceDarkAvailable;
  }

  @Override
  public String toString() {
    return "WebViewProvider{" +
        "packageName='" + packageName + '\'' +
        ", versionName='" + versionName + '\'' +
        ", versionCode=" + versionCode +
        ", majorVersion=" + majorVersion +
        ", forceDarkAvailable=" + forceDarkAvailable +
        '}';
  }
}
