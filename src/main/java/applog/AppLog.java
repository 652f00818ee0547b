/*
 * Exposes the operations of one shared AppLogApi object as static methods, so callers can log
 * without holding a reference. The shared object is built once at class load through
 * createInstance, and most methods here forward their arguments unchanged and return its result.
 * The two initialisation entry points add the only logic: they serialise on the class lock, check
 * the static initialized flag through Utils.isAlreadyInitialized before setting it, and fill a
 * default app name before delegating. setDebugEnabled is the exception that writes to DebugFlags
 * instead of the instance.
 */
package applog;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bytedance.applog.oneid.IDBindCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import org.json.JSONException;
import org.json.JSONObject;

import encrypt.Encryptor;
import runtime.RuntimeListener;
import runtime.Storage;
import session.SessionManager;
import debug.DebugFlags;
import network.NetworkClient;
import config.ConfigCallback;
import core.AppContext;
import core.AppLogImpl;
import core.Utils;

/**
 * AppLog SDK 默认实例
 */
public final class AppLog {
    /**
     * Built during class initialisation, so it exists before any static call; every forwarding
     * method below and getInstance() use this same object, while createInstance() hands out
     * separate ones that this facade never touches.
     */
    public static final AppLogApi instance = createInstance();
    /**
     * Guard shared by initialize and initWithActivity; inside this class it is written only under
     * the AppLog.class lock, and volatile makes that write visible to threads reading it without
     * the lock. It is separate from isInitialized(), which asks the instance.
     */
    public static volatile boolean initialized = false;

    /**
     * 创建一个新的 {@link AppLogApi} 实例
     */
    public static AppLogApi createInstance() {
        // Each call builds a fresh AppLogImpl that is not tied to the static flag or the shared
        // instance, and nothing in this class initialises it.
        return new AppLogImpl();
    }

    /**
     * 获取 Context
     */
    public static Context getContext() {
        return instance.getContext();
    }

    /**
     * 获取 {@link AppContext}
     */
    @Nullable
    public static AppContext getAppContext() {
        return instance.getAppContext();
    }

    /**
     * Forwards one header key and value; both are marked non-null, and the facade adds no check of
     * its own.
     */
    public static void setHeaderPair(@NonNull String aKey, @NonNull String aValue) {
        instance.setHeaderPair(aKey, aValue);
    }

    /**
     * 设置 {@link AppContext}
     */
    public static void setAppContext(@NonNull AppContext appContext) {
        instance.setAppContext(appContext);
    }

    public static boolean isInitialized() {
        // Reports the instance's own state, not the static initialized flag, so the two can
        // differ, for example when the instance is initialised through getInstance() directly.
        return instance.isInitialized();
    }

