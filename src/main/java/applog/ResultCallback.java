/*
 * Delivers an outcome wrapped in a Result holder whose single string may be null.
 */
package applog;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ResultCallback {
    @Keep
    void onResult(@NonNull Result result);

    /**
     * Immutable: the final field is set once in the constructor and read directly.
     */
    final class Result {
        @Nullable
        public final String value;

        public Result(@Nullable String value) {
            this.value = value;
        }
    }
}
