/*
 * Callback contract that receives a nullable JSON context when a session starts, ends or the page
 * changes.
 */
package applog;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ActionListener {

    void onSessionStart(@Nullable JSONObject context);

    void onSessionEnd(@Nullable JSONObject context);

    void onPageChange(@Nullable JSONObject context);
}
