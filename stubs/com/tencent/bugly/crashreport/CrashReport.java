// Stand-in for the Bugly crash reporter (a service, not served): keeps what init was given and logs it.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static volatile String appId;
    public static volatile boolean debug;

    public static void initCrashReport(Context context, String appId, boolean debug) {
        CrashReport.appId = appId;
        CrashReport.debug = debug;
        Log.i("CrashReport", "initCrashReport appId=" + appId + " debug=" + debug);
    }
}