    /**
     * 初始化 Default AppLog.
     */
    public static void initialize(@NonNull Context context, @NonNull AppConfig appConfig) {
        // The class lock makes the check and the set of the flag one atomic step, so two threads
        // racing here cannot both reach instance.initialize; it also excludes initWithActivity,
        // which takes the same lock.
        synchronized (AppLog.class) {
            // The current flag and a warning text go to Utils.isAlreadyInitialized; a true result
            // ends the call and leaves the instance as it is.
            if (Utils.isAlreadyInitialized(initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`")) {
                return;
            }
            // The flag is set before delegating, so if instance.initialize throws, later calls
            // still see it set and are turned away.
            initialized = true;
            // fall back to the default app name
            if (TextUtils.isEmpty(appConfig.getAppName())) {
                // This mutates the caller's AppConfig; TextUtils.isEmpty treats both null and ""
                // as empty, so either becomes applog_stats before the instance reads the config.
                appConfig.setAppName("applog_stats");
            }
            // Runs while the class lock is still held, so other callers of either entry point wait
            // until the instance finishes.
            instance.initialize(context, appConfig);
        }
    }

    /**
     * 初始化 Default AppLog.
     */
    public static void initWithActivity(@NonNull Context context, @NonNull AppConfig appConfig,
                                        Activity activity) {
        // Same guard as initialize, on the same flag and lock, so whichever entry point sets the
        // flag first is the one the other then sees.
        synchronized (AppLog.class) {
            if (Utils.isAlreadyInitialized(initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`")) {
                return;
            }
            initialized = true;
            if (TextUtils.isEmpty(appConfig.getAppName())) {
                appConfig.setAppName("applog_stats");
            }
            // The activity is passed through unchecked; unlike the context and config it carries
            // no @NonNull mark.
            instance.initWithActivity(context, appConfig, activity);
        }
    }

    public static void startTracking(@NonNull Context context) {
        instance.startTracking(context);
    }

    public static boolean isTracking() {
        return instance.isTracking();
    }

    public static void initPrivacy(@NonNull Context context) {
        instance.initPrivacy(context);
    }

    public static boolean getConfig() {
        return instance.getConfig();
    }

    /**
     * Not behind the initialized flag or the class lock, so an earlier initialize call does not
     * stop this path from reaching the instance.
     */
    public static void initWithOptions(Context context, Map<String, String> map, boolean
            enableBDAutoTracker, RequestParams params) {
        instance.initWithOptions(context, map, enableBDAutoTracker, params);
    }

    /**
     * Both config paths hand the JSON object and callback straight to the instance; parsing and
     * callback timing are decided there.
     */
    public static void processConfig(JSONObject config, ConfigCallback callback) {
        instance.processConfig(config, callback);
    }

    public static void processResponse(JSONObject response, ConfigCallback callback) {
        instance.processResponse(response, callback);
    }

    public static JsonCallback getJsonCallback() {
        return instance.getJsonCallback();
    }

    /**
     * Goes to the instance, unlike setDebugEnabled, which writes DebugFlags instead.
     */
    public static void setLogEnabled(boolean logEnabled) {
        instance.setLogEnabled(logEnabled);
    }

    /**
     * Enable / Disable SDK
     */
    public static void setEnabled(boolean enabled) {
        // Switches the whole instance; isEnabled reads the same instance back, and the network
        // switch below is set separately.
        instance.setEnabled(enabled);
    }

    public static void setNetworkEnabled(boolean enabled) {
        instance.setNetworkEnabled(enabled);
    }

    public static boolean isNetworkEnabled() {
        return instance.isNetworkEnabled();
    }

    @Deprecated
    public static void setAutoEnabled(boolean enabled) {
        instance.setAutoEnabled(enabled);
    }

    /**
     * Set App log Tag
     */
    public static void setCustomTag(@NonNull String tag) {
        instance.setCustomTag(tag);
    }

    /**
     * Get App log Tag
     */
    @NonNull
    public static String getTag() {
        return instance.getTag();
    }

    public static void setSettings(Settings settings) {
        instance.setSettings(settings);
    }

    /**
     * Marked nullable, so callers must handle the case where the instance holds no Settings.
     */
    @Nullable
    public static Settings getSettings() {
        return instance.getSettings();
    }

    /**
     * set app runtime listener {@link RuntimeListener}
     *
     * @param runtimeListener {@link RuntimeListener} you want register/un-register
     */
    public static void setRuntimeListener(RuntimeListener runtimeListener) {
        instance.setRuntimeListener(runtimeListener);
    }


    public static boolean isFirstLaunch() {
        return instance.isFirstLaunch();
    }

    /**
     * set whether to enable AppLog debug
     */
    public static void setDebugEnabled(boolean debugEnabled) {
        // Bypasses the instance and calls DebugFlags statically, so the setting does not depend on
        // which AppLogApi object was created or initialised.
        DebugFlags.setDebug(debugEnabled);
    }

    public static void addEventCallback(EventCallback eventCallback) {
        instance.addEventCallback(eventCallback);
    }

    public static void addEventListener(EventCallback eventCallback) {
        instance.addEventListener(eventCallback);
    }

    public static void setJsonCallback(JsonCallback jsonCallback) {
        instance.setJsonCallback(jsonCallback);
    }

    /**
     * The state is forwarded as a raw int; this facade gives it no meaning.
     */
    public static void addSessionListener(final int state, final SessionListener listener) {
        instance.addSessionListener(state, listener);
    }

    public static void setExtraParams(Map<String, String> extraParams) {
        instance.setExtraParams(extraParams);
    }

    public static void setChannel(String channel) {
        instance.setChannel(channel);
    }

    public static void setProcessName(String name) {
        instance.setProcessName(name);
    }

    public static void setCustomValue(String value) {
        instance.setCustomValue(value);
    }

    /**
     * 设置参数提供者
     */
    public static void setParamsProvider(ParamsSource source) {
        instance.setParamsProvider(source);
    }

    @Nullable
    public static ParamsSource getParamsProvider() {
        return instance.getParamsProvider();
    }

    /**
     * @param classes activity class
     */
    public static void setIgnoredActivities(Class<?>... classes) {
        // Varargs reach the instance as an array; a call with no classes passes an empty array,
        // not null.
        instance.setIgnoredActivities(classes);
    }

    /**
     * @param classes class
     */
    public static void setIgnoredClasses(Class<?>... classes) {
        instance.setIgnoredClasses(classes);
    }

    /**
     * The list and the enable switch go to the instance together in one call.
     */
    public static void setWhitelist(List<String> values, boolean enable) {
        instance.setWhitelist(values, enable);
    }

    /**
     * Takes a HashMap specifically, so other Map types must be copied into one first;
     * removeCustomHeader below drops a header by name.
     */
    public static void setCustomHeaders(HashMap<String, Object> headerFieldMap) {
        instance.setCustomHeaders(headerFieldMap);
    }

    public static void removeCustomHeader(String headerName) {
        instance.removeCustomHeader(headerName);
    }

    public static void setHeaderProvider(HeaderProvider headerProvider) {
        instance.setHeaderProvider(headerProvider);
    }

    /**
     * The non-null contract on these getters is declared here and in AppLogApi; the facade returns
     * the instance's value without checking it.
     */
    @NonNull
    public static String getAppName() {
        return instance.getAppName();
    }

    @NonNull
    public static String getChannel() {
        return instance.getChannel();
    }

    @NonNull
    public static String getAppId() {
        return instance.getAppId();
    }

    @NonNull
    public static String getBaseUrl() {
        return instance.getBaseUrl();
    }

    public static void setBaseUrl(@NonNull String baseUrl) {
        instance.setBaseUrl(baseUrl);
    }

    /**
     * get SDK name
     */
    @NonNull
    public static String getSdkName() {
        return instance.getSdkName();
    }

    /**
     * get SDK version
     */
    @NonNull
    public static String getSdkVersion() {
        return instance.getSdkVersion();
    }

    /**
     * Set userUniqueId
     */
    public static void setUserId(@NonNull String userUniqueId) {
        instance.setUserId(userUniqueId);
    }

    /**
     * Unlike setUserId, this accepts null, which reaches the instance unchanged.
     */
    public static void setUserIdentity(@Nullable String identity) {
        instance.setUserIdentity(identity);
    }

    /**
     * Get User uniqueId
     */
    @Nullable
    public static String getUserUniqueId() {
        return instance.getUserUniqueId();
    }

    @NonNull
    public static String getInstallId() {
        return instance.getInstallId();
    }

    /**
     * get DeviceID
     */
    @NonNull
    public static String getDeviceId() {
        return instance.getDeviceId();
    }

    @NonNull
    public static String getDeviceKey() {
        return instance.getDeviceKey();
    }

    @NonNull
    public static String getDeviceModel() {
        return instance.getDeviceModel();
    }

    /**
     * get whether to enable SDK
     */
    public static boolean isEnabled() {
        return instance.isEnabled();
    }

    public static boolean isPaused() {
        return instance.isPaused();
    }

    public static void setUserInfo(JSONObject userInfo) {
        instance.setUserInfo(userInfo);
    }

    public static void setPersonalInfo(JSONObject personInfo) {
        instance.setPersonalInfo(personInfo);
    }

    public static void setUserProperties(JSONObject properties) {
        instance.setUserProperties(properties);
    }

    public static void sendAction(@NonNull String label, @Nullable JSONObject extraInfo) {
        instance.sendAction(label, extraInfo);
    }

    /**
     * Annotated for worker-thread use, so call it from a background thread, not the UI thread.
     */
    @WorkerThread
    public static void flush() {
        instance.flush();
    }

    @WorkerThread
    public static void resetSession() {
        // Same worker-thread rule as flush.
        instance.resetSession();
    }

    /**
     * Declares reflection and JSON checked exceptions; the facade adds no handling, so callers
     * must catch or rethrow them.
     */
    public static void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        instance.handleDeepLink(uri);
    }

