package applog;

import java.util.HashMap;

import annotation.NonNull;
import annotation.Nullable;

public interface HeaderProvider {
    /**
     * May return null, so check the map before using it.
     */
    @Nullable
    HashMap<String, String> getHeaders(@NonNull RequestParams params);
}
