/*
 * Supplies a string map of parameters; AppLog.setParamsProvider registers one.
 */
package applog;

import java.util.Map;

public interface ParamsSource {
    Map<String, String> getParams();
}
