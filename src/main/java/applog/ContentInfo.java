/*
 * Describes a piece of content by title, path and extra JSON fields.
 */
package applog;

import org.json.JSONObject;

public interface ContentInfo {
    String title();

    String path();

    JSONObject getExtras();
}
