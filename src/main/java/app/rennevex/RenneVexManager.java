/*
 * Connects a native live-video SDK to Flutter through one shared manager. createPlayer ties a
 * single integer player id to a Flutter surface texture, a renderer, a PlayerState and a pair of
 * event and method channels. Dart calls on a player's method channel go through onMethodCall into
 * handleMethodCall, which drives the SDK using that player's device id. SDK status events come
 * back keyed by device account and are mapped to a player through sourceIds. Video frames come
 * back keyed by the player id that connect handed to VideoStart. attach must run before
 * createPlayer and initSdk before connect, and disposing the last player shuts the SDK down.
 */
package app.rennevex;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.common.media.plugin.pgLive.VideoTextureRenderer;
import com.briletor.android.livemulti.pgLibLiveMultiRender;
import com.briletor.plugin.android.pgDevVideoOut;

import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RenneVexManager {
    public static final String LOG_TAG = "PgRenneVexManager";
    /**
     * Created lazily by getInstance on its first call.
     */
    public static RenneVexManager instance;
    public pgLibLiveMultiRender sdk;
    public Context context;
    public BinaryMessenger messenger;
    /**
     * These three maps are keyed by player id, filled in createPlayer and emptied in
     * disposePlayer; eventSinks only holds an entry while the Dart side is listening.
     */
    public final Map<Integer, EventChannel> eventChannels = new HashMap<>();
    public final Map<Integer, EventChannel.EventSink> eventSinks = new HashMap<>();
    public final Map<Integer, MethodChannel> methodChannels = new HashMap<>();
    /**
     * Every event to Dart is posted through this handler so the sink is called on the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Set by a successful initSdk and cleared when the last player is disposed or in releaseAll.
     */
    public boolean sdkInitialized = false;
    /**
     * These two defaults are used whenever initSdk receives a null or empty address.
     */
    public String serverAddress = "connect.briletor.com:7781";
    public String relayAddress = "relay.briletor.com:443";

    // 播放器状态
    public static class PlayerState {
        /**
         * Used as the SDK device key in every call this manager makes for the player.
         */
        public String deviceId;        // 设备ID
        /**
         * createPlayer stores 0 here and nothing in this class reassigns it, so VideoStop and
         * AudioSyncDelay receive 0.
         */
        public int videoId;            // 视频ID
        /**
         * Both mute flags go to AudioMute together, so changing one side resends the stored value
         * of the other.
         */
        public boolean speakerMuted;   // 扬声器是否静音
        public boolean micMuted;       // 麦克风是否静音
        /**
         * Gates videoShow so it fires once per video session: Image sets it on the first frame and
         * Close clears it.
         */
        public boolean frameReady = false;

        public PlayerState(String deviceId, int videoId, boolean speakerMuted, boolean micMuted) {
            this.deviceId = deviceId;
            this.videoId = videoId;
            this.speakerMuted = speakerMuted;
            this.micMuted = micMuted;
        }
    }

    /**
     * Keeps the size and render flag next to the surface so that Close and updateTextureSize can
     * rebuild the renderer with the same settings.
     */
    public static class TextureHolder {
        public TextureRegistry.SurfaceTextureEntry entry;
        public SurfaceTexture surfaceTexture;
        public Surface surface;
        public VideoTextureRenderer renderer;
        public int width;
        public int height;
        public boolean renderEnabled;

        public TextureHolder(TextureRegistry.SurfaceTextureEntry entry, SurfaceTexture surfaceTexture, Surface surface,
                      int width, int height, boolean renderEnabled) {
            this.entry = entry;
            this.surfaceTexture = surfaceTexture;
            this.surface = surface;
            this.width = width;
            this.height = height;
            this.renderEnabled = renderEnabled;
            this.renderer = new VideoTextureRenderer();
            // The renderer is configured here but not started; it starts when the SDK calls Open
            // for this player id.
            this.renderer.configure(surface, surfaceTexture, width, height, renderEnabled);
        }
    }

    public final SparseArray<PlayerState> players = new SparseArray<>();
    /**
     * Reverse index from device id to player id, used to route SDK events and to return the
     * existing player when a device is added again.
     */
    public final Map<String, Integer> sourceIds = new HashMap<>();
    public final SparseArray<TextureHolder> textures = new SparseArray<>();
    public TextureRegistry textureRegistry;

    // 事件回调接口
    public interface EventCallback {
        void onEvent(String action, String data, int playerId);
    }

    /**
     * The SDK reports events by account, which is the device id given to Connect. An account with
     * no player is logged and dropped. VideoStatus is swallowed, and every other action is
     * forwarded unchanged; the branches differ only in what they log.
     */
    public pgLibLiveMultiRender.OnEventListener eventListener = new pgLibLiveMultiRender.OnEventListener() {
        @Override
        public void event(String action, String data, String account) {
            Integer playerId = sourceIds.get(account);
            if(null == playerId) {
                Log.e(LOG_TAG, "找不到设备ID对应的播放器: " + account);
                return ;
            }
            
            if (action.equals("VideoStatus")) {
                // 视频状态事件不转发
            } else if (action.equals("Connect")) {
                Log.d(LOG_TAG, "已连接到捕获设备");
                dispatchEvent(playerId, action, data);
            } else if (action.equals("Disconnect")) {
                Log.d(LOG_TAG, "已从捕获设备断开");
                dispatchEvent(playerId, action, data);
            } else if (action.equals("Login")) {
                // A data value of "0" is logged as a successful login and any other value as an
                // error code, but both are forwarded to Dart.
                if (data.equals("0")) {
                    Log.d(LOG_TAG, "登录成功");
                } else {
                    Log.e(LOG_TAG, "登录失败，错误: " + data);
                }
                dispatchEvent(playerId, action, data);
            } else if (action.equals("Logout")) {
                Log.d(LOG_TAG, "已登出");
                dispatchEvent(playerId, action, data);
            } else if (action.equals("VideoCamera")) {
                Log.d(LOG_TAG, "照片已保存到: " + data);
                dispatchEvent(playerId, action, data);
            } else {
                dispatchEvent(playerId, action, data);
            }
        }
    };

    /**
     * Double-checked lazy creation under the class lock.
     */
    public static RenneVexManager getInstance() {
        if (instance == null) {
            synchronized (RenneVexManager.class) {
                if (instance == null) {
                    instance = new RenneVexManager();
                }
            }
        }
        return instance;
    }

    public RenneVexManager() {
        this.sdk = new pgLibLiveMultiRender();
        // The listener is registered when the manager is built, before initSdk, so events from any
        // later call can reach it.
        this.sdk.SetEventListener(eventListener);
    }

    public void attach(Context context, BinaryMessenger messenger, TextureRegistry textureRegistry) {
        // The application context is stored because it outlives any single activity.
        this.context = context.getApplicationContext();
        this.messenger = messenger;
        this.textureRegistry = textureRegistry;
    }

    /**
     * 初始化SDK
     * @param serverAddress 服务器地址
     * @param relayAddress 中继地址
     * @return 是否初始化成功
     */
    public boolean initSdk(String serverAddress, String relayAddress) {
        Log.d(LOG_TAG, "初始化SDK - 服务器地址: " + serverAddress + ", 中继地址: " + relayAddress);
        
        // A repeat call returns true without applying the new addresses, which only take effect on
        // the first successful initialization after a cleanup.
        if (sdkInitialized) {
            Log.d(LOG_TAG, "SDK已经初始化，跳过");
            return true;
        }

        // 使用提供的服务器地址和中继地址
        if (serverAddress != null && !serverAddress.isEmpty()) {
            this.serverAddress = serverAddress;
        }
        
        if (relayAddress != null && !relayAddress.isEmpty()) {
            this.relayAddress = relayAddress;
        }

        // 初始化SDK
        int ret = sdk.Initialize(
            "FLUTTER_PLUGIN",
            "",
            this.serverAddress,     // 服务器地址
            this.relayAddress,      // 中继地址
            1,
            "(Debug){1}(VideoOutExternal){1}", // 配置
            context);               // 上下文

        // On failure the frame callback is not registered and sdkInitialized stays false, so a
        // later call can try again.
        if (ret != 0) {
            Log.e(LOG_TAG, "初始化失败，错误码: " + ret);
            return false;
        }

        // 设置底层SDK视频输出回调
        pgDevVideoOut.SetCallback(sdkCallback);

        // The frame callback was registered just before this, so frames can reach the renderers
        // once any player connects.
        sdkInitialized = true;
        Log.d(LOG_TAG, "SDK初始化成功");
        return true;
    }

    /**
     * 创建播放器
     * @param deviceId 设备ID
     * @param options 播放器选项
     * @return 播放器ID
     */
    public int createPlayer(final String deviceId, final Map<String, Object> options, boolean renderEnabled) {
        // A device that already has a player gets its existing id back, and the new options and
        // renderEnabled are ignored.
        if (sourceIds.containsKey(deviceId)) {
            return sourceIds.get(deviceId);
        }

        // The id is the current time in milliseconds modulo Integer.MAX_VALUE, so it is never
        // negative. For example, 2147483650 ms gives 3. An id still in use moves on to the next
        // free one. The same number keys textures, players and the channel names, and connect
        // passes it to VideoStart.
        int playerId = generateId();
        // Uses the registry and messenger stored by attach, so attach must come first.
        TextureRegistry.SurfaceTextureEntry entry = this.textureRegistry.createSurfaceTexture();
        SurfaceTexture surfaceTexture = entry.surfaceTexture();

        // Missing options fall back to 1280x720 and mode 1; values that are present must be
        // Integer objects for the casts to succeed.
        int renderWidth = options.containsKey("width") ? (Integer) options.get("width") : 1280;
        int renderHeight = options.containsKey("height") ? (Integer) options.get("height") : 720;
        int videoMode = options.containsKey("mode") ? (Integer) options.get("mode") : 1;

        // The buffer size matches the render size so the renderer draws at full resolution.
        surfaceTexture.setDefaultBufferSize(renderWidth, renderHeight);
        Surface surface = new Surface(surfaceTexture);
        TextureHolder holder = new TextureHolder(entry, surfaceTexture, surface, renderWidth, renderHeight, renderEnabled);
        this.textures.put(playerId, holder);

        // A new player starts with video id 0 and both speaker and mic muted, which matches the
        // mute options enableAudio later passes to AudioStart.
        PlayerState state = new PlayerState(deviceId, 0, true, true);
        players.put(playerId, state);
        sourceIds.put(deviceId, playerId);

        // 配置SDK 视频模式与输出尺寸
        sdk.VideoModeSize(videoMode, renderWidth, renderHeight);

        // The Dart side must build the same channel names from the returned player id to reach
        // this player.
        final String eventChannelName = "pg_live_player_events_" + playerId;
        EventChannel eventChannel = new EventChannel(messenger, eventChannelName);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // Events dispatched before Dart starts listening find no sink and are dropped.
                eventSinks.put(playerId, events);
            }

            @Override
            public void onCancel(Object arguments) {
                eventSinks.remove(playerId);
            }
        });

        eventChannels.put(playerId, eventChannel);

        String methodChannelName = "com.common.media.plugin.pgChannel_" + playerId;
        MethodChannel methodChannel = new MethodChannel(messenger, methodChannelName);
        // Each player's channel carries its own id, so one shared handler serves all players.
        methodChannel.setMethodCallHandler((MethodCall call, MethodChannel.Result result) -> {
            onMethodCall(playerId, call, result);
        });

        methodChannels.put(playerId, methodChannel);
        return playerId;
    }

    /**
     * The SDK drives these callbacks by device number, which equals the player id: Open starts the
     * renderer, Image feeds frames, Close resets the renderer and Clean asks for a redraw.
     */
    public pgDevVideoOut.OnCallback sdkCallback = new pgDevVideoOut.OnCallback()
    {
        @Override
        public int Open(final int playerId)
        {
            Log.d(LOG_TAG, "视频输出打开，设备号: " + playerId);
            // The SDK's device number is the player id that connect passed to VideoStart, so a
            // renderer is found only when this number matches a key in textures.
            TextureHolder holder = textures.get(playerId);
            if (holder != null && holder.renderer != null) {
                holder.renderer.start();
            }
            // Returns the same number it was given, whether or not a renderer was found.
            return playerId;
        }

        @Override
        public void Image(final int playerId, final byte[] ptr0, final int type, final int ptrsize, final int width,
                          final int height, final int rowParas0, final int rowParas1, final int rowParas2, final int errNumber)
        {
            TextureHolder holder = textures.get(playerId);
            // Frames for unknown players or surfaces that are no longer valid are dropped before
            // any decoding work.
            if (holder == null || holder.surface == null || !holder.surface.isValid()) {
                return;
            }
            // Only frames of type 0 are passed to the renderer, together with their three row
            // values and the error number.
            if (type != 0) {
                return;
            }
            holder.renderer.feedFrame(ptr0, width, height, rowParas0, rowParas1, rowParas2, errNumber);
            PlayerState playerState = players.get(playerId);
            // The first frame of a session sets frameReady at once on this thread, so later frames
            // skip the check, while videoShow is posted to the main thread.
            if (playerState != null && !playerState.frameReady) {
                playerState.frameReady = true;
                mainHandler.post(() -> notifyVideoShow(playerId));
            }
        }

        @Override
        public void Close(final int playerId)
        {
            Log.d(LOG_TAG, "视频输出关闭，设备ID: " + playerId);
            // videoClose is dispatched before the renderer is released. A fresh renderer on the
            // same surface waits for the next Open, and frameReady is cleared afterwards.
            dispatchEvent(playerId, "videoClose", "");
            TextureHolder holder = textures.get(playerId);
            if (holder != null && holder.renderer != null) {
                // The old renderer is released before a new one is configured on the same surface
                // and size.
                holder.renderer.release();
                holder.renderer = new VideoTextureRenderer();
                holder.renderer.configure(holder.surface, holder.surfaceTexture, holder.width, holder.height, holder.renderEnabled);
            }
            PlayerState playerState = players.get(playerId);
            if (playerState != null) {
                playerState.frameReady = false;
            }
        }

        @Override
        public void Clean(final int playerId)
        {
            Log.d(LOG_TAG, "清理视频输出，设备ID: " + playerId);
            TextureHolder holder = textures.get(playerId);
            if (holder != null && holder.renderer != null) {
                // Only a redraw is requested; the renderer and its surface are kept.
                holder.renderer.requestDraw();
            }
        }

        public final void notifyVideoShow(final int playerId) {
            dispatchEvent(playerId, "videoShow", "");
        }
    };

    // 连接到捕获设备
    public boolean connect(int playerId) {
        // Checks run in order: player exists, SDK initialized, Connect, then VideoStart with the
        // player id as the device number.
        PlayerState state = players.get(playerId);
        if (state == null) {
            Log.e(LOG_TAG, "找不到播放器信息，ID: " + playerId);
            return false;
        }
        Log.d(LOG_TAG, "连接播放器 ID: " + playerId + ", 设备ID: " + state.deviceId);
        if (!sdkInitialized) {
            Log.e(LOG_TAG, "SDK未初始化，无法连接");
            return false;
        }
        int code = sdk.Connect(state.deviceId);
        // A failed Connect returns false before VideoStart, so no frame callbacks are expected for
        // that player.
        if (code != 0){
            Log.e(LOG_TAG, "链接失败；错误码: " + code);
            return false;
        }

        // 开始视频播放
        code = sdk.VideoStart(state.deviceId,0,"",playerId);

        if(code != 0){
            Log.d(LOG_TAG, "播放器 " + playerId + " 连接失败 "
                    + " code=" + code);
        }
        // If VideoStart fails after a successful Connect, the device connection is left open and
        // false is returned.
        return code == 0;
    }

    // 从捕获设备断开
    public void disconnect(int playerId) {
        // Stops audio, then video, then the connection, and leaves all player state and textures
        // in place so connect can be called again.
        Log.d(LOG_TAG, "断开播放器 ID: " + playerId);
        PlayerState state = players.get(playerId);
        if (state == null) {
            Log.e(LOG_TAG, "找不到播放器信息，ID: " + playerId);
            return;
        }

        sdk.AudioStop(state.deviceId,0);

        sdk.VideoStop(state.deviceId,state.videoId);

        // 断开连接
        sdk.Disconnect(state.deviceId);
    }

    // 拍照
    public void takeSnapshot(int playerId, String savePath) {
        Log.d(LOG_TAG, "播放器 " + playerId + " 拍照，保存路径: " + savePath);
        PlayerState state = players.get(playerId);
        if (state == null) {
            Log.e(LOG_TAG, "找不到播放器信息，ID: " + playerId);
            return;
        }
        // The saved path arrives later as a VideoCamera event through eventListener.
        sdk.VideoCamera(state.deviceId,0,savePath);
    }

    // 设置视频模式
    public void setVideoMode(int playerId, int videoMode, int width, int height) {
        Log.d(LOG_TAG, "设置播放器 " + playerId + " 视频模式: " + videoMode);
        // VideoModeSize takes no device id, so the SDK setting is not tied to this player; an
        // unknown player id only skips the texture resize.
        sdk.VideoModeSize(videoMode, width, height);
        updateTextureSize(playerId, width, height);
    }

    // 启用/禁用音频
    public boolean enableAudio(int playerId, boolean enable) {
        PlayerState state = players.get(playerId);
        if (state == null) {
            Log.e(LOG_TAG, "找不到播放器信息，ID: " + playerId);
            return false;
        }
        if(enable){
            // Audio starts with input and output muted and echo cancellation on, and the flags
            // below are set to match.
            sdk.AudioStart(state.deviceId,0,"(MuteInput){1}(MuteOutput){1}(EchoCancel){1}");
            // Audio starts with both sides muted, so the flags say so too.
            state.speakerMuted = true;
            state.micMuted = true;
            // Syncs audio with the stored video id, which is 0 here.
            sdk.AudioSyncDelay(state.deviceId,0,state.videoId);
        }else{
            sdk.AudioStop(state.deviceId,0);
        }
        return true;
    }

    // 打开扬声器
    public boolean openSpeaker(int playerId) {
        PlayerState state = players.get(playerId);
        if (state == null) {
            Log.e(LOG_TAG, "找不到播放器信息，ID: " + playerId);
            return false;
        }
        // The flag changes before the SDK call, so it stays changed even when AudioMute returns
        // nonzero and this method returns false.
        state.speakerMuted = false;

        // 设置麦克风与扬声器静音
        return (sdk.AudioMute(state.deviceId,0,state.micMuted,false) == 0);
    }

    // 关闭扬声器
    public boolean closeSpeaker(int playerId) {
        PlayerState state = players.get(playerId);
        if (state == null) {
            Log.e(LOG_TAG, "找不到播放器信息，ID: " + playerId);
            return false;
        }
        state.speakerMuted = true;

        // 设置麦克风与扬声器静音
        return (sdk.AudioMute(state.deviceId,0,state.micMuted,true) == 0);
    }

    // 打开麦克风
    public boolean openMic(int playerId) {
        PlayerState state = players.get(playerId);
        if (state == null) {
            Log.e(LOG_TAG, "找不到播放器信息，ID: " + playerId);
            return false;
        }
        state.micMuted = false;

        // 设置麦克风与扬声器静音
        return (sdk.AudioMute(state.deviceId,0,false,state.speakerMuted) == 0);
    }

    // 关闭麦克风
    public boolean closeMic(int playerId) {
        PlayerState state = players.get(playerId);
        if (state == null) {
            Log.e(LOG_TAG, "找不到播放器信息，ID: " + playerId);
            return false;
        }
        state.micMuted = true;

        // 设置麦克风与扬声器静音
        return (sdk.AudioMute(state.deviceId,0,true,state.speakerMuted) == 0);
    }

    // 释放播放器
    public void disposePlayer(int playerId) {
        Log.d(LOG_TAG, "释放播放器 ID: " + playerId);
        // The device is disconnected before its textures are released, so no frames arrive for a
        // renderer that is already gone.
        disconnect(playerId);
        TextureHolder holder = textures.get(playerId);
        if (holder != null) {
            if (holder.renderer != null) {
                holder.renderer.release();
            }
            if (holder.surface != null) {
                holder.surface.release();
            }
            // The Flutter texture entry is released last, after the renderer and the Surface that
            // draw into it.
            holder.entry.release();
            textures.remove(playerId);
        }

        PlayerState state = players.get(playerId);
        if (state != null) {
            // Removing the device mapping lets a later createPlayer for the same device build a
            // new player.
            sourceIds.remove(state.deviceId);
            players.remove(playerId);
        }

        EventChannel eventChannel = eventChannels.remove(playerId);
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
        eventSinks.remove(playerId);
        MethodChannel methodChannel = methodChannels.get(playerId);
        if (methodChannel != null) {
            // Clearing the handlers stops Dart from reaching a player whose state is already gone.
            methodChannel.setMethodCallHandler(null);
            methodChannels.remove(playerId);
        }

        // Disposing the last player unregisters the frame callback and cleans the SDK, so initSdk
        // must run again before the next connect.
        if (players.size() == 0 && sdkInitialized) {
            pgDevVideoOut.SetCallback(null);
            sdk.Clean();
            sdkInitialized = false;
        }
    }

    // 释放所有资源
    public void releaseAll() {
        Log.d(LOG_TAG, "释放所有资源");
        // 释放所有播放器（disposePlayer 会从 players 中移除该项）
        while (players.size() > 0) {
            disposePlayer(players.keyAt(0));
        }

        // 释放SDK资源
        if (sdkInitialized) {
            pgDevVideoOut.SetCallback(null);
            sdk.Clean();
            sdkInitialized = false;
        }

        Log.d(LOG_TAG, "所有资源已释放");
    }

    public void updateTextureSize(int playerId, int width, int height) {
        TextureHolder holder = textures.get(playerId);
        if (holder == null) {
            return;
        }
        holder.width = width;
        holder.height = height;
        // The buffer size changes first so the rebuilt renderer and the surface agree on the new
        // dimensions.
        holder.surfaceTexture.setDefaultBufferSize(width, height);
        if (holder.renderer != null) {
            holder.renderer.release();
            // The renderer is rebuilt because configure is the only place the size is applied to
            // it.
            holder.renderer = new VideoTextureRenderer();
            holder.renderer.configure(holder.surface, holder.surfaceTexture, width, height, holder.renderEnabled);
            // The video stays open across the change, so the new renderer draws its frames at once.
            holder.renderer.start();
        }
    }
    
    // 根据当前时间生成ID
    public final int generateId() {
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        // Linear probing: if 3 is taken the next id is 4, and an id of 2147483646 that is taken
        // wraps to (2147483646 + 1) % 2147483647 = 0.
        while (players.indexOfKey(id) >= 0) {
            id = (id + 1) % Integer.MAX_VALUE;
        }
        return id;
    }
    
    /**
     * 处理方法调用请求
     * @param playerId 播放器ID
     * @param call 方法调用
     * @param result 结果回调
     */
    public final void handleMethodCall(MethodCall call, MethodChannel.Result result, int playerId) {
        // Each case ends with one result call, and unknown methods answer notImplemented so the
        // Dart future completes.
        Log.d(LOG_TAG, "播放器 " + playerId + " 调用方法: " + call.method);
        
        switch (call.method) {
            case "sendMsg":
                PlayerState state = players.get(playerId);
                String msg = call.argument("msg");
                Log.d(LOG_TAG, "发送消息日志：" + msg);
                // Returns the SDK's raw return code to Dart instead of a boolean.
                int ret = sdk.MessageSend(state.deviceId, msg);
                result.success(ret);
                break;
            case "connect":
                result.success(connect(playerId));
                break;
            case "disconnect":
                disconnect(playerId);
                result.success(true);
                break;
            case "dispose":
                disposePlayer(playerId);
                result.success(true);
                break;
            case "takeSnapshot":
                String savePath = call.argument("path");
                takeSnapshot(playerId, savePath);
                result.success(true);
                break;
            case "enableAudio":
                // The enable argument is unboxed, so Dart must send a boolean.
                boolean enable = call.argument("enable");
                result.success(enableAudio(playerId, enable));
                break;
            case "openSpeaker":
                result.success(openSpeaker(playerId));
                break;
            case "closeSpeaker":
                result.success(closeSpeaker(playerId));
                break;
            case "openMic":
                result.success(openMic(playerId));
                break;
            case "closeMic":
                result.success(closeMic(playerId));
                break;
            case "setVideoMode":
                // mode, width and height are unboxed as ints and must all be present.
                int videoMode = call.argument("mode");
                int width = call.argument("width");
                int height = call.argument("height");
                setVideoMode(playerId, videoMode, width, height);
                result.success(true);
                break;
            case "getTextureId":
                TextureHolder holder = textures.get(playerId);
                if (holder != null) {
                    // Returns the Flutter texture id that the Dart side needs to show this
                    // player's surface.
                    result.success(holder.entry.id());
                } else {
                    result.error("TEXTURE_NOT_FOUND", "找不到纹理", null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public final void onMethodCall(int playerId, MethodCall call, MethodChannel.Result result) {
        // Only reorders arguments so the channel lambda can pass the player id first.
        handleMethodCall(call, result, playerId);
    }

    public final void dispatchEvent(int playerId, String action, String data) {
        // Without an active listener the event is dropped silently, with no queueing.
        EventChannel.EventSink sink = eventSinks.get(playerId);
        if (sink == null) {
            return;
        }
        // The event map carries action, data and playerId, plus textureId when the player still
        // has a texture.
        Map<String, Object> event = new HashMap<>();
        event.put("action", action);
        event.put("data", data);
        event.put("playerId", playerId);
        TextureHolder holder = textures.get(playerId);
        if (holder != null) {
            event.put("textureId", holder.entry.id());
        }
        // The map is built on the calling thread but delivered on the main looper.
        mainHandler.post(() -> sendToSink(sink, event));
    }

    public static void sendToSink(EventChannel.EventSink sink, Map<String, Object> event) {
        // Any exception from the sink is logged and swallowed, so one failed delivery does not
        // break the callback thread.
        try {
            sink.success(event);
        } catch (Exception e) {
            Log.e(LOG_TAG, "发送事件失败: " + e.getMessage());
        }
    }
    
}
