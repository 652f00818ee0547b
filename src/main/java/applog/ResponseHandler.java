/*
 * Reports a request outcome as either a nullable JSON response or nullable error text.
 */
package applog;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ResponseHandler {
    void onResponse(@Nullable JSONObject response);

    void onError(@Nullable String errorMessage);
}
