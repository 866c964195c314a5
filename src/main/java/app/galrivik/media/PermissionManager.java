/*
 * Static helpers to check and request runtime permissions. hasPermission answers for a single
 * permission; on API 23 and later, apps targeting below API 23 count as granted.
 * requestPermissions gathers the still-missing ones through findMissingPermissions, asks the
 * activity for all of them in one request, and returns a code describing what happened.
 */
package app.galrivik.media;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionManager {

    public static boolean hasPermission(final String permission, final Context context) {
        boolean granted = false;
        // stays true when the permission check itself is not available
        boolean result = true;
        try {
            // If the package lookup fails, this stays 0, which is below M. On API 23 and later the
            // permission is then reported as granted without calling checkSelfPermission.
            int targetSdkVersion = 0;
            try {
                final PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // apps targeting below API 23 are treated as granted
                if (targetSdkVersion < Build.VERSION_CODES.M
                        || context.checkSelfPermission(permission)
                        == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
            } else if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
            result = granted;
        } catch (NoSuchMethodError e) {
            Log.e("Galrivik_PermManager", "NoSuchMethodError: "+e.toString());
        }

        return result;
    }

    /**
     * Returns 0 when the array is null or nothing is missing. It returns -1 when a rationale
     * should be shown for the first missing permission, with the request still sent, and 1 when
     * the request is sent without a rationale. Only the first missing permission decides between
     * -1 and 1. The activity must be non-null.
     */
    public static int requestPermissions(
            final String[] permissions,
            final Activity activity,
            final int requestCode) {
        if (permissions == null)
            return 0;
        Log.e("Galrivik_PermManager",activity.getClass().getName());
        final ArrayList<String> missingPermissions = findMissingPermissions(permissions,
                activity);

        if (missingPermissions.size() > 0) {
            final String[] missingPermissionsArray = new String[missingPermissions.size()];
            missingPermissions.toArray(missingPermissionsArray);
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    missingPermissionsArray[0])) {
                Log.e("Galrivik_PermManager", "shouldShowRequestPermissionRationale");
                ActivityCompat.requestPermissions(activity,
                        missingPermissionsArray,
                        requestCode);
                return -1;
            }
            ActivityCompat.requestPermissions(activity, missingPermissionsArray,
                    requestCode);
            return 1;
        }
        return 0;
    }

    /**
     * Below API 23 the list is always empty, so requestPermissions returns 0 there. A
     * NoSuchMethodError during the check counts that permission as missing.
     */
    private static ArrayList<String> findMissingPermissions(
            final String[] permissions,
            final Activity activity) {
        final ArrayList<String> missingPermissions = new ArrayList<>();
        // Stays 0 if the package lookup fails, which sends the check to the PermissionChecker
        // branch.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                for (final String permission : permissions) {
                    try {
                        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            missingPermissions.add(permission);
                        }
                    } catch (NoSuchMethodError e) {
                        missingPermissions.add(permission);
                    }
                }
            } else {
                for (final String permission : permissions) {
                    // For apps targeting below API 23, PermissionChecker also reports a permission
                    // whose app-op is denied, so that permission counts as missing.
                    if (androidx.core.content.PermissionChecker.checkSelfPermission(activity, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(permission);
                    }
                }
            }
        }
        return missingPermissions;
    }

}
