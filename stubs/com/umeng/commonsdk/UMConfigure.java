// Stand-in for Umeng's analytics SDK (a service, not served): keeps what pre-init was given and logs it.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static volatile String appKey;
    public static volatile String channel;

    public static void preInit(Context context, String appKey, String channel) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
        Log.i("UMConfigure", "preInit appKey=" + appKey + " channel=" + channel);
    }
}
