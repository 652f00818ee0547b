/*
 * Implements AppLogApi for one app. initialize loads the device and install ids from the "ids"
 * storage or creates them, registers the instance, opens a session and starts it. The track and
 * send methods funnel into record, which applies the enabled flag, event level and whitelist,
 * rolls an idle session, runs interceptors, then queues the event in cache and tells the event
 * callbacks. flush posts a snapshot of the cache with a header that header() assembles from
 * identity fields, header maps and providers, and removes those events once the request returns;
 * config from the collector sets the event level, whitelist and settings, and state sits in
 * volatile fields and concurrent collections because flushNow, refreshConfig and bindOneId run on
 * a worker thread.
 */
package core;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import applog.ActionListener;
import applog.AppConfig;
import applog.AppLogApi;
import applog.EventCallback;
import applog.HeaderProvider;
import applog.JsonCallback;
import applog.ParamsSource;
import applog.RequestParams;
import applog.ResultCallback;
import applog.SessionListener;
import applog.Settings;
import applog.StatsCallback;
import applog.TraceListener;

import com.bytedance.applog.oneid.IDBindCallback;

import config.ConfigCallback;
import debug.DebugFlags;
import encrypt.Encryptor;
import network.NetworkClient;
import runtime.RuntimeListener;
import runtime.Storage;
import session.SessionManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One AppLog instance: it records events into its cache, keeps its identity and header, and sends
 * the cache to the collector at baseUrl.
 */
public class AppLogImpl implements AppLogApi {
    public static final String SDK_NAME = "applog";
    public static final String SDK_VERSION = "1.0.0";
    /** The level of an event recorded without one. */
    public static final int DEFAULT_LEVEL = 0;
    /**
     * Storage keys for the two ids, reused as header and bind-body keys; privacy mode removes both
     * from the header.
     */
    private static final String DEVICE_ID = "device_id";
    private static final String INSTALL_ID = "install_id";

    private final Logger logger = new Logger();
    private final NetworkClient networkClient = new NetworkClient();
    private final SessionManager sessionManager = new SessionManager();
    private final Cache cache = new Cache();
    /**
     * A single thread, so tasks from flushNow, refreshConfig and bindOneId run one at a time in
     * the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept apart from this instance's own monitor, so a slow send in flush never holds up
     * updateHeader, setUserProperties or initialize, which lock on this.
     */
    private final Object flushLock = new Object();

    /**
     * Copy-on-write lists let the loops in record, startSession and send run while listeners are
     * added or removed on another thread. Adding keeps duplicates, so a callback added twice, for
     * example through both addEventCallback and addEventListener, hears each event twice.
     */
    private final List<EventCallback> eventCallbacks = new CopyOnWriteArrayList<>();
    private final List<StatsCallback> statsCallbacks = new CopyOnWriteArrayList<>();
    private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<>();
    private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    private final List<TraceListener> traceListeners = new CopyOnWriteArrayList<>();
    private final List<ResultCallback> resultCallbacks = new CopyOnWriteArrayList<>();
    private final List<Interceptor> interceptors = new CopyOnWriteArrayList<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, String> extraParams = new ConcurrentHashMap<>();
    private final Map<String, Object> customHeaders = new ConcurrentHashMap<>();
    private final Map<String, String> headerPairs = new ConcurrentHashMap<>();
    private final Map<String, String> tagValues = new ConcurrentHashMap<>();
    private final Map<String, Long> timedEvents = new ConcurrentHashMap<>();
    private final Set<Class<?>> ignoredActivities = Collections.synchronizedSet(new HashSet<>());
    private final Set<Class<?>> ignoredClasses = Collections.synchronizedSet(new HashSet<>());
    /**
     * Weak keys let views and tracked objects be collected, and their entries go with them.
     */
    private final Map<View, Boolean> ignoredViews = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<View, String> viewLabels = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<View, String> viewTags = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<View, JSONObject> viewProperties = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<Object, String> objectTags = Collections.synchronizedMap(new WeakHashMap<>());
    private final Set<String> whitelist = Collections.synchronizedSet(new HashSet<>());

    private volatile Context context;
    private volatile AppContext appContext;
    private volatile AppConfig appConfig;
    private volatile Settings settings;
    private volatile RuntimeListener runtimeListener;
    private volatile JsonCallback jsonCallback;
    private volatile ParamsSource paramsProvider;
    private volatile HeaderProvider headerProvider;
    private volatile Encryptor encryptor;
    private volatile Application.ActivityLifecycleCallbacks tracker;

