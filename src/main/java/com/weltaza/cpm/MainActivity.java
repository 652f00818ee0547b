/*
 * Hosts the Flutter UI, registers its native plugins, and answers Dart calls on
 * "native_bridge_channel" with device details, permission prompts, picture-in-picture control,
 * store launches and ping results. configureFlutterEngine must run first, because it creates
 * methodChannel, which both the call handler and onPictureInPictureModeChanged use. autoEnablePip
 * and pictureInPictureParams carry picture-in-picture settings from the Dart call to
 * onUserLeaveHint. permissionResult holds a pending Dart reply from requestPhoneStatus until
 * onRequestPermissionsResult answers it.
 */
package com.weltaza.cpm;

import android.Manifest;
import android.app.ActivityManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Rational;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import beauty.FuBeautyConfig;

import com.common.media.plugin.pgLive.PgLivePlugin;
import com.google.gson.Gson;
import com.tencent.chat.flutter.push.tencent_cloud_chat_push.activity.TencentCloudChatPushActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logger.LogUtils;

import utils.AppStoreUtils;
import utils.DeviceInfoHelper;
import utils.OaidHelper;
import utils.PingResult;
import utils.PingUtils;
import utils.VirtualDeviceUtils;

import zf.o_2;

public class MainActivity extends TencentCloudChatPushActivity {



  private MethodChannel methodChannel;

  /**
   * Holds at most one waiting reply for the phone-state permission; it is set to null once
   * answered, so each Flutter result is replied to only once.
   */
  private MethodChannel.Result permissionResult;

  private final String CHANNEL = "native_bridge_channel";
  /**
   * When true, onUserLeaveHint enters picture-in-picture by hand. It is set only on paths where
   * the system will not enter it automatically, that is below Android 12.
   */
  private boolean autoEnablePip;
  private PictureInPictureParams.Builder pictureInPictureParams;
  private DeviceInfoHelper deviceInfoHelper;

  private OaidHelper mOaidHelper;

  public MainActivity() {

    deviceInfoHelper = new DeviceInfoHelper(this);
    mOaidHelper = new OaidHelper();

    autoEnablePip = false;
  }



  /**
   * 检查是否开启了无障碍服务
   * @param context 上下文
   * @return 是否开启无障碍服务
   */
  private boolean checkAccessibilityEnabled(Context context) {
    String accessibilityEnabled = Settings.Secure.getString(
      context.getContentResolver(),
      Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    );

    if (accessibilityEnabled == null || accessibilityEnabled.isEmpty()) {
      return false;
    }

    // Returns true whenever the setting holds any text other than colons ("a:" splits to ["a"]),
    // so any enabled service counts and no particular service is checked.
    String[] enabledServices = accessibilityEnabled.split(":");
    return enabledServices.length > 0;
  }


  /**
   * Builds the flat map of nine keys that getAllDeviceInfo sends to Dart; the key names are what
   * the Dart side reads.
   */
  private Map<String, Object> deviceInfoToMap(DeviceInfoHelper.DeviceInfo info) {
    Map<String, Object> map = new HashMap<>();
    map.put("imei", info.imei);
    map.put("imeiList", info.imeiList);
    map.put("meid", info.meid);
    map.put("androidId", info.androidId);
    map.put("model", info.model);
    map.put("brand", info.brand);
    map.put("manufacturer", info.manufacturer);
    map.put("androidVersion", info.androidVersion);
    map.put("sdkVersion", info.sdkVersion);
    return map;
  }

  private String getAndroidId() {
    return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
  }


  private boolean isCpuV8a() {
    String[] abiList = Build.SUPPORTED_ABIS;
    // Scans every supported ABI ignoring case, so a 64-bit ARM device reports true even if another
    // ABI is listed first.
    for (String abi : abiList) {
      if (abi.equalsIgnoreCase("arm64-v8a")) {
        return true;
      }
    }
    return false;
  }


