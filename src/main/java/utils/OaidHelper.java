/*
 * Gets the OAID for a Flutter method call: it installs the certificate, starts the SDK with a
 * callback, and replies once. The reply comes from that callback or from a failing start code,
 * whichever sets the shared flag first.
 */
package utils;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IdSupplier;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/** Asks the MSA device-id service for the OAID and answers Dart exactly once. */
public class OaidHelper {

    public void getOaid(Context context, boolean oaid, boolean vaid, boolean aaid, String cert,
                        MethodChannel.Result result) {
        final AtomicBoolean answered = new AtomicBoolean(false);
        if (!MdidSdkHelper.InitCert(context, cert)) {
            result.error(String.valueOf(MdidSdkHelper.INIT_ERROR_CERT), "certificate refused", null);
            return;
        }
        int code = MdidSdkHelper.InitSdk(context, false, oaid, vaid, aaid, (IdSupplier supplier) -> {
            if (!answered.compareAndSet(false, true)) {
                return;
            }
            if (supplier != null && supplier.isSupported()) {
                result.success(supplier.getOAID());
            } else {
                result.error(String.valueOf(MdidSdkHelper.INIT_ERROR_NOT_SUPPORTED), "not supported", null);
            }
        });
        // The callback can run before InitSdk returns. If it has already replied, a failing code
        // is dropped, so the Result still gets a single answer.
        if (code != MdidSdkHelper.INIT_OK && answered.compareAndSet(false, true)) {
            result.error(String.valueOf(code), "OAID service failed", null);
        }
    }
}
