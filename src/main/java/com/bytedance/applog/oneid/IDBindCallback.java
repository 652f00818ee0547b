package com.bytedance.applog.oneid;

import org.json.JSONObject;

/** Hears how a one-id binding went. */
public interface IDBindCallback {
    void onSuccess(JSONObject result);

    void onFail(String message);
}
