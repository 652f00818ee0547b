// Stand-in for the tencent_cloud_chat_push plugin's activity (a push service, not served): plain.
package com.tencent.chat.flutter.push.tencent_cloud_chat_push.activity;

import io.flutter.embedding.android.FlutterActivity;

public class TencentCloudChatPushActivity extends FlutterActivity {
}
