/*
 * Builds extra request headers from RequestParams; the contract allows returning null.
 */
package applog;

import java.util.HashMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface HeaderProvider {
    @Nullable
    HashMap<String, String> getHeaders(@NonNull RequestParams params);
}
