/*
 * Opens this app's details page in a given store app and answers a status code.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Opens this app's page in an app store. */
public class AppStoreUtils {
    public static final int STARTED = 0;
    public static final int STORE_NOT_INSTALLED = 1;

    public static int launchAppDetail(Context context, String storePackage) {
        try {
            // getPackageInfo throws NameNotFoundException when the store package is not installed,
            // and that exception is what this check relies on.
            context.getPackageManager().getPackageInfo(storePackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return STORE_NOT_INSTALLED;
        }
        // The market URI names this app's own package.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Limits the intent to the given store, so no other app that handles market links can take
        // it.
        intent.setPackage(storePackage);
        // Needed when the context is not an activity, for example an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return STARTED;
    }
}
