/*
 * Answers device capability questions from package-manager feature flags and caches each lookup in
 * a static field, so each feature query runs at most once per process. isGoogleServicesAvailable
 * builds on isWatch: older watches short-circuit to true, and otherwise a cached feature check and
 * an SDK range check decide.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.common.util.PlatformVersion;

public final class DeviceFeatures {
    public static Boolean watchCached;
    public static Boolean googleCached;
    public static Boolean flagC;
    public static Boolean flagD;

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isWatch(Context context) {
        PackageManager pm = context.getPackageManager();
        // The first call fills the cache; later calls return it even if passed a different
        // context.
        if (watchCached == null)
          watchCached = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                        && pm.hasSystemFeature(PackageManager.FEATURE_WATCH);
        return watchCached;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isGoogleServicesAvailable(Context context) {
        // watches below Android N report true without the feature check
        if (isWatch(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return true;

        if (googleCached == null)
          googleCached = PlatformVersion.isAtLeastLollipop()
                         && context.getPackageManager().hasSystemFeature(
                                "cn.google");

        if (!googleCached)
          return false;

        // Devices that report the feature still get false from Android O up to, but not including,
        // R.
        if (PlatformVersion.isAtLeastO()
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;

        return true;
    }
}