    public static boolean isClassIgnored(Class<?> clz) {
        return instance.isClassIgnored(clz);
    }

    public static boolean isViewIgnored(View view) {
        return instance.isViewIgnored(view);
    }

    public static void ignoreView(View view) {
        instance.ignoreView(view);
    }

    public static void setScreenInfo(float x, float y, String pageName) {
        instance.setScreenInfo(x, y, pageName);
    }

    /**
     * Takes a boxed Long, so null reaches the instance unchanged.
     */
    public static void setTimeOffset(Long offset) {
        instance.setTimeOffset(offset);
    }

    public static void bindViewAction(@NonNull View targetView, @NonNull String label) {
        instance.bindViewAction(targetView, label);
    }

    public static void trackViewEvent(View targetView, String label) {
        instance.trackViewEvent(targetView, label);
    }

    public static void trackObjectEvent(Object o, JSONObject properties) {
        instance.trackObjectEvent(o, properties);
    }

    public static void trackDialog(Dialog dialog, String tag) {
        instance.trackDialog(dialog, tag);
    }

    public static void trackClick(View view) {
        instance.trackClick(view);
    }

    public static void trackEvent(@NonNull String eventName) {
        instance.trackEvent(eventName);
    }

    public static void trackBundleEvent(@NonNull String eventName, @Nullable Bundle bundle) {
        instance.trackBundleEvent(eventName, bundle);
    }

