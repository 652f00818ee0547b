// Stand-in for a Flutter pub plugin of unknown identity (not served): registers nothing.
package gf;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class a_2 implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
