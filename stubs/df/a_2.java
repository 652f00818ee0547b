// Stand-in for a Flutter pub plugin of unknown identity (not served): registers nothing.
package df;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class a_2 implements FlutterPlugin {
    public a_2(Activity activity) {
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
