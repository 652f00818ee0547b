package applog;

import androidx.annotation.NonNull;

/** What an AppLog instance is initialized with: the app id, the channel and the app name. */
public class AppConfig {
    private final String appId;
    private final String channel;
    private String appName;

    public AppConfig(@NonNull String appId, @NonNull String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
