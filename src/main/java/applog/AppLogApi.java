/*
 * Declares the full contract of a logger instance: initialisation, enable switches, identity and
 * header settings, event tracking, listener registration, key-value storage, encryption and
 * session access. AppLog's static facade holds one implementation and forwards most of these
 * members; the rest are reached through AppLog.getInstance(). AppLogProvider returns
 * implementations looked up by app id. Callback types in this package, such as EventCallback,
 * StatsCallback and TraceListener, are what the registration methods accept.
 */
package applog;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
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
import network.NetworkClient;
import config.ConfigCallback;
import core.AppContext;
import core.Cache;
import core.Interceptor;
import core.Logger;

/**
 * AppLog Interfaces.
 */
public interface AppLogApi {
    /**
     * 初始化 App Context
     */
    void initialize(@NonNull Context context, @NonNull AppConfig appConfig);

    /**
     * 指定 Activity 初始化
     */
    void initWithActivity(@NonNull Context context, @NonNull AppConfig appConfig, Activity activity);

    /**
     * Get app log context
     */
    Context getContext();

    /**
     * Marked nullable, so callers must handle a missing AppContext; setAppContext supplies one.
     */
    @Nullable
    AppContext getAppContext();

    /**
     * Set {@link AppContext}
     */
    void setAppContext(@NonNull AppContext appContext);

    /**
     * Instance-level state; AppLog keeps a separate static flag that guards only its own entry
     * points.
     */
    boolean isInitialized();

    void startTracking(@NonNull Context context);

    boolean isTracking();

    void initPrivacy(@NonNull Context context);

    /**
     * Has no static wrapper in AppLog and is reached through AppLog.getInstance().
     */
    void initSdkContext(@NonNull Context context);

    boolean getConfig();

    /**
     * diffConfig is the same RequestParams type that HeaderProvider and getSystemValue receive.
     */
    void initWithOptions(Context context, Map<String, String> params,
                         boolean enableBDAutoTracker, RequestParams diffConfig);

    void processResponse(JSONObject response, ConfigCallback callback);

    void processConfig(JSONObject config, ConfigCallback callback);

    JsonCallback getJsonCallback();

    /**
     * 设置日志开关
     */
    void setLogEnabled(boolean isLogEnabled);

    /**
     * Enable / Disable SDK
     */
    void setEnabled(boolean enabled);

    /**
     * Paired with isNetworkEnabled, which reads this switch back.
     */
    void setNetworkEnabled(boolean enable);

    @Deprecated
    void setAutoEnabled(boolean enabled);

    @Deprecated
    boolean isLogDisabled();

    /**
     * Set App log Tag
     */
    void setCustomTag(@NonNull String tag);

    /**
     * Get App log Tag
     */
    @NonNull
    String getTag();

    void setSettings(Settings settings);

    /**
     * get App config{@link Settings}
     */
    @Nullable
    Settings getSettings();

    /**
     * set app runtime listener {@link RuntimeListener}
     *
     * @param runtimeListener {@link RuntimeListener} you want register/un-register
     */
    void setRuntimeListener(RuntimeListener runtimeListener);

    /**
     * get app runtime listener {@link RuntimeListener}
     */
    RuntimeListener getEventListener();

    void addEventCallback(EventCallback eventCallback);

    void addEventListener(EventCallback eventCallback);

    void setJsonCallback(JsonCallback jsonCallback);

    /**
     * The state int has no meaning defined at this level.
     */
    void addSessionListener(final int state, final SessionListener listener);

    void setExtraParams(Map<String, String> extraParams);

    void setChannel(String channel);

    void setProcessName(String name);

    void setCustomValue(String value);

    void addTraceListener(TraceListener listener);

    /**
     * 设置参数提供者
     */
    void setParamsProvider(ParamsSource source);

    @Nullable
    ParamsSource getParamsProvider();

    /**
     * @param classes activity class
     */
    void setIgnoredActivities(Class<?>... classes);

    /**
     * @param classes class
     */
    void setIgnoredClasses(Class<?>... classes);

    void setWhitelist(List<String> values, boolean enable);


    void setCustomHeaders(HashMap<String, Object> headerFieldMap);

    void removeCustomHeader(String headerName);

    void setHeaderPair(@NonNull String key, @NonNull String value);

    void setHeaderProvider(HeaderProvider provider);

    @NonNull
    String getAppName();

    @NonNull
    String getChannel();

    @NonNull
    String getAppId();

    @NonNull
    String getBaseUrl();

    void setBaseUrl(@NonNull String baseUrl);

    /**
     * get SDK name
     */
    @NonNull
    String getSdkName();

    /**
     * get SDK version
     */
    @NonNull
    String getSdkVersion();

    /**
     * Set userUniqueId
     */
    void setUserId(@NonNull String userUniqueId);

    /**
     * Unlike setUserId, the identity may be null.
     */
    void setUserIdentity(@Nullable String identity);

    /**
     * Get User uniqueId
     */
    String getUserUniqueId();

    @NonNull
    String getInstallId();

    /**
     * get DeviceID
     */
    @NonNull
    String getDeviceId();

    @NonNull
    String getDeviceKey();

