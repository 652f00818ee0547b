// Stand-in for the tencent_cloud_chat_push plugin's Application (a push service, not served): plain.
package com.tencent.chat.flutter.push.tencent_cloud_chat_push.application;

import android.app.Application;

public class TencentCloudChatPushApplication extends Application {
}
