// Stand-in for a Flutter pub plugin of unknown identity (not served): registers nothing.
package nf;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class b_2 implements FlutterPlugin {
    public b_2(Activity activity) {
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