    @NonNull
    String getDeviceModel();

    /**
     * get whether to enable SDK
     */
    boolean isEnabled();

    boolean isNetworkEnabled();

    /**
     * Pairs with start and stop, but only start and stop have static wrappers in AppLog.
     */
    boolean isStarted();

    boolean isPaused();

    boolean isFirstLaunch();

    void setUserInfo(JSONObject userInfo);

    void setUserProperties(JSONObject properties);

    void setPersonalInfo(JSONObject personInfo);

    void sendAction(@NonNull String label, @Nullable JSONObject extraInfo);

    void flushNow();

    @WorkerThread
    void flush();

    @WorkerThread
    void resetSession();

    /**
     * Implementations may throw reflection and JSON checked exceptions, which every caller must
     * handle.
     */
    void handleDeepLink(Uri uri) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException;

    boolean isClassIgnored(Class<?> clz);

    boolean isViewIgnored(View view);

    void ignoreView(View view);

    void setScreenInfo(float x, float y, String pageName);

    void setTimeOffset(Long offset);

    void bindViewAction(@NonNull View targetView, @NonNull String label);

    void trackViewEvent(View targetView, String label);

    void trackObjectEvent(Object o, JSONObject properties);

    void trackDialog(Dialog dialog, String tag);

    void trackClick(View view);

    void trackEvent(@NonNull String eventName);

    void trackBundleEvent(@NonNull String eventName, @Nullable Bundle bundle);

    void sendEventLog(@NonNull String eventName, @Nullable JSONObject eventProp);

    void sendEventWithLevel(@NonNull String eventName, @Nullable JSONObject eventProp, int level);

    /**
     * registerListener takes the same pair of arguments.
     */
    void addStatsListeners(StatsCallback callback, ActionListener l);

    void removeStatsCallback(StatsCallback callback);

    void addStatsCallback(StatsCallback callback);

    void sendEvent(String event, JSONObject jsonObject);

    void setDebugInfo(JSONObject cidInfo);

    @Keep
    void addResultCallback(@Nullable ResultCallback callback);

    void bindOneId(Map<String, String> headers, IDBindCallback callback);

    void registerListener(StatsCallback callback, ActionListener l);

    void sendCustomEvent(String event, JSONObject jsonObject, String compassContent);

    void setTrackTarget(Object o);

    void setObjectTag(Object o, String tag);

    void sendRecord(JSONObject jsonObject);

    void putValue(String key, Object value);

    <T> T getValueAs(String key, T defValue, Class<T> returnType);

    /**
     * Has no static wrapper and is reached through AppLog.getInstance().
     */
    String getSessionTag();

    void trackTimedEvent(@NonNull String event, @Nullable Bundle bundle, int behavior);

    @Deprecated
    String getLastPage();

    @Nullable
    <T> T getValue(String key, T defValue);

    void setTimeout(long time);

    void updateHeader(JSONObject jsonObject);

    /**
     * Read through AppLog.getInstance(), since AppLog has no wrapper for it.
     */
    int getSessionCount();

    String getSystemValue(Context context, String key, boolean isBdid, RequestParams diffConfig);

    void refreshConfig();

    Map<String, String> getCustomParams();

    /**
     * Only reachable through AppLog.getInstance(), since AppLog has no wrapper for it.
     */
    void addInterceptor(Interceptor interceptor);

    Encryptor getEncryptor();

    void setEncryptKey(@NonNull String encryptKey);

    void setEncryptor(Encryptor encryptor);

    /**
     * Sets a level as a plain int; sendEventWithLevel takes a per-event int level as well.
     */
    void setEventLevel(int level);

    void start();

    void stop();

    /**
     * Has no static wrapper; privacy mode itself is set through setPrivacyMode.
     */
    void setPrivacyFields(String[] fields);

    void setPrivacyMode(boolean isPrivacy, String region);

    /**
     * get session manager
     */
    SessionManager getSessionManager();

    /**
     * get Storage
     */
    Storage getStorage(@NonNull String name);

    void removeTraceListener(TraceListener listener);

    void removeResultCallback(@Nullable ResultCallback callback);

    void requestPermission(@NonNull Activity activity, int type);

    JSONObject getViewInfo(View view);

    /**
     * Marked nullable, so callers must handle a missing Logger.
     */
    @Nullable
    Logger getAppLogger();

    /**
     * Reached through AppLog.getInstance(); clearCache has a static wrapper.
     */
    Cache getCache();

    void setTagValue(@Nullable String tag, @Nullable String value);

    void setAccount(Account account);

    void removeProperty(@NonNull String key);

    @Nullable
    JSONObject getExtraInfo();

    @NonNull
    NetworkClient getNetworkClient();

    void trackActivity(Activity activity, JSONObject jsonObject);

    void setViewProperties(View view, JSONObject jsonObject);

    void trackViewProperties(View view, JSONObject jsonObject);

    void trackActivityStart(Activity activity);

    void setViewTag(@NonNull View view, @NonNull String tag);

    void clearCache();

    void clearValue(String key);

    @Nullable
    String getPageName();

    @NonNull
    JSONObject getHeaderInfo();

    @Nullable
    AppConfig getAppConfig();
}
