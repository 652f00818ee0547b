package applog;

/** The parameters of one request to the collector. */
public class RequestParams {
    public final String url;
    public final String appId;

    public RequestParams(String url, String appId) {
        this.url = url;
        this.appId = appId;
    }
}
