/*
 * Sets up app-wide services once at process start: it keeps a static handle to the Application,
 * pre-initialises analytics, computes the beauty device level that MainActivity reports to Dart,
 * and starts crash reporting.
 */
package com.weltaza.cpm;

import android.app.Application;

import beauty.FuBeautyConfig;
import beauty.FuDeviceUtils;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.chat.flutter.push.tencent_cloud_chat_push.application.TencentCloudChatPushApplication;
import com.umeng.commonsdk.UMConfigure;

import logger.LogUtils;

public class MyApplication extends TencentCloudChatPushApplication {
    public static Application mApplication;
    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;

        // 友盟预初始化
        UMConfigure.preInit(this,BuildConfig.UMENG_APP_KEY,"Umeng");

        // 判断设备等级，供美颜使用，失败时默认为 2
        try {
            // Stored in a static field that MainActivity's deviceBeautyLevel call reads later.
            FuBeautyConfig.DEVICE_LEVEL = FuDeviceUtils.judgeDeviceLevel(true);
            LogUtils.debug("MyApplication", "FuBeautyConfig.DEVICE_LEVEL = " + FuBeautyConfig.DEVICE_LEVEL);
        } catch (Exception e) {
            LogUtils.error("MyApplication", "FuDeviceUtils.judgeDeviceLevel error" + e.toString());
            e.printStackTrace();
            FuBeautyConfig.DEVICE_LEVEL = 2;
        }

        CrashReport.initCrashReport(this.getApplicationContext(), BuildConfig.BUGLY_APP_ID, false);

    }
}
