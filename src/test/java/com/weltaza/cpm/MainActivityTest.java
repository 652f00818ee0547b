/*
 * Tests the app's native bridge on one method channel, each test starting from a fresh Dart helper
 * that has launched MainActivity with fixed IMEI, MEID, ANDROID_ID and 4 GiB of memory. Most
 * checks go through v, which fails unless the reply is a success. Checks for error or unanswered
 * replies read the Reply from dart.call directly. Some tests also change shadowed or static device
 * fields, such as the manufacturer, fingerprint, ABIs or SDK level, before calling the bridge.
 */
package com.weltaza.cpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Rational;

import beauty.FuBeautyConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "native_bridge_channel";
    private Dart dart;

    @Before
    public void start() {
        // A null stream makes pump print nothing, but every message is still recorded in
        // dart.received.
        dart = new Dart(null);
    }

    /**
     * Use dart.call instead where an error, notImplemented or unanswered reply is the expected
     * result.
     */
    private Object v(String method, Object args) {
        return dart.value(CHANNEL, method, args);
    }

    private Object v(String method) {
        return v(method, null);
    }

    @Test
    public void startUpInitsServicesAndRegistersTheBridge() {
        // By the time setup has returned, start-up has already passed the BuildConfig keys to the
        // SDK classes' static fields.
        assertEquals(BuildConfig.UMENG_APP_KEY, UMConfigure.appKey);
        assertEquals(BuildConfig.BUGLY_APP_ID, CrashReport.appId);
        assertTrue(FuBeautyConfig.DEVICE_LEVEL >= 0 && FuBeautyConfig.DEVICE_LEVEL <= 2);
        assertTrue(MyApplication.mApplication instanceof MyApplication);
        // The bridge must report the same device level that start-up stored, which lies between 0
        // and 2.
        assertEquals(FuBeautyConfig.DEVICE_LEVEL, v("deviceBeautyLevel"));
    }

    @Test
    public void pingAnswersJson() {
        // The ping reply is a JSON string rather than a map, so it is parsed here, and "count":1
        // reaches the handler as an Integer because of Dart.json.
        JsonObject ok = JsonParser.parseString((String) v("ping", Dart.json("{\"host\":\"127.0.0.1\",\"count\":1}"))).getAsJsonObject();
        assertEquals(1, ok.get("received").getAsInt());
        assertTrue(ok.get("success").getAsBoolean());
        // A .invalid host never resolves, yet the channel reply is still a success, with the
        // failure reported inside the JSON.
        JsonObject bad = JsonParser.parseString((String) v("ping", Dart.json("{\"host\":\"no-such-host.invalid\",\"count\":1}"))).getAsJsonObject();
        assertFalse(bad.get("success").getAsBoolean());
        assertTrue(bad.has("error"));
        // no count: the handler throws, and Dart gets an error reply
        assertEquals("error", dart.call(CHANNEL, "ping", Dart.json("{\"host\":\"127.0.0.1\"}")).outcome);
    }

    @Test
    public void deviceIdsAfterPermission() {
        // The call returns as soon as the permission is requested, and granting it comes before
        // the id queries.
        dart.call(CHANNEL, "requestPhoneStatus", null);
        dart.answerPermission(true);
        String id = Settings.Secure.getString(dart.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals(id, v("androidId"));
        assertEquals(id, v("getAndroidId"));
        // These values are the ones the Dart constructor put on the shadowed TelephonyManager.
        assertEquals("358240051111110", v("getIMEI"));
        assertEquals(List.of("358240051111110"), v("getAllIMEI"));
        assertEquals("A0000012345678", v("getMEID"));
        Map<?, ?> info = (Map<?, ?>) v("getAllDeviceInfo");
        assertEquals(id, info.get("androidId"));
        // sdkVersion must arrive as an Integer for assertEquals to match SDK_INT.
        assertEquals(Build.VERSION.SDK_INT, info.get("sdkVersion"));
    }

    @Test
    public void phoneNameIsLowerCase() {
        ShadowBuild.setManufacturer("ABC");
        assertEquals("abc", v("phoneName"));
    }

    @Test
    public void pictureInPictureOnLeaveAndState() {
        // A successful request answers null, and it also marks picture-in-picture as asked in
        // Dart, so leave enters it on API 31 and later.
        assertNull(v("androidPictureInPicture", Dart.json("{\"numerator\":16,\"denominator\":9,\"sourceRectHintLTRB\":[0,0,16,9]}")));
        // a hint of other than four values is left out
        assertNull(v("androidPictureInPicture", Dart.json("{\"sourceRectHintLTRB\":[0,0,16]}")));
        dart.leave();
        assertEquals(true, v("isInPictureInPictureMode"));
        // The mode-change notice is second from last because the isInPictureInPictureMode call
        // just made adds one message after it.
        DartExecutor.Message told = dart.received.get(dart.received.size() - 2);
        assertEquals("invoke onAndroidPictureInPictureModeChanged", told.kind);
        assertEquals(Map.of("isInPictureInPictureMode", true), told.value);
        assertNull(v("androidPictureInPictureExit"));
    }

    @Test
    public void belowApi31LeavingEntersPipUntilExit() {
        int sdk = Build.VERSION.SDK_INT;
        // At level 30, Dart.leave does not enter picture-in-picture itself, so any entry here
        // comes from the activity's own handling of the user leaving.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            v("androidPictureInPicture");
            v("androidPictureInPictureExit");
            dart.leave();
            // Asking and then exiting leaves nothing for leaving to act on.
            assertFalse(dart.activity.isInPictureInPictureMode());
            v("androidPictureInPicture", Dart.json("{\"numerator\":16,\"denominator\":9}"));
            dart.leave();
            assertTrue(dart.activity.isInPictureInPictureMode());
            // Reads the activity's private builder to check that the 16:9 ratio from the request
            // is the one it entered with.
            PictureInPictureParams.Builder entered = ReflectionHelpers.getField(dart.activity, "pictureInPictureParams");
            assertEquals(new Rational(16, 9), entered.build().getAspectRatio());
        } finally {
            // Restored in finally because the static field would otherwise keep 30 after a failing
            // assertion.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void pushAndPrivacyAnswerNull() {
        assertNull(v("registerPush"));
        assertNull(v("agreePrivate"));
    }

    @Test
    public void virtualDeviceSigns() {
        assertEquals(false, v("verifyDeviceIsVirtualDevice"));
        // The operator name "Android" alone is enough to flag a virtual device; setting it back to
        // "Carrier" below means the next true comes from the fingerprint alone.
        shadowOf((TelephonyManager) dart.activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Android");
        assertEquals(true, v("verifyDeviceIsVirtualDevice"));
        shadowOf((TelephonyManager) dart.activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/AE3A/1:userdebug/dev-keys");
        assertEquals(true, v("verifyDeviceIsVirtualDevice"));
    }

    @Test
    public void totalMemory() {
        // 4L << 30 is 4294967296, the total set in the Dart constructor, and the reply must be a
        // Long to equal it.
        assertEquals(4L << 30, v("getTotalMemory"));
    }

    @Test
    public void launchStoreOpensTheStorePage() {
        // With no store named the reply is -1, with a store that is not installed it is 1, and
        // after the install it is 0, with a market URI for this app's own package sent only to
        // that store.
        assertEquals(-1, v("launchStore"));
        assertEquals(1, v("launchStore", Map.of("storePackageName", "com.example.store")));
        PackageInfo store = new PackageInfo();
        store.packageName = "com.example.store";
        shadowOf(dart.activity.getPackageManager()).installPackage(store);
        assertEquals(0, v("launchStore", Map.of("storePackageName", "com.example.store")));
        Intent started = shadowOf(dart.activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.weltaza.cpm", started.getDataString());
        assertEquals("com.example.store", started.getPackage());
    }

    @Test
    public void oaidFromTheDeviceIdOrCertError() {
        String id = Settings.Secure.getString(dart.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The expected OAID is the name-based UUID of the ANDROID_ID bytes; an empty certificate
        // gives an error whose value is the code and text joined.
        assertEquals(UUID.nameUUIDFromBytes(id.getBytes()).toString(), v("getOAID", Map.of("certStr", "CERT")));
        DartExecutor.Reply empty = dart.call(CHANNEL, "getOAID", Map.of("certStr", ""));
        assertEquals("error", empty.outcome);
        assertEquals("1008616: certificate refused", empty.value);
    }

    @Test
    public void runEnvironmentFailsWithAccessibilityOn() {
        assertEquals(true, v("checkAppRunEnvironment"));
        Settings.Secure.putString(dart.activity.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example/.Reader");
        assertEquals(false, v("checkAppRunEnvironment"));
    }

    @Test
    public void phoneStatePermission() {
        DartExecutor.Reply denied = dart.call(CHANNEL, "requestPhoneStatus", null);
        // The call stops waiting once the permission is requested, so the reply has no outcome
        // yet; answering then fills in this same Reply object.
        assertNull(denied.outcome);
        dart.answerPermission(false);
        assertEquals(false, denied.value);
        DartExecutor.Reply granted = dart.call(CHANNEL, "requestPhoneStatus", null);
        dart.answerPermission(true);
        assertEquals(true, granted.value);
        // Once the permission is granted, a further request answers true without waiting for an
        // answer.
        assertEquals(true, v("requestPhoneStatus"));
    }

    @Test
    public void cpuV8aAmongAbis() {
        // Only arm64-v8a anywhere in SUPPORTED_ABIS counts, and the second list shows it need not
        // come first.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"armeabi-v7a"});
        assertEquals(false, v("isCpuV8a"));
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"x86_64", "arm64-v8a"});
        assertEquals(true, v("isCpuV8a"));
    }

    @Test
    public void finishClosesTheActivity() {
        assertNull(v("finish"));
        assertTrue(dart.activity.isFinishing());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method gets the channel's notImplemented outcome rather than an error.
        assertEquals("notImplemented", dart.call(CHANNEL, "noSuchMethod", null).outcome);
    }
}