    public static void sendEventLog(@NonNull String eventName, @Nullable JSONObject eventProp) {
        instance.sendEventLog(eventName, eventProp);
    }

    /**
     * The level is an int passed through as is; its meaning is set by the instance.
     */
    public static void sendEventWithLevel(@NonNull String eventName, @Nullable JSONObject eventProp, int level) {
        instance.sendEventWithLevel(eventName, eventProp, level);
    }

    public static void bindOneId(Map<String, String> headers, IDBindCallback callback) {
        instance.bindOneId(headers, callback);
    }

    /**
     * addStatsListeners and registerListener both take a StatsCallback with an ActionListener,
     * addStatsCallback takes the callback alone, and removeStatsCallback removes by callback; all
     * four forward unchanged.
     */
    public static void addStatsListeners(StatsCallback callback, ActionListener l) {
        instance.addStatsListeners(callback, l);
    }

    public static void removeStatsCallback(StatsCallback callback) {
        instance.removeStatsCallback(callback);
    }

    public static void sendEvent(String event, JSONObject jsonObject) {
        instance.sendEvent(event, jsonObject);
    }

    public static void setDebugInfo(JSONObject cidInfo) {
        instance.setDebugInfo(cidInfo);
    }

    public static void sendCustomEvent(String event, JSONObject jsonObject, String compassContent) {
        instance.sendCustomEvent(event, jsonObject, compassContent);
    }

    public static void setTrackTarget(Object o) {
        instance.setTrackTarget(o);
    }

    public static void setObjectTag(Object o, String tag) {
        instance.setObjectTag(o, tag);
    }

    public static void sendRecord(JSONObject jsonObject) {
        instance.sendRecord(jsonObject);
    }

    public static void putValue(String key, Object value) {
        instance.putValue(key, value);
    }

    /**
     * returnType is passed along so the instance can type the result; getValue below has no such
     * argument and relies on the caller's T, so a mismatched type can surface as a
     * ClassCastException at the call site.
     */
    public static <T> T getValueAs(String key, T defValue, Class<T> returnType) {
        return instance.getValueAs(key, defValue, returnType);
    }

    /**
     * behavior is an int forwarded without interpretation here.
     */
    public static void trackTimedEvent(@NonNull String event, @Nullable Bundle bundle, int behavior) {
        instance.trackTimedEvent(event, bundle, behavior);
    }

    @Deprecated
    public static String getLastPage() {
        return instance.getLastPage();
    }

    /**
     * @param key key
     */
    @Nullable
    public static <T> T getValue(String key, T defValue) {
        return instance.getValue(key, defValue);
    }

    public static void setTimeout(long time) {
        instance.setTimeout(time);
    }

    public static void updateHeader(JSONObject jsonObject) {
        instance.updateHeader(jsonObject);
    }

    public static String getSystemValue(Context context, String key, boolean isBdid, RequestParams diffConfig) {
        return instance.getSystemValue(context, key, isBdid, diffConfig);
    }

    public static void refreshConfig() {
        instance.refreshConfig();
    }

