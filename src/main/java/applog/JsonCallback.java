/*
 * Deprecated hook that receives a non-null JSON response object.
 */
package applog;

import androidx.annotation.NonNull;

import org.json.JSONObject;

@Deprecated
public interface JsonCallback {
    void onJson(@NonNull JSONObject response);
}