  private void requestPhoneStatus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ){
        // Request code 110 must match the check in onRequestPermissionsResult, which answers
        // permissionResult there.
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 110);
      } else {
        // Already granted: reply at once and clear the field so a later request can be accepted.
        if (permissionResult != null) {
          permissionResult.success(true);
          permissionResult = null;
        }
      }
    } else {
      if (permissionResult != null) {
        permissionResult.success(true);
        permissionResult = null;
      }
    }
  }



  /**
   * 设置MethodChannel处理函数
   * @param flutterEngine Flutter引擎实例
   */
  private void setupMethodChannel(FlutterEngine flutterEngine) {
    methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
      String method = call.method;
      switch (method) {
        case "ping":
          MainActivity.this.pingAndroid(call, result);
          break;

        case "deviceBeautyLevel":
          // Returns the level computed in MyApplication.onCreate, or 2 if that computation threw.
          result.success(FuBeautyConfig.DEVICE_LEVEL);
          break;

        case "androidId":
          // Reads Settings.Secure directly, while getAndroidId below goes through
          // DeviceInfoHelper.
          result.success(getAndroidId());
          break;

        case "getAndroidId":
          result.success(deviceInfoHelper.getAndroidId());
          break;


        case "getIMEI":
          result.success(deviceInfoHelper.getImei());
          break;
        case "getAllIMEI":
          result.success(deviceInfoHelper.getAllImei());
          break;

        case "getMEID":
          result.success(deviceInfoHelper.getMeid());
          break;


        case "getAllDeviceInfo":
          DeviceInfoHelper.DeviceInfo deviceInfo = deviceInfoHelper.getDeviceInfo();
          result.success(deviceInfoToMap(deviceInfo));
          break;

        case "phoneName":
          result.success(phoneName());
          break;

        case "androidPictureInPicture":
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PictureInPictureParams.Builder pip = new PictureInPictureParams.Builder();
            // 设置画中画宽高比，默认 9:16
            int numerator = 9 , denominator = 16;
            if (call.argument("numerator") != null) {
              numerator = call.argument("numerator");
            }
            if (call.argument("denominator") != null) {
              denominator = call.argument("denominator");
            }
            pip.setAspectRatio(new Rational(numerator,denominator));

            List<Integer> sourceRectHintLTRB = call.argument("sourceRectHintLTRB");

            // The hint is used only with exactly four values, read as left, top, right, bottom;
            // any other length is ignored.
            if (sourceRectHintLTRB != null && sourceRectHintLTRB.size() == 4) {
              pip.setSourceRectHint(new android.graphics.Rect(
                sourceRectHintLTRB.get(0),
                sourceRectHintLTRB.get(1),
                sourceRectHintLTRB.get(2),
                sourceRectHintLTRB.get(3)
              ));

            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              // From Android 12 the system enters picture-in-picture on its own when the user
              // leaves, so the manual flag is cleared.
              pip.setAutoEnterEnabled(true);
              setPictureInPictureParams(pip.build());
              autoEnablePip = false;
            } else {
              // Android 12 以下需要在用户离开应用时手动调用enterPictureInPictureMode()方法
              pictureInPictureParams = pip;
              autoEnablePip = true;
            }


          } else {
             // Below Android 8 no ratio can be set; onUserLeaveHint falls back to the
             // parameterless enterPictureInPictureMode.
             autoEnablePip = true;
          }

          result.success(null);

          break;

        case "androidPictureInPictureExit":
          // The flag is false after the Android 12 path, so auto-enter is switched off with fresh
          // parameters. Below Android 12, clearing the flag is enough to stop onUserLeaveHint.
          if (!autoEnablePip) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              PictureInPictureParams.Builder params = new PictureInPictureParams.Builder().setAutoEnterEnabled(false);
              setPictureInPictureParams(params.build());
            }
          }
          autoEnablePip = false;
          result.success(null);
          break;


        case "isInPictureInPictureMode":

          result.success(isInPictureInPictureMode());

          break;

        case "registerPush":
          result.success(null);
          break;

        case "agreePrivate":
          result.success(null);
          break;

        case "verifyDeviceIsVirtualDevice":
          result.success(VirtualDeviceUtils.isVirtualDevice(MainActivity.this));
          break;

        case "getTotalMemory":
          try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem is the device's total RAM in bytes; any failure is reported to Dart as
            // null, not as an error.
            result.success(memoryInfo.totalMem);
          } catch (Exception e) {
            result.success(null);
          }
          break;
          
        case "launchStore":
          String storePackageName = call.argument("storePackageName");
          launchAppDetail(MainActivity.this,storePackageName, result);
          break;

        case "getOAID":
          String certStr = call.argument("certStr");
          // No reply is sent here; result is handed to OaidHelper, which answers it.
          mOaidHelper.getOaid(MainActivity.this, true, false, false, certStr, result);
          break;

        case "checkAppRunEnvironment":
          // Reports true when no accessibility service is enabled, per checkAccessibilityEnabled.
          result.success(!checkAccessibilityEnabled(MainActivity.this));
          break;

        case "requestPhoneStatus":
          // 请求电话权限
          if (permissionResult != null) {
            // The dialog of an earlier call is still open, and that call keeps its answer.
            result.error("PERMISSION_PENDING", "requestPhoneStatus is waiting for the dialog", null);
            break;
          }
          permissionResult = result;

          // The result is stored before the call. requestPhoneStatus either answers it at once
          // (already granted, or below API 23) or leaves it for onRequestPermissionsResult.
          requestPhoneStatus();

          break;


         case "isCpuV8a":
            result.success(isCpuV8a());

          break;

        case "finish":
          MainActivity.this.finish();
          result.success(null);
          break;

        default:
          result.notImplemented();
          break;
      }
    }
  });

  }

    /**
 * 一键跳转到应用详情页
 * @param activity
 * @param storePackageName 应用市场包名
 */
  public void launchAppDetail(Context activity, String storePackageName, MethodChannel.Result result) {
    if (activity == null || TextUtils.isEmpty(storePackageName)) {
      // -1 tells Dart the input was missing; otherwise the value from AppStoreUtils is passed
      // through unchanged.
      result.success(-1);
      return;
    }

    // 传入应用市场的包名跳转应用市场
    result.success(AppStoreUtils.launchAppDetail(activity, storePackageName));

  }


  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {

    // Plugins are added before the channel is created, so every registered plugin is attached to
    // the engine by the time Dart can call this channel.
    super.configureFlutterEngine(flutterEngine);

    // Registering plugins
    flutterEngine.getPlugins().add(
      new pf.a_2()
    );
    flutterEngine.getPlugins().add(
      new jf.a_2()
    );
    flutterEngine.getPlugins().add(
      new vf.a_2()
    );

    flutterEngine.getPlugins().add(
      new hf.a_2()
    );

    flutterEngine.getPlugins().add(
      new df.a_2(this)
    );

    flutterEngine.getPlugins().add(
      new gf.a_2()
    );

    flutterEngine.getPlugins().add(
      new lf.a_2()
    );

    flutterEngine.getPlugins().add(
    new nf.b_2(this)
    );

    flutterEngine.getPlugins().add(
      new o_2()
    );

    flutterEngine.getPlugins().add(
      new PgLivePlugin()
    );

    // The channel name must match the one used on the Dart side; every case in setupMethodChannel
    // is reached through it.
    methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
    setupMethodChannel(flutterEngine);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Gives onUserLeaveHint a 9:16 builder in case it runs before androidPictureInPicture stores
      // its own.
      pictureInPictureParams = new PictureInPictureParams.Builder();
      // 设置画中画宽高比为 9:16
      Rational aspectRatio = new Rational(9, 16);
      pictureInPictureParams.setAspectRatio(aspectRatio);
    }



  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode,newConfig);
    Map<String,Object> arguments = new HashMap<>();
    arguments.put("isInPictureInPictureMode",isInPictureInPictureMode);
    // Pushes each mode change to Dart so the UI can adjust, and includes the new state under the
    // same key that isInPictureInPictureMode reports.
    methodChannel.invokeMethod("onAndroidPictureInPictureModeChanged",arguments);
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    @NonNull String[] permissions,
    @NonNull int[] grantResults
    ) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 110) {
      // Only the first entry is checked, since requestPhoneStatus asks for a single permission; an
      // empty array (a cancelled dialog) counts as denied.
      boolean allGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      if (permissionResult != null) {
        permissionResult.success(allGranted);
        permissionResult = null;
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event );
  }



  /**
   * 用户离开应用
   */
  @Override
  public void onUserLeaveHint() {
    // Only set by androidPictureInPicture below Android 12 and cleared by
    // androidPictureInPictureExit.
    if (autoEnablePip) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // This uses the ratio and source hint last passed to androidPictureInPicture, or the
        // 9:16 builder from configureFlutterEngine when none was passed.
        this.enterPictureInPictureMode(pictureInPictureParams.build());
      } else {
        enterPictureInPictureMode();
      }
    }
    super.onUserLeaveHint();
  }



  public String phoneName() {
    String manufacturer = Build.MANUFACTURER;
    if (manufacturer == null || manufacturer.isEmpty()) {
      return "";
    }

    // Lowercases the manufacturer so Dart can compare names without case concerns; an empty or
    // missing value gives "".
    String value = manufacturer.toLowerCase();
    LogUtils.info("manufacturer", "initView: "+value);
    return value;
  }



  public void pingAndroid(MethodCall call, MethodChannel.Result result) {
    String host = call.argument("host");
    int count = call.argument("count");
    // 在后台线程中执行 ping，避免阻塞 UI 线程
    Thread pingThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // The ping runs on its own thread because it waits for network replies and would block the
        // UI thread.
        final PingResult pingResult = PingUtils.ping(host, count);

        Gson gson = new Gson();

        // 将结果通过主线程返回给Dart
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            result.success(gson.toJson(pingResult));
          }
        });
      }
    });
    pingThread.start();
  }

}
