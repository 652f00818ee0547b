/*
 * Shows the AppLog static API end to end against a local collector. The base URL is set before
 * initialize, then a user id and a header pair are added. Three events are tracked in different
 * forms and flush sends them. Each batch the collector received is printed as indented JSON before
 * the collector stops.
 */
package applog;

import android.os.Bundle;

import collector.Collector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The AppLog example: records three kinds of event, flushes them and prints what the collector got. */
@RunWith(RobolectricTestRunner.class)
public class AppLogExample {
    @Test
    public void run() throws Exception {
        Collector collector = new Collector(0);
        AppLog.setBaseUrl(collector.url());
        AppLog.initialize(RuntimeEnvironment.getApplication(), new AppConfig("example_app", "demo"));
        AppLog.setUserId("user-42");
        AppLog.setHeaderPair("build", "1.1.0");
        AppLog.trackEvent("app_open");
        AppLog.sendEventLog("purchase", new JSONObject().put("item", "pen").put("amount", 3));
        Bundle share = new Bundle();
        share.putString("target", "chat");
        AppLog.trackBundleEvent("share", share);
        AppLog.flush();
        for (Object batch : collector.batches) {
            System.out.println(((JSONObject) batch).toString(2));
        }
        collector.stop();
    }
}
