/*
 * Exercises AppLog instances under Robolectric against a local collector that records posted
 * batches. The collector and the default static instance are set up once for the class. Every test
 * then gets a fresh instance from createInstance with a unique app id, pointed at the collector,
 * and the batch list is cleared first so tests stay apart. Assertions read the instance's event
 * cache through names and last, and await polls for work that finishes later.
 */
package applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import collector.Collector;

import com.bytedance.applog.oneid.IDBindCallback;

import debug.DebugFlags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    /**
     * Static, so one collector and one default initialization serve all tests of the class; both
     * are created in the first setUp.
     */
    private static Collector collector;
    /**
     * Gives each test's instance a distinct app id (app1, app2 and so on), since instances are
     * looked up by id.
     */
    private static int apps;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppLogApi log;

    @Before
    public void setUp() throws Exception {
        // Runs only before the first test; later tests reuse the collector and the already
        // initialized default instance.
        if (collector == null) {
            collector = new Collector(0);
            AppLog.initialize(app, new AppConfig("default_app", "test"));
        }
        // Batches left from an earlier test would break the isEmpty and get(0) checks.
        collector.batches.clear();
        log = AppLog.createInstance();
        log.setBaseUrl(collector.url());
        log.initialize(app, new AppConfig("app" + ++apps, "test"));
    }

    /**
     * Lists the event names of cached events in cache order; an event without a name gives an
     * empty string through optString.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (JSONObject e : log.getCache().snapshot()) {
            names.add(e.optString("event"));
        }
        return names;
    }

    /**
     * Returns the params of the newest cached event. It throws on an empty cache and gives null if
     * that event has no params object.
     */
    private JSONObject last() {
        List<JSONObject> events = log.getCache().snapshot();
        return events.get(events.size() - 1).optJSONObject("params");
    }

    /**
     * Polls every 10 ms for up to 500 tries, about five seconds, then asserts once more so a
     * condition that never came true fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void initializeOnceWithDefaultNameAndLookUpById() {
        // These static calls refer to the default instance from setUp; the name asserted is a
        // fixed default, not the app id.
        assertTrue(AppLog.isInitialized());
        assertEquals("applog_stats", AppLog.getAppName());
        // A second static initialize is ignored: the app id stays default_app.
        AppLog.initialize(app, new AppConfig("other", "x"));
        assertEquals("default_app", AppLog.getAppId());
        assertSame(AppLog.getInstance(), AppLogProvider.get("default_app"));
        assertNull(AppLogProvider.get(""));
        AppLogApi withActivity = AppLog.createInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Initializing with an activity registers the instance by id, takes that activity's class
        // name as the page name and starts the instance at once.
        withActivity.initWithActivity(app, new AppConfig("with_activity", "x"), activity);
        assertSame(withActivity, AppLogProvider.get("with_activity"));
        assertEquals(Activity.class.getName(), withActivity.getPageName());
        assertTrue(withActivity.isStarted());
    }

    @Test
    public void eventsOfEveryKindReachCacheAndCallbacks() throws Exception {
        List<String> heard = new ArrayList<>();
        log.addEventCallback(new EventCallback() {
            public void onEvent(String eventName, String data, String param) {
                heard.add(eventName);
            }

            public void onLaunch(String clientAutoId, String ssId) {
            }

            public void onAbTest(boolean isFirst, JSONObject abConfig) {
            }

            public void onRecord(boolean f, String l, String w, String t, String d, String i, String dm) {
            }

            public void onConfig(boolean isFirst, JSONObject result) {
            }
        });
        List<String> traces = new ArrayList<>();
        log.addTraceListener(new TraceListener() {
            public void onTraceStart(long s, String scene, JSONObject extras) {
                traces.add("start " + scene);
            }

            public void onTraceEnd(long s, String scene) {
                traces.add("end " + scene);
            }

            public void onTraceUpdate(long s, String scene, JSONObject extras) {
            }
        });
        log.trackEvent("plain");
        Bundle bundle = new Bundle();
        bundle.putInt("n", 2);
        log.trackBundleEvent("bundle", bundle);
        assertEquals(2, last().getInt("n"));
        log.sendCustomEvent("custom", new JSONObject(), "body");
        assertEquals("body", last().getString("content"));
        // Calling with 0 and then 1 starts and ends one timed event. Only one cached event
        // results, and it carries a duration; the trace listener hears both calls.
        log.trackTimedEvent("timed", null, 0);
        log.trackTimedEvent("timed", null, 1);
        assertTrue(last().has("duration"));
        assertEquals(List.of("start timed", "end timed"), traces);
        Button button = new Button(app);
        // The label bound to the button is what the click event carries.
        log.bindViewAction(button, "buy");
        log.trackClick(button);
        assertEquals("buy", last().getString("label"));
        Object target = new Object();
        log.setObjectTag(target, "cart");
        log.trackObjectEvent(target, null);
        assertEquals("cart", last().getString("tag"));
        // Query parameters of the deep link end up nested under params inside the event's params.
        log.handleDeepLink(Uri.parse("app://open?item=7"));
        assertEquals("7", last().getJSONObject("params").getString("item"));
        log.sendAction("tap", null);
        log.sendRecord(new JSONObject());
        // Each API adds one named event in call order, with the timed pair adding a single one,
        // and the event callback heard the same list.
        assertEquals(List.of("plain", "bundle", "custom", "timed", "click", "object", "deep_link", "action", "record"), names());
        assertEquals(names(), heard);
    }

    @Test
    public void disabledLevelWhitelistAndInterceptorDropEvents() {
        log.setEnabled(false);
        log.trackEvent("disabled");
        log.setEnabled(true);
        // At event level 1, low (sent at level 0) is dropped and high (sent at level 1) is kept.
        log.setEventLevel(1);
        log.sendEventWithLevel("low", null, 0);
        log.sendEventWithLevel("high", null, 1);
        log.setEventLevel(0);
        // With the whitelist on, names outside it, such as listed_not, are dropped.
        log.setWhitelist(List.of("high", "allowed", "refused"), true);
        log.trackEvent("listed_not");
        log.trackEvent("allowed");
        // An interceptor returning false drops an event even though its name is whitelisted.
        log.addInterceptor((name, event) -> !name.equals("refused"));
        log.trackEvent("refused");
        assertEquals(List.of("high", "allowed"), names());
    }

    @Test
    public void headerCarriesIdentityAndProviders() throws Exception {
        log.setUserId("u1");
        log.setUserIdentity("vip");
        log.setAccount(new Account("ann", "com.example"));
        HashMap<String, Object> custom = new HashMap<>();
        custom.put("h1", 1);
        log.setCustomHeaders(custom);
        log.setHeaderPair("h2", "two");
        AtomicReference<RequestParams> asked = new AtomicReference<>();
        // The provider receives the request parameters, whose url is the base URL plus /log, as
        // checked below.
        log.setHeaderProvider(params -> {
            asked.set(params);
            return new HashMap<>(Map.of("h3", "three"));
        });
        log.setParamsProvider(() -> Map.of("p1", "one"));
        log.setUserProperties(new JSONObject().put("a", 1).put("b", 2));
        // Removing a before the header is read leaves only b in user_properties.
        log.removeProperty("a");
        // Identity values, custom headers, both providers' entries and the device id all appear as
        // top-level header keys.
        JSONObject header = log.getHeaderInfo();
        assertEquals("u1", header.getString("user_unique_id"));
        assertEquals("vip", header.getString("user_identity"));
        assertEquals("ann", header.getString("account"));
        assertEquals(1, header.getInt("h1"));
        assertEquals("two", header.getString("h2"));
        assertEquals("three", header.getString("h3"));
        assertEquals(collector.url() + "/log", asked.get().url);
        assertEquals("one", header.getString("p1"));
        assertEquals("{\"b\":2}", header.getJSONObject("user_properties").toString());
        assertEquals(log.getDeviceId(), header.getString("device_id"));
    }

    @Test
    public void privacyLeavesIdsOut() {
        // A privacy field name keeps that key out of the header.
        log.setPrivacyFields(new String[] {"device_model"});
        assertFalse(log.getHeaderInfo().has("device_model"));
        // Privacy mode removes the device and install ids and puts the given string in region.
        log.setPrivacyMode(true, "eu");
        JSONObject header = log.getHeaderInfo();
        assertFalse(header.has("device_id"));
        assertFalse(header.has("install_id"));
        assertEquals("eu", header.optString("region"));
    }

    @Test
    public void flushSendsAndTellsCallbacks() throws Exception {
        List<String> told = new ArrayList<>();
        log.addStatsCallback(new StatsCallback() {
            public void onStats(String tag, JSONObject reqContext) {
                // Records the count field of the request context, which is 1 for the single event
                // sent.
                told.add("stats " + reqContext.optInt("count"));
            }

            public void onSession(String a, String s, String l, long sp, long d, String e) {
            }
        });
        log.setJsonCallback(response -> told.add("json " + response.optString("message")));
        log.addResultCallback(result -> told.add("result"));
        log.trackEvent("e1");
        // With the network off, flush sends nothing and the event stays queued for the next flush.
        log.setNetworkEnabled(false);
        log.flush();
        assertTrue(collector.batches.isEmpty());
        log.setNetworkEnabled(true);
        // 0: sessions never time out, nor does the request
        log.setTimeout(0);
        // This flush posts one batch with e1 first and this app id in its header, then empties the
        // cache.
        log.flush();
        JSONObject batch = (JSONObject) collector.batches.get(0);
        assertEquals("e1", batch.getJSONArray("events").getJSONObject(0).getString("event"));
        assertEquals(log.getAppId(), batch.getJSONObject("header").getString("app_id"));
        assertEquals(0, log.getCache().size());
        // Callbacks fire in this order: stats with the event count, then the collector's JSON
        // message, then the result callback.
        assertEquals(List.of("stats 1", "json success", "result"), told);
    }

    @Test
    public void failedFlushKeepsEventsAndEncryptedBatchIsNotJson() throws Exception {
        log.trackEvent("kept");
        // An unknown path on the collector makes the post fail, and the event stays cached.
        log.setBaseUrl(collector.url() + "/missing");
        log.flush();
        assertEquals(1, log.getCache().size());
        log.setBaseUrl(collector.url());
        // With an encrypt key set, the collector receives raw bytes instead of a JSON object.
        log.setEncryptKey("secret");
        // Unlike flush, flushNow is followed by waiting for an empty cache as the sign that the
        // batch went out.
        log.flushNow();
        await(() -> log.getCache().size() == 0);
        assertTrue(collector.batches.get(0) instanceof byte[]);
    }

    @Test
    public void configFromCollectorAndOneIdBinding() throws Exception {
        // The collector answers the config request with event_level 2, so a plain trackEvent
        // afterwards is dropped.
        collector.config = "{\"event_level\":2}";
        log.refreshConfig();
        // getConfig acts as the readiness check, polled until it returns true.
        await(log::getConfig);
        log.trackEvent("below_level");
        assertTrue(names().isEmpty());
        AtomicReference<JSONObject> bound = new AtomicReference<>();
        // The bound result echoes the phone id and carries this instance's device id.
        log.bindOneId(Map.of("phone", "123"), new IDBindCallback() {
            public void onSuccess(JSONObject result) {
                bound.set(result);
            }

            public void onFail(String message) {
            }
        });
        await(() -> bound.get() != null);
        assertEquals("123", bound.get().optString("phone"));
        assertEquals(log.getDeviceId(), bound.get().optString("device_id"));
    }

    @Test
    public void sessionsResetAndTimeOut() throws Exception {
        List<String> heard = new ArrayList<>();
        log.registerListener(null, new ActionListener() {
            public void onSessionStart(JSONObject context) {
                heard.add("start");
            }

            public void onSessionEnd(JSONObject context) {
                heard.add("end");
            }

            public void onPageChange(JSONObject context) {
            }
        });
        String first = log.getSessionTag();
        // resetSession ends the first session and starts a second one, producing the first
        // end/start pair.
        log.resetSession();
        assertEquals(2, log.getSessionCount());
        // With a 50 ms timeout, 100 ms of idle makes the next event open a third session with a
        // new tag, producing the second pair.
        log.setTimeout(50);
        Thread.sleep(100);
        log.trackEvent("after_idle");
        assertEquals(3, log.getSessionCount());
        assertNotEquals(first, log.getSessionTag());
        assertEquals(List.of("end", "start", "end", "start"), heard);
    }

    @Test
    public void valuesStorageAndCache() {
        log.putValue("k", 5);
        assertEquals(Integer.valueOf(5), log.getValue("k", 0));
        // getValueAs returns the default when the stored value is not of the asked type: 5 is an
        // Integer, so "d" comes back.
        assertEquals("d", log.getValueAs("k", "d", String.class));
        log.clearValue("k");
        assertEquals(Integer.valueOf(0), log.getValue("k", 0));
        log.getStorage("prefs").putString("x", "y");
        assertEquals("y", log.getStorage("prefs").getString("x"));
        log.setExtraParams(Map.of("e", "f"));
        assertEquals(Map.of("e", "f"), log.getCustomParams());
        log.trackEvent("cached");
        log.clearCache();
        assertEquals(0, log.getCache().size());
    }

    @Test
    public void ignoredActivitiesClassesAndViewsRecordNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // With Activity ignored, its start records nothing. The ignored view and the ignored
        // Button class likewise block clicks, leaving only the plain View's click.
        log.setIgnoredActivities(Activity.class);
        log.trackActivityStart(activity);
        View ignored = new View(app);
        log.ignoreView(ignored);
        log.trackClick(ignored);
        log.setIgnoredClasses(Button.class);
        log.trackClick(new Button(app));
        log.trackClick(new View(app));
        assertEquals(List.of("click"), names());
    }

    @Test
    public void switchesAndTracking() {
        // While stopped, the instance still caches events, but flush sends nothing.
        log.stop();
        assertTrue(log.isPaused());
        log.trackEvent("queued");
        log.flush();
        assertTrue(collector.batches.isEmpty());
        log.start();
        // With tracking on, an activity going through setup adds a page event after the queued
        // one.
        log.startTracking(app);
        assertTrue(log.isTracking());
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(List.of("queued", "page"), names());
        // Debug is a static switch; only events tracked while it is on are written under the
        // AppLog log tag.
        AppLog.setDebugEnabled(true);
        assertTrue(DebugFlags.isDebug());
        log.trackEvent("debugged");
        AppLog.setDebugEnabled(false);
        log.trackEvent("quiet");
        String logged = ShadowLog.getLogsForTag("AppLog").toString();
        assertTrue(logged.contains("debugged"));
        assertFalse(logged.contains("quiet"));
        log.setLogEnabled(false);
        assertTrue(log.isLogDisabled());
    }
}
