/*
 * Connects a Flutter engine to the RenneVexManager singleton. On attach it hands over the app
 * context, messenger and texture registry, then answers "initSdk", "createPlayer" and "releaseAll"
 * on the main channel. On detach it stops answering and releases every player.
 */
package com.common.media.plugin.pgLive;

import app.rennevex.RenneVexManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Joins the live player to Flutter: attaches RenneVexManager to the engine and answers the main
 * channel; each player has its own channels, named after this one.
 */
public class PgLivePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "com.common.media.plugin.pgChannel";
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        RenneVexManager.getInstance().attach(binding.getApplicationContext(), binding.getBinaryMessenger(),
                binding.getTextureRegistry());
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        RenneVexManager manager = RenneVexManager.getInstance();
        switch (call.method) {
            case "initSdk":
                result.success(manager.initSdk(call.argument("serverAddress"), call.argument("relayAddress")));
                break;
            case "createPlayer":
                Map<String, Object> options = call.argument("options");
                // Options default to an empty map, and rendering stays on unless renderEnabled is
                // exactly false, so a missing or null argument turns it on.
                result.success(manager.createPlayer(call.argument("deviceId"),
                        options == null ? new HashMap<>() : options,
                        !Boolean.FALSE.equals(call.argument("renderEnabled"))));
                break;
            case "releaseAll":
                manager.releaseAll();
                result.success(true);
                break;
            default:
                // Any other method name gets notImplemented on the Dart side.
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The handler is removed first, so calls from Dart are no longer answered once the players
        // are released.
        channel.setMethodCallHandler(null);
        RenneVexManager.getInstance().releaseAll();
    }
}