    private volatile boolean initialized;
    /**
     * Set when either stored id was missing and had to be created.
     */
    private volatile boolean firstLaunch;
    private volatile boolean enabled = true;
    private volatile boolean started;
    private volatile boolean networkEnabled = true;
    private volatile boolean whitelistEnabled;
    private volatile boolean configApplied;
    private volatile boolean privacyMode;
    /**
     * Header keys removed from every header that header() builds.
     */
    private volatile String[] privacyFields = new String[0];
    private volatile String region;
    /**
     * Empty until set, so every request then goes to a bare path such as "/log".
     */
    private volatile String baseUrl = "";
    private volatile String channel;
    private volatile String customTag = "";
    private volatile String processName;
    private volatile String customValue;
    private volatile String userUniqueId;
    private volatile String userIdentity;
    private volatile String accountName;
    private volatile String deviceId = "";
    private volatile String installId = "";
    private volatile String pageName;
    private volatile String lastPage;
    /**
     * Replaced rather than changed in place by updateHeader, so header() can read it without
     * taking the lock.
     */
    private volatile JSONObject updatedHeader = new JSONObject();
    private volatile JSONObject userInfo;
    private volatile JSONObject personalInfo;
    /**
     * Follows the same copy-and-replace rule as updatedHeader, through setUserProperties and
     * removeProperty.
     */
    private volatile JSONObject userProperties = new JSONObject();
    private volatile JSONObject debugInfo;
    /**
     * record drops events whose level is below this. It starts at 0, so DEFAULT_LEVEL events pass
     * until setEventLevel or a config raises it.
     */
    private volatile int eventLevel;
    /**
     * Added to the wall clock by now(), so every event time and session time is shifted by it.
     */
    private volatile long timeOffset;
    /**
     * Idle limit handed to the session manager; 0 until setTimeout sets it.
     */
    private volatile long sessionTimeout;

    // ---------------------------------------------------------------- init

    @Override
    public void initialize(Context context, AppConfig appConfig) {
        // The check, the id setup and the registration share this monitor, so two threads calling
        // initialize cannot both create ids. The session start and start() follow outside it.
        synchronized (this) {
            // When Utils reports the instance as already initialized, this returns before any
            // field changes, so a second config is ignored.
            if (Utils.isAlreadyInitialized(initialized, "AppLog " + appConfig.getAppId() + " is initialized")) {
                return;
            }
            // Prefers the application context, so the instance does not keep an Activity alive.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.appConfig = appConfig;
            this.channel = appConfig.getChannel();
            Storage storage = getStorage("ids");
            deviceId = storage.getString(DEVICE_ID);
            // A null device id means none was stored yet. A new random one is saved at once so
            // that later launches reuse it.
            firstLaunch = deviceId == null;
            if (firstLaunch) {
                deviceId = UUID.randomUUID().toString();
                storage.putString(DEVICE_ID, deviceId);
            }
            installId = storage.getString(INSTALL_ID);
            if (installId == null) {
                installId = UUID.randomUUID().toString();
                storage.putString(INSTALL_ID, installId);
                // A missing install id alone also counts as a first launch.
                firstLaunch = true;
            }
            // Registered before initialized is set, while the monitor is still held.
            InstanceRegistry.register(appConfig.getAppId(), this);
            initialized = true;
        }
        // Opens the first session and marks the instance started, which lets send go out.
        startSession(now());
        start();
        logger.log("initialized " + appConfig.getAppId());
    }

    @Override
    public void initWithActivity(Context context, AppConfig appConfig, Activity activity) {
        initialize(context, appConfig);
        if (activity != null) {
            trackActivityStart(activity);
        }
    }

    @Override
    public void initWithOptions(Context context, Map<String, String> params, boolean enableBDAutoTracker,
                                RequestParams diffConfig) {
        AppConfig config = new AppConfig(params.get("app_id"), params.get("channel"));
        config.setAppName(params.get("app_name"));
        // Only a non-empty url replaces baseUrl. Otherwise the current one stays, which is empty
        // unless setBaseUrl ran.
        if (diffConfig != null && !Utils.isEmpty(diffConfig.url)) {
            baseUrl = diffConfig.url;
        }
        initialize(context, config);
        // Turning on auto tracking needs the Application behind context, because startTracking
        // casts to it.
        if (enableBDAutoTracker) {
            startTracking(context);
        }
    }

    @Override
    public void initSdkContext(Context context) {
        // Stores the context as given, unlike initialize, and leaves the ids, the session and
        // initialized untouched.
        this.context = context;
        appContext = new AppContext(context);
    }

