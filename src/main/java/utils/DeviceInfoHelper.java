package utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's ids. The context is touched only when a value is asked for, so the helper can be
 * built before an activity has its context. Ids that are not available or not permitted are null (an
 * empty list for all IMEIs).
 */
public class DeviceInfoHelper {

    public static class DeviceInfo {
        public String imei;
        public List<String> imeiList;
        public String meid;
        public String androidId;
        public String model;
        public String brand;
        public String manufacturer;
        public String androidVersion;
        public int sdkVersion;
    }

    private final Context context;

    public DeviceInfoHelper(Context context) {
        this.context = context;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The IMEI of the default SIM slot. */
    public String getImei() {
        try {
            return telephony().getImei();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The IMEI of each SIM slot that has one. */
    public List<String> getAllImei() {
        List<String> imeis = new ArrayList<>();
        try {
            TelephonyManager telephony = telephony();
            for (int slot = 0; slot < telephony.getPhoneCount(); slot++) {
                String imei = telephony.getImei(slot);
                if (imei != null && !imei.isEmpty()) {
                    imeis.add(imei);
                }
            }
        } catch (RuntimeException e) {
            imeis.clear();
        }
        return imeis;
    }

    public String getMeid() {
        try {
            return telephony().getMeid();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public DeviceInfo getDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        info.imei = getImei();
        info.imeiList = getAllImei();
        info.meid = getMeid();
        info.androidId = getAndroidId();
        info.model = Build.MODEL;
        info.brand = Build.BRAND;
        info.manufacturer = Build.MANUFACTURER;
        info.androidVersion = Build.VERSION.RELEASE;
        info.sdkVersion = Build.VERSION.SDK_INT;
        return info;
    }
}
