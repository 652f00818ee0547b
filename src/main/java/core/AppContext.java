package core;

import android.content.Context;

/** The app's context as an AppLog instance holds it. */
public class AppContext {
    private final Context context;

    public AppContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
