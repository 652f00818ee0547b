/*
 * Supplies a device id and an IMSI, either of which may be null.
 */
package applog;

import androidx.annotation.Nullable;

public interface DeviceIds {
    @Nullable
    String getDeviceId();

    @Nullable
    String getImsi();
}
