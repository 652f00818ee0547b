// Stand-in for the MSA device-id service (not served). The certificate must be non-blank text; the
// device's OAID is a UUID derived from its ANDROID_ID, and a device without one is not supported.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    public static final int INIT_OK = 0;
    public static final int INIT_ERROR_CERT = 1008616;
    public static final int INIT_ERROR_NOT_SUPPORTED = 1008612;

    private static volatile boolean certOk;

    public static boolean InitCert(Context context, String cert) {
        certOk = cert != null && !cert.trim().isEmpty();
        return certOk;
    }

    /** Answers a code; when it is INIT_OK the listener has been told the ids. */
    public static int InitSdk(Context context, boolean logOn, boolean oaid, boolean vaid, boolean aaid,
                              IIdentifierListener listener) {
        if (!certOk) {
            return INIT_ERROR_CERT;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) {
            return INIT_ERROR_NOT_SUPPORTED;
        }
        final String id = oaid ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString() : "";
        listener.onSupport(new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getOAID() {
                return id;
            }
        });
        return INIT_OK;
    }
}
