/*
 * Decides whether the app runs in an emulator. It lowercases Build fields, turning null into
 * empty, and returns true on the first known emulator marker. Only when none matches does it ask
 * telephony, where a network operator named "android" also counts as virtual.
 */
package utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/** Tells an emulator from a real device by the signs that emulators leave in Build and telephony. */
public class VirtualDeviceUtils {

    public static boolean isVirtualDevice(Context context) {
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String hardware = lower(Build.HARDWARE);
        String product = lower(Build.PRODUCT);
        if (fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || model.contains("google_sdk") || model.contains("emulator")
                || model.contains("android sdk built for")
                || lower(Build.MANUFACTURER).contains("genymotion")
                || hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.equals("vbox86")
                || product.contains("sdk") || product.contains("emulator") || product.contains("simulator")) {
            return true;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && "android".equalsIgnoreCase(telephony.getNetworkOperatorName());
    }

    /**
     * Maps null to an empty string, so the contains and startsWith checks never throw on a missing
     * Build field.
     */
    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase();
    }
}