    public static Map<String, String> getCustomParams() {
        return instance.getCustomParams();
    }

    /**
     * Encryption can be set by a key string or by a whole Encryptor; getEncryptor exists only on
     * the interface and is reached through getInstance().
     */
    public static void setEncryptKey(@NonNull String encryptKey) {
        instance.setEncryptKey(encryptKey);
    }

    public static void setEncryptor(Encryptor encryptor) {
        instance.setEncryptor(encryptor);
    }

    /**
     * Add and remove of trace listeners both go to the same instance, so a listener added here is
     * removed with removeTraceListener.
     */
    public static void addTraceListener(TraceListener listener) {
        instance.addTraceListener(listener);
    }

    public static void setViewTag(@NonNull View view, @NonNull String tag) {
        instance.setViewTag(view, tag);
    }

    public static void setPrivacyMode(boolean isPrivacy, String region) {
        instance.setPrivacyMode(isPrivacy, region);
    }

    /**
     * start and stop have static wrappers, but isStarted does not and is read through
     * getInstance().
     */
    public static void start() {
        instance.start();
    }

    public static void stop() {
        instance.stop();
    }

    /**
     * 获取全局唯一的 App 实例
     */
    public static AppLogApi getInstance() {
        // Returns the object every wrapper uses, giving access to AppLogApi members with no static
        // wrapper here, such as flushNow, getCache, isStarted or setEventLevel.
        return instance;
    }

    /**
     * 获取{@link SessionManager}
     */
    public static SessionManager getSessionManager() {
        return instance.getSessionManager();
    }

    @Deprecated
    public static boolean isLogDisabled() {
        return instance.isLogDisabled();
    }

    public static void clearCache() {
        instance.clearCache();
    }

    public static void clearValue(String key) {
        instance.clearValue(key);
    }

    /**
     * Both tag and value may be null and are forwarded as given.
     */
    public static void setTagValue(@Nullable String tag, @Nullable String value) {
        instance.setTagValue(tag, value);
    }

    public static void setAccount(Account account) {
        instance.setAccount(account);
    }

    @Keep
    public static void addResultCallback(@Nullable ResultCallback callback) {
        instance.addResultCallback(callback);
    }

    /**
     * Accepts null like addResultCallback; the instance decides what a null removal does.
     */
    public static void removeResultCallback(@Nullable ResultCallback callback) {
        instance.removeResultCallback(callback);
    }

    public static void removeProperty(@NonNull String key) {
        instance.removeProperty(key);
    }

    @Nullable
    public static JSONObject getExtraInfo() {
        return instance.getExtraInfo();
    }

    @Nullable
    public static String getPageName() {
        return instance.getPageName();
    }

    @NonNull
    public static NetworkClient getNetworkClient() {
        return instance.getNetworkClient();
    }

    @NonNull
    public static JSONObject getHeaderInfo() {
        return instance.getHeaderInfo();
    }

    @Nullable
    public static AppConfig getAppConfig() {
        return instance.getAppConfig();
    }

    public static void addStatsCallback(StatsCallback callback) {
        instance.addStatsCallback(callback);
    }

    public static void registerListener(StatsCallback callback, ActionListener listener) {
        instance.registerListener(callback, listener);
    }

    /**
     * Storage is requested by name; each call forwards the name, and this facade does no caching.
     */
    public static Storage getStorage(@NonNull String name) {
        return instance.getStorage(name);
    }

    public static void removeTraceListener(TraceListener listener) {
        instance.removeTraceListener(listener);
    }

    /**
     * The permission type is a raw int forwarded unchanged.
     */
    public static void requestPermission(@NonNull Activity activity, int type) {
        instance.requestPermission(activity, type);
    }

    public static JSONObject getViewInfo(View view) {
        return instance.getViewInfo(view);
    }

    public static void trackActivity(Activity activity, JSONObject jsonObject) {
        instance.trackActivity(activity, jsonObject);
    }

    public static void setViewProperties(View view, JSONObject jsonObject) {
        instance.setViewProperties(view, jsonObject);
    }

    public static void trackViewProperties(View view, JSONObject jsonObject) {
        instance.trackViewProperties(view, jsonObject);
    }

    public static void trackActivityStart(Activity activity) {
        instance.trackActivityStart(activity);
    }
}
