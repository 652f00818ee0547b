/*
 * Holds one token: reads may return null, while writes require a non-null value.
 */
package applog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface TokenStore {

    @Nullable
    String getToken();

    void setToken(@NonNull String token);
}
