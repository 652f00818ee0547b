/*
 * Returns the registry's logger for an app id, or null without a lookup when Utils.isEmpty flags
 * the id.
 */
package applog;

import androidx.annotation.Nullable;

import core.InstanceRegistry;
import core.Utils;

public final class AppLogProvider {

    @Nullable
    public static AppLogApi get(String appID) {
        return Utils.isEmpty(appID) ? null : InstanceRegistry.getInstance(appID);
    }
}
