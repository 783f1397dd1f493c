package com.dratenix;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for a device's package manager: like an installed app, the package answers with a
 * (release, not debug) signature when one is asked for, where Robolectric gives none.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return signed(super.getPackageInfo(packageName, flags));
    }

    private static PackageInfo signed(PackageInfo info) {
        // A signature already present is kept; only a missing one is filled in.
        if (info.signatures == null) {
            info.signatures = new Signature[] {new Signature("00")};
        }
        return info;
    }
}
