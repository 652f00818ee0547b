package applog;

import annotation.NonNull;
import annotation.Nullable;

public interface TokenStore {

    /**
     * getToken may return null, while setToken must receive a non-null token.
     */
    @Nullable
    String getToken();

    void setToken(@NonNull String token);
}