    @Override
    public void initPrivacy(Context context) {
        initSdkContext(context);
        // With privacy mode on, header() removes the device and install ids from every header.
        privacyMode = true;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
        // Fills context only when none is set yet, so an earlier initialize keeps its application
        // context.
        if (context == null) {
            context = appContext.getContext();
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public AppConfig getAppConfig() {
        return appConfig;
    }

    @Override
    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    // ---------------------------------------------------------------- switches

    @Override
    public void start() {
        // record does not check this flag; it gates send only, so events still queue while
        // stopped.
        started = true;
        RuntimeListener listener = runtimeListener;
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void stop() {
        started = false;
        RuntimeListener listener = runtimeListener;
        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isPaused() {
        // Before initialize this is false, even though started is false too.
        return initialized && !started;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setNetworkEnabled(boolean enable) {
        networkEnabled = enable;
    }

    @Override
    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    @Override
    public void setLogEnabled(boolean isLogEnabled) {
        logger.setEnabled(isLogEnabled);
    }

    @Override
    public boolean isLogDisabled() {
        return !logger.isEnabled();
    }

    @Override
    public void startTracking(Context context) {
        // At most one tracker is registered at a time; while it exists, later calls return at
        // once.
        if (tracker != null) {
            return;
        }
        tracker = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only resume is handled, so each time an activity comes to the front a page event
                // is recorded and the action listeners are told.
                trackActivityStart(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(tracker);
    }

    @Override
    public boolean isTracking() {
        return tracker != null;
    }

    @Override
    public void setAutoEnabled(boolean enabled) {
        // Enabling needs a context. Disabling unregisters through that context's Application and
        // clears tracker, so startTracking can register a fresh one later.
        if (enabled && context != null) {
            startTracking(context);
        } else if (!enabled && tracker != null) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(tracker);
            tracker = null;
        }
    }

    // ---------------------------------------------------------------- listeners

    @Override
    public void setRuntimeListener(RuntimeListener runtimeListener) {
        this.runtimeListener = runtimeListener;
    }

    @Override
    public RuntimeListener getEventListener() {
        return runtimeListener;
    }

    @Override
    public void addEventCallback(EventCallback eventCallback) {
        eventCallbacks.add(eventCallback);
    }

    @Override
    public void addEventListener(EventCallback eventCallback) {
        eventCallbacks.add(eventCallback);
    }

    @Override
    public void setJsonCallback(JsonCallback jsonCallback) {
        this.jsonCallback = jsonCallback;
    }

    @Override
    public JsonCallback getJsonCallback() {
        return jsonCallback;
    }

    /** The listener hears every session start (onTimer) and end (onFinish), whatever the state. */
    @Override
    public void addSessionListener(int state, SessionListener listener) {
        sessionListeners.add(listener);
    }

    @Override
    public void addTraceListener(TraceListener listener) {
        traceListeners.add(listener);
    }

    @Override
    public void removeTraceListener(TraceListener listener) {
        traceListeners.remove(listener);
    }

    @Override
    public void addStatsListeners(StatsCallback callback, ActionListener l) {
        // Same as registerListener: either argument may be null, and a null one is skipped.
        registerListener(callback, l);
    }

    @Override
    public void registerListener(StatsCallback callback, ActionListener l) {
        if (callback != null) {
            statsCallbacks.add(callback);
        }
        if (l != null) {
            actionListeners.add(l);
        }
    }

    @Override
    public void addStatsCallback(StatsCallback callback) {
        statsCallbacks.add(callback);
    }

    @Override
    public void removeStatsCallback(StatsCallback callback) {
        statsCallbacks.remove(callback);
    }

    @Override
    public void addResultCallback(ResultCallback callback) {
        if (callback != null) {
            resultCallbacks.add(callback);
        }
    }

    @Override
    public void removeResultCallback(ResultCallback callback) {
        resultCallbacks.remove(callback);
    }

    @Override
    public void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    // ---------------------------------------------------------------- identity and header

    @Override
    public void setCustomTag(String tag) {
        customTag = tag;
    }

    @Override
    public String getTag() {
        return customTag;
    }

    @Override
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public void setExtraParams(Map<String, String> extraParams) {
        // Clears first, so the map is replaced rather than merged. A null key or value makes
        // putAll throw, since ConcurrentHashMap takes none, and leaves the map cleared or partly
        // filled.
        this.extraParams.clear();
        this.extraParams.putAll(extraParams);
    }

    @Override
    public Map<String, String> getCustomParams() {
        // Hands back a copy, so changes made by the caller do not reach the header.
        return new HashMap<>(extraParams);
    }

    @Override
    public JSONObject getExtraInfo() {
        // Returns null rather than an empty object when there are no extra params.
        return extraParams.isEmpty() ? null : new JSONObject(extraParams);
    }

    @Override
    public void setChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public void setProcessName(String name) {
        processName = name;
    }

    @Override
    public void setCustomValue(String value) {
        customValue = value;
    }

    @Override
    public void setParamsProvider(ParamsSource source) {
        paramsProvider = source;
    }

    @Override
    public ParamsSource getParamsProvider() {
        return paramsProvider;
    }

    @Override
    public void setCustomHeaders(HashMap<String, Object> headerFieldMap) {
        // Merges into the existing headers without clearing them, so same-named keys are
        // overwritten. A null key or value throws, since ConcurrentHashMap takes none.
        customHeaders.putAll(headerFieldMap);
    }

    @Override
    public void removeCustomHeader(String headerName) {
        customHeaders.remove(headerName);
    }

    @Override
    public void setHeaderPair(String key, String value) {
        headerPairs.put(key, value);
    }

    @Override
    public void setHeaderProvider(HeaderProvider provider) {
        headerProvider = provider;
    }

    @Override
    public void updateHeader(JSONObject jsonObject) {
        synchronized (this) {
            // Copy, merge, then swap under this monitor, so two concurrent updates cannot lose
            // each other's keys and header() sees either the old or the new object. Merging {b:2}
            // into {a:1} gives {a:1,b:2}, and a key already there takes the new value.
            JSONObject header = copy(updatedHeader);
            merge(header, jsonObject);
            updatedHeader = header;
        }
    }

    @Override
    public void setTagValue(String tag, String value) {
        // A null tag is ignored and a null value removes the tag, since ConcurrentHashMap holds no
        // nulls.
        if (tag != null) {
            if (value == null) {
                tagValues.remove(tag);
            } else {
                tagValues.put(tag, value);
            }
        }
    }

    @Override
    public void setDebugInfo(JSONObject cidInfo) {
        debugInfo = cidInfo;
    }

    @Override
    public void setUserInfo(JSONObject userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public void setPersonalInfo(JSONObject personInfo) {
        personalInfo = personInfo;
    }

    @Override
    public void setUserProperties(JSONObject properties) {
        // A null properties leaves an equal copy in place.
        synchronized (this) {
            JSONObject merged = copy(userProperties);
            merge(merged, properties);
            userProperties = merged;
        }
    }

    @Override
    public void removeProperty(String key) {
        synchronized (this) {
            JSONObject properties = copy(userProperties);
            properties.remove(key);
            userProperties = properties;
        }
    }

    @Override
    public String getAppName() {
        AppConfig config = appConfig;
        // Gives the empty string, never null, when there is no config or no app name.
        return config == null || config.getAppName() == null ? "" : config.getAppName();
    }

    @Override
    public String getChannel() {
        return channel == null ? "" : channel;
    }

    @Override
    public String getAppId() {
        AppConfig config = appConfig;
        return config == null || config.getAppId() == null ? "" : config.getAppId();
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getSdkName() {
        return SDK_NAME;
    }

    @Override
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    @Override
    public void setUserId(String userUniqueId) {
        this.userUniqueId = userUniqueId;
    }

    @Override
    public void setUserIdentity(String identity) {
        userIdentity = identity;
    }

    @Override
    public String getUserUniqueId() {
        return userUniqueId;
    }

    @Override
    public void setAccount(Account account) {
        accountName = account == null ? null : account.name;
    }

    @Override
    public String getInstallId() {
        return installId;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    /** A stable key of this app on this device. */
    @Override
    public String getDeviceKey() {
        // The same app id and device id always give the same name-based UUID, so the key changes
        // only when the device id is regenerated.
        return UUID.nameUUIDFromBytes((getAppId() + "/" + deviceId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    @Override
    public void setPrivacyFields(String[] fields) {
        // Cloned, so later edits to the caller's array do not change which fields are removed;
        // null clears the list.
        privacyFields = fields == null ? new String[0] : fields.clone();
    }

    @Override
    public void setPrivacyMode(boolean isPrivacy, String region) {
        privacyMode = isPrivacy;
        this.region = region;
    }

    @Override
    public String getSystemValue(Context context, String key, boolean isBdid, RequestParams diffConfig) {
        // context, isBdid and diffConfig are not used. The key is looked up in a freshly built
        // header, and null comes back when it is absent, for example device_id in privacy mode.
        return getHeaderInfo().optString(key, null);
    }

    @Override
    public JSONObject getHeaderInfo() {
        // Uses the same log url as send, so a HeaderProvider sees an equal request either way.
        return header(new RequestParams(baseUrl + "/log", getAppId()));
    }

    private JSONObject header(RequestParams request) {
        // Sources are merged in a fixed order, and later ones overwrite earlier same-named keys:
        // the built-in fields, customHeaders, headerPairs, updatedHeader, extraParams, the params
        // provider, the header provider, then the user and tag blocks. A header pair named
        // channel, for example, replaces getChannel().
        JSONObject header = new JSONObject();
        try {
            header.put("app_id", getAppId());
            header.put("app_name", getAppName());
            header.put("channel", getChannel());
            header.put("sdk_name", SDK_NAME);
            header.put("sdk_version", SDK_VERSION);
            header.put(DEVICE_ID, deviceId);
            header.put(INSTALL_ID, installId);
            header.put("device_key", getDeviceKey());
            header.put("device_model", getDeviceModel());
            header.put("os_version", Build.VERSION.RELEASE);
            // putOpt skips null values, so unset identity fields are left out rather than written
            // as null.
            header.putOpt("user_unique_id", userUniqueId);
            header.putOpt("user_identity", userIdentity);
            header.putOpt("account", accountName);
            header.putOpt("custom_tag", customTag);
            header.putOpt("process_name", processName);
            header.putOpt("custom_value", customValue);
            header.putOpt("region", region);
            for (Map.Entry<String, Object> e : customHeaders.entrySet()) {
                header.put(e.getKey(), e.getValue());
            }
            merge(header, new JSONObject(headerPairs));
            merge(header, updatedHeader);
            merge(header, new JSONObject(extraParams));
            ParamsSource params = paramsProvider;
            Map<String, String> provided = params == null ? null : params.getParams();
            if (provided != null) {
                merge(header, new JSONObject(provided));
            }
            HeaderProvider provider = headerProvider;
            Map<String, String> headers = provider == null ? null : provider.getHeaders(request);
            if (headers != null) {
                merge(header, new JSONObject(headers));
            }
            header.putOpt("user_info", userInfo);
            header.putOpt("personal_info", personalInfo);
            if (userProperties.length() > 0) {
                header.put("user_properties", userProperties);
            }
            if (!tagValues.isEmpty()) {
                header.put("tags", new JSONObject(tagValues));
            }
            header.putOpt("debug_info", debugInfo);
        } catch (JSONException e) {
            // A failure ends the filling early, but the partial header is still returned.
            logger.log("header: " + e);
        }
        // Removal runs after every merge, so no provider can put a removed or private field back.
        for (String field : privacyFields) {
            header.remove(field);
        }
        if (privacyMode) {
            header.remove(DEVICE_ID);
            header.remove(INSTALL_ID);
        }
        return header;
    }

    private static void merge(JSONObject into, JSONObject from) {
        // A shallow merge: nested objects are shared rather than copied, and a null source adds
        // nothing.
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                into.put(key, from.get(key));
            } catch (JSONException ignored) {
                // the key was just read
            }
        }
    }

    private static JSONObject copy(JSONObject from) {
        // Only the top level is copied, so nested objects stay shared with the source.
        JSONObject copy = new JSONObject();
        merge(copy, from);
        return copy;
    }

    // ---------------------------------------------------------------- events

    private long now() {
        // Wall clock in milliseconds, shifted by timeOffset.
        return System.currentTimeMillis() + timeOffset;
    }

    /** Builds an event and queues it, unless one of the rules drops it. */
    private boolean record(String name, JSONObject params, int level) {
        // && binds before ||, so the whitelist is consulted only when it is enabled. With
        // eventLevel 1, a level-0 event returns false here.
        if (!enabled || level < eventLevel || whitelistEnabled && !whitelist.contains(name)) {
            return false;
        }
        long time = now();
        // An idle session is closed and a new one opened before touching, so the event carries the
        // new session id.
        if (sessionManager.isIdle(time, sessionTimeout)) {
            endSession(time);
            startSession(time);
        }
        sessionManager.touch(time);
        JSONObject event = new JSONObject();
        try {
            event.put("event", name);
            // A null params is stored as an empty object.
            event.put("params", params == null ? new JSONObject() : params);
            event.put("level", level);
            event.put("time", time);
            event.putOpt("session_id", sessionManager.getSessionId());
            event.putOpt("page", pageName);
        } catch (JSONException e) {
            logger.log("event: " + e);
            return false;
        }
        // The first interceptor that returns false drops the event, and later ones are not asked.
        // Each interceptor gets the very object that is cached next.
        for (Interceptor interceptor : interceptors) {
            if (!interceptor.accept(name, event)) {
                return false;
            }
        }
        // Queued before the callbacks run, so a callback that throws leaves the event in the cache
        // but stops later callbacks and passes the exception to the caller.
        cache.add(event);
        String data = event.toString();
        if (DebugFlags.isDebug()) {
            logger.log("event: " + data);
        }
        String param = event.optJSONObject("params").toString();
        for (EventCallback callback : eventCallbacks) {
            callback.onEvent(name, data, param);
        }
        return true;
    }

    private boolean record(String name, JSONObject params) {
        return record(name, params, DEFAULT_LEVEL);
    }

    private static JSONObject params(Object... pairs) {
        JSONObject params = new JSONObject();
        // Walks key/value pairs. A trailing key without a value is ignored, putOpt skips null
        // values, and a non-string key throws ClassCastException.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            try {
                params.putOpt((String) pairs[i], pairs[i + 1]);
            } catch (JSONException ignored) {
                // keys are strings, values JSON-able
            }
        }
        return params;
    }

    private static JSONObject bundleParams(Bundle bundle) {
        JSONObject params = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    // wrap turns arrays, collections and maps into JSON values.
                    params.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException ignored) {
                    // keys are strings
                }
            }
        }
        return params;
    }

    @Override
    public void trackEvent(String eventName) {
        record(eventName, null);
    }

    @Override
    public void trackBundleEvent(String eventName, Bundle bundle) {
        record(eventName, bundleParams(bundle));
    }

    @Override
    public void sendEventLog(String eventName, JSONObject eventProp) {
        record(eventName, eventProp);
    }

    @Override
    public void sendEventWithLevel(String eventName, JSONObject eventProp, int level) {
        record(eventName, eventProp, level);
    }

    @Override
    public void sendEvent(String event, JSONObject jsonObject) {
        record(event, jsonObject);
    }

    @Override
    public void sendCustomEvent(String event, JSONObject jsonObject, String compassContent) {
        // Works on a copy, so the caller's object is not changed; a null object yields params
        // holding only the content.
        JSONObject params = copy(jsonObject);
        try {
            params.putOpt("content", compassContent);
        } catch (JSONException ignored) {
            // a string value
        }
        record(event, params);
    }

    @Override
    public void sendRecord(JSONObject jsonObject) {
        record("record", jsonObject);
    }

    @Override
    public void sendAction(String label, JSONObject extraInfo) {
        record("action", params("label", label, "extra", extraInfo));
    }

    @Override
    public void trackTimedEvent(String event, Bundle bundle, int behavior) {
        // Both trace callbacks get the current session count as the trace id.
        long trace = sessionManager.getCount();
        // behavior 0 starts the timer, 1 ends it, and any other value does nothing. Starting again
        // overwrites the earlier start time.
        if (behavior == 0) {
            timedEvents.put(event, now());
            for (TraceListener listener : traceListeners) {
                listener.onTraceStart(trace, event, bundleParams(bundle));
            }
        } else if (behavior == 1) {
            Long start = timedEvents.remove(event);
            // An end without a start records nothing and tells no listener.
            if (start == null) {
                return;
            }
            JSONObject params = bundleParams(bundle);
            try {
                // For a start at 1000 ms and an end at 3500 ms, the event gets duration 2500.
                params.put("duration", now() - start);
            } catch (JSONException ignored) {
                // a number value
            }
            record(event, params);
            for (TraceListener listener : traceListeners) {
                listener.onTraceEnd(trace, event);
            }
        }
    }

    @Override
    public void setTimeOffset(Long offset) {
        // null resets the offset to 0.
        timeOffset = offset == null ? 0 : offset;
    }

    @Override
    public void setEventLevel(int level) {
        eventLevel = level;
    }

    @Override
    public void setWhitelist(List<String> values, boolean enable) {
        whitelist.clear();
        if (values != null) {
            whitelist.addAll(values);
        }
        // With enable true and an empty list, record drops every event.
        whitelistEnabled = enable;
    }

    @Override
    public void setIgnoredActivities(Class<?>... classes) {
        Collections.addAll(ignoredActivities, classes);
    }

    @Override
    public void setIgnoredClasses(Class<?>... classes) {
        Collections.addAll(ignoredClasses, classes);
    }

    @Override
    public boolean isClassIgnored(Class<?> clz) {
        // Matches exact classes only; a subclass of an ignored class is not ignored.
        return clz != null && (ignoredClasses.contains(clz) || ignoredActivities.contains(clz));
    }

    @Override
    public boolean isViewIgnored(View view) {
        // A null view counts as ignored, so trackView records nothing for it.
        return view == null || ignoredViews.containsKey(view) || isClassIgnored(view.getClass());
    }

    @Override
    public void ignoreView(View view) {
        ignoredViews.put(view, true);
    }

    @Override
    public void bindViewAction(View targetView, String label) {
        viewLabels.put(targetView, label);
    }

    @Override
    public void setViewTag(View view, String tag) {
        viewTags.put(view, tag);
    }

    @Override
    public void setViewProperties(View view, JSONObject jsonObject) {
        viewProperties.put(view, jsonObject);
    }

    @Override
    public JSONObject getViewInfo(View view) {
        // A tag from setViewTag wins over the view's own tag, even when it was set to null.
        Object tag = viewTags.containsKey(view) ? viewTags.get(view) : view.getTag();
        return params("class", view.getClass().getName(), "id", view.getId(),
                "tag", tag == null ? null : tag.toString(), "properties", viewProperties.get(view));
    }

    private void trackView(String name, View view, JSONObject extra) {
        if (isViewIgnored(view)) {
            return;
        }
        JSONObject params = getViewInfo(view);
        // Extra keys overwrite view info keys of the same name.
        merge(params, extra);
        record(name, params);
    }

    @Override
    public void trackClick(View view) {
        // Without a bound label, the label key is left out.
        trackView("click", view, params("label", viewLabels.get(view)));
    }

    @Override
    public void trackViewEvent(View targetView, String label) {
        trackView("view", targetView, params("label", label));
    }

    @Override
    public void trackViewProperties(View view, JSONObject jsonObject) {
        trackView("view_properties", view, jsonObject);
    }

    @Override
    public void trackDialog(Dialog dialog, String tag) {
        if (dialog != null && !isClassIgnored(dialog.getClass())) {
            record("dialog", params("class", dialog.getClass().getName(), "tag", tag));
        }
    }

    @Override
    public void setTrackTarget(Object o) {
        // The simple class name becomes the tag until setObjectTag replaces it.
        objectTags.put(o, o.getClass().getSimpleName());
    }

    @Override
    public void setObjectTag(Object o, String tag) {
        objectTags.put(o, tag);
    }

    @Override
    public void trackObjectEvent(Object o, JSONObject properties) {
        if (o != null && !isClassIgnored(o.getClass())) {
            record("object", params("class", o.getClass().getName(), "tag", objectTags.get(o), "properties", properties));
        }
    }

    @Override
    public void trackActivity(Activity activity, JSONObject jsonObject) {
        if (activity != null && !isClassIgnored(activity.getClass())) {
            record("activity", params("page", activity.getClass().getName(), "properties", jsonObject));
        }
    }

    @Override
    public void trackActivityStart(Activity activity) {
        if (activity == null || isClassIgnored(activity.getClass())) {
            return;
        }
        // The previous page moves to lastPage first, so resuming the same activity twice gives
        // equal page and last_page.
        lastPage = pageName;
        pageName = activity.getClass().getName();
        JSONObject page = params("page", pageName, "last_page", lastPage);
        record("page", page);
        for (ActionListener listener : actionListeners) {
            listener.onPageChange(page);
        }
    }

    @Override
    public String getPageName() {
        return pageName;
    }

    @Override
    public String getLastPage() {
        return lastPage;
    }

    @Override
    public void setScreenInfo(float x, float y, String pageName) {
        // Widened to double for putOpt. A NaN or infinite value makes putOpt throw, which params
        // swallows, so that key is missing.
        record("screen", params("x", (double) x, "y", (double) y, "page", pageName));
    }

    @Override
    public void handleDeepLink(Uri uri) throws JSONException {
        JSONObject query = new JSONObject();
        // Keeps the first value of a repeated name, because getQueryParameter returns the first.
        for (String name : uri.getQueryParameterNames()) {
            query.put(name, uri.getQueryParameter(name));
        }
        record("deep_link", params("uri", uri.toString(), "params", query));
    }

    // ---------------------------------------------------------------- sessions

    private void startSession(long time) {
        // Listeners hear the start in a fixed order: session listeners with the time, stats
        // callbacks with duration 0, then action listeners with the id and count.
        String id = sessionManager.start(time);
        JSONObject info = params("session_id", id, "count", sessionManager.getCount());
        for (SessionListener listener : sessionListeners) {
            listener.onTimer(time);
        }
        for (StatsCallback callback : statsCallbacks) {
            callback.onSession("start", id, sessionManager.getLastSessionId(), 0, 0, SDK_NAME);
        }
        for (ActionListener listener : actionListeners) {
            listener.onSessionStart(info);
        }
    }

    private void endSession(long time) {
        String id = sessionManager.getSessionId();
        // Measured to the last activity, not to the end call: a session started at 1000 and last
        // touched at 61000 lasts 60000 ms.
        long duration = sessionManager.getLastActiveTime() - sessionManager.getStartTime();
        JSONObject info = params("session_id", id, "duration", duration);
        for (SessionListener listener : sessionListeners) {
            listener.onFinish(info);
        }
        for (StatsCallback callback : statsCallbacks) {
            callback.onSession("end", id, sessionManager.getLastSessionId(), 0, duration, SDK_NAME);
        }
        for (ActionListener listener : actionListeners) {
            listener.onSessionEnd(info);
        }
    }

    @Override
    public void resetSession() {
        long time = now();
        // Ends the current session only when one exists, then always opens a new one.
        if (sessionManager.getSessionId() != null) {
            endSession(time);
        }
        startSession(time);
    }

    @Override
    public void setTimeout(long time) {
        sessionTimeout = time;
        // One value serves as both the idle limit and the network timeout. It is clamped to int
        // range, so -5 gives 0 and 3,000,000,000 gives Integer.MAX_VALUE.
        networkClient.setTimeout((int) Math.min(Integer.MAX_VALUE, Math.max(0, time)));
    }

    @Override
    public String getSessionTag() {
        return sessionManager.getSessionId();
    }

    @Override
    public int getSessionCount() {
        return sessionManager.getCount();
    }

    @Override
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    // ---------------------------------------------------------------- sending

    @Override
    public Encryptor getEncryptor() {
        return encryptor;
    }

    @Override
    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    /** AES-GCM under the key's SHA-256; the random IV comes first. */
    @Override
    public void setEncryptKey(String encryptKey) {
        // The key is hashed again on each call from the captured string, and each call draws a
        // fresh 12-byte IV. GCM appends a 16-byte tag, so a 100-byte body becomes 128 bytes.
        encryptor = data -> {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(encryptKey.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        };
    }

    @Override
    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    @Override
    public Logger getAppLogger() {
        return logger;
    }

    @Override
    public Cache getCache() {
        return cache;
    }

    @Override
    public void clearCache() {
        cache.clear();
    }

    @Override
    public void flushNow() {
        // Queues the flush on the worker and returns; flush itself runs on the caller's thread.
        worker.execute(this::flush);
    }

    /** Only one flush runs at a time, so no event is sent twice. */
    @Override
    public void flush() {
        synchronized (flushLock) {
            send();
        }
    }

    private void send() {
        // When stopped, disabled or offline, nothing is sent and the cache stays as it is.
        if (!started || !enabled || !networkEnabled) {
            return;
        }
        // Only the snapshot is sent and later removed, so events recorded during the send stay for
        // the next flush.
        List<JSONObject> events = cache.snapshot();
        if (events.isEmpty()) {
            return;
        }
        String url = baseUrl + "/log";
        try {
            JSONObject batch = new JSONObject();
            batch.put("header", header(new RequestParams(url, getAppId())));
            batch.put("events", new JSONArray(events));
            byte[] body = batch.toString().getBytes(StandardCharsets.UTF_8);
            Encryptor e = encryptor;
            // With an encryptor the body is sent as octet-stream; otherwise it is sent as JSON.
            if (e != null) {
                body = e.encrypt(body);
            }
            String answer = networkClient.request("POST", url, body,
                    e == null ? "application/json" : "application/octet-stream");
            // If the request throws, the catch below leaves the cache untouched and the next flush
            // sends the same events again.
            cache.removeAll(events);
            JSONObject response = new JSONObject(answer);
            // The stats report the url and the number of events in this batch.
            JSONObject stats = params("url", url, "count", events.size());
            for (StatsCallback callback : statsCallbacks) {
                callback.onStats("flush", stats);
            }
            JsonCallback json = jsonCallback;
            if (json != null) {
                json.onJson(response);
            }
            for (ResultCallback callback : resultCallbacks) {
                callback.onResult(new ResultCallback.Result(answer));
            }
        } catch (Exception ex) {
            logger.log("flush failed, " + events.size() + " events kept: " + ex);
        }
    }

    // ---------------------------------------------------------------- config

    @Override
    public void refreshConfig() {
        // Runs on the worker after any flush already queued, and the response is applied with no
        // callback.
        worker.execute(() -> {
            try {
                processConfig(new JSONObject(networkClient.request("GET", baseUrl + "/config", null, null)), null);
            } catch (Exception e) {
                logger.log("config refresh failed: " + e);
            }
        });
    }

    @Override
    public void processConfig(JSONObject config, ConfigCallback callback) {
        if (config == null) {
            return;
        }
        // Fields missing from the config leave the current level and whitelist as they are. A
        // present whitelist replaces the old one and turns it on.
        if (config.has("event_level")) {
            eventLevel = config.optInt("event_level");
        }
        JSONArray list = config.optJSONArray("whitelist");
        if (list != null) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                names.add(list.optString(i));
            }
            setWhitelist(names, true);
        }
        // Read before configApplied is set, so event callbacks see true only for the first config
        // applied.
        boolean first = !configApplied;
        settings = new Settings(config);
        configApplied = true;
        for (EventCallback eventCallback : eventCallbacks) {
            eventCallback.onConfig(first, config);
        }
        if (callback != null) {
            callback.onConfig(config);
        }
    }

    @Override
    public void processResponse(JSONObject response, ConfigCallback callback) {
        if (response == null) {
            return;
        }
        JSONObject config = response.optJSONObject("config");
        // A nested config object is preferred; otherwise the whole response is taken as the
        // config.
        processConfig(config != null ? config : response, callback);
    }

    @Override
    public boolean getConfig() {
        // True once any config has gone through processConfig, whether directly, through
        // processResponse or through refreshConfig.
        return configApplied;
    }

    @Override
    public void bindOneId(Map<String, String> headers, IDBindCallback callback) {
        worker.execute(() -> {
            try {
                // Header entries become body fields, and the ids and user id then overwrite
                // same-named ones. Both outcomes reach the callback on the worker thread.
                JSONObject body = new JSONObject(headers == null ? new HashMap<>() : headers);
                body.put(DEVICE_ID, deviceId);
                body.put(INSTALL_ID, installId);
                body.putOpt("user_unique_id", userUniqueId);
                String answer = networkClient.request("POST", baseUrl + "/bind",
                        body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
                callback.onSuccess(new JSONObject(answer));
            } catch (Exception e) {
                callback.onFail(e.toString());
            }
        });
    }

    // ---------------------------------------------------------------- values and storage

    @Override
    public void putValue(String key, Object value) {
        if (value == null) {
            // null removes the key, since ConcurrentHashMap holds no null values.
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defValue) {
        Object found = values.get(key);
        // The cast is unchecked, so a stored value of another type fails with ClassCastException
        // only where the caller uses it.
        return found == null ? defValue : (T) found;
    }

    @Override
    public <T> T getValueAs(String key, T defValue, Class<T> returnType) {
        Object found = values.get(key);
        // A missing value, or one of another type, gives defValue.
        return returnType.isInstance(found) ? returnType.cast(found) : defValue;
    }

    @Override
    public void clearValue(String key) {
        values.remove(key);
    }

    /** SharedPreferences named by the app id and the name. */
    @Override
    public Storage getStorage(String name) {
        // Needs context set first, by initialize or initSdkContext. App id 42 and name ids give
        // the file applog_42_ids.
        SharedPreferences preferences = context.getSharedPreferences("applog_" + getAppId() + "_" + name, Context.MODE_PRIVATE);
        return new Storage(preferences);
    }

    // ---------------------------------------------------------------- other

    @Override
    public void requestPermission(Activity activity, int type) {
        // Always asks for READ_PHONE_STATE; type serves only as the request code passed back to
        // the activity's result callback.
        activity.requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, type);
    }
}
