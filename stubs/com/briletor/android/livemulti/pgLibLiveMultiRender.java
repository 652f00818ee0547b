// Stand-in for the vendor SDK's live-view class (not to be had), with a plain remote capture device
// behind it in place of the real device and its server. It runs on the engine stand-in through
// pgJNINode: a connected device is a node object. Its video is a moving test pattern, sent as I420
// frames of the size last set, about ten a second, through pgDevVideoOut when the init parameters ask
// for external video out; its microphone path is the app's own pgSysAudioIn; it answers each message
// with "ack:" and the message. Events reach the listener on the main looper.
package com.briletor.android.livemulti;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.briletor.plugin.android.pgDevVideoOut;
import com.briletor.plugin.android.pgSysAudioHandler;
import com.briletor.plugin.android.pgSysAudioIn;
import com.briletor.plugin.pgJNINode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class pgLibLiveMultiRender {

    public interface OnEventListener {
        void event(String sAct, String sData, String sPeer);
    }

    public static final int ERR_OK = 0;
    public static final int ERR_BAD_PARAM = 2;
    public static final int ERR_NOT_INIT = 3;
    public static final int ERR_SYSTEM = 4;
    public static final int ERR_NOT_CONNECTED = 6;
    public static final int ERR_BUSY = 7;
    public static final int ERR_NO_DATA = 8;

    private static final int[] BARS = {0xffffffff, 0xffffff00, 0xff00ffff, 0xff00ff00, 0xffff00ff, 0xffff0000, 0xff0000ff, 0xff000000};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private volatile OnEventListener listener;
    private pgJNINode node;
    private boolean videoOutExternal;
    private volatile int width = 640;
    private volatile int height = 480;

    private final class Peer {
        final Map<Integer, Video> videos = new ConcurrentHashMap<>();
        pgSysAudioIn audioIn;
        Handler audioHandler;
        volatile boolean muteInput;
        volatile boolean muteOutput;
        int syncVideoId = -1;
    }

    /** The device's camera: sends frames until stopped. */
    private final class Video extends Thread {
        final int outId;
        volatile boolean running = true;
        volatile Bitmap latest;

        Video(int outId) {
            this.outId = outId;
        }

        @Override
        public void run() {
            int sentW = 0, sentH = 0;
            for (int n = 0; running; n++) {
                int w = width, h = height;
                if (sentW != 0 && (w != sentW || h != sentH) && videoOutExternal) {
                    pgDevVideoOut.Clean(outId);
                }
                sentW = w;
                sentH = h;
                int[] argb = new int[w * h];
                for (int i = 0; i < argb.length; i++) {
                    argb[i] = BARS[((i % w + n * 4) * BARS.length / w) % BARS.length];
                }
                latest = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
                if (videoOutExternal) {
                    byte[] frame = toI420(argb, w, h);
                    pgDevVideoOut.Image(outId, frame, 0, frame.length, w, h, w, (w + 1) / 2, (w + 1) / 2, 0);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    static byte[] toI420(int[] argb, int w, int h) {
        int cw = (w + 1) / 2, ch = (h + 1) / 2;
        byte[] out = new byte[w * h + 2 * cw * ch];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x], r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int c = (y / 2) * cw + x / 2;
                    out[w * h + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[w * h + cw * ch + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    public void SetEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    private void send(String act, String data, String peer) {
        OnEventListener l = listener;
        if (l != null) {
            main.post(() -> l.event(act, data, peer));
        }
    }

    private Peer peer(String peer) {
        return peers.get(peer == null ? "" : peer);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    public synchronized int Initialize(String user, String pass, String server, String relay, int p2pTry,
                                       String initParam, Context ctx) {
        if (empty(user) || empty(server)) {
            return ERR_BAD_PARAM;
        }
        pgJNINode.Initialize(ctx);
        node = new pgJNINode();
        node.Node = user;
        node.Server = server;
        node.Relay = relay;
        node.Control = "(P2PTry){" + p2pTry + "}";
        if (node.Start(0) == 0) {
            node.Delete();
            node = null;
            return ERR_SYSTEM;
        }
        videoOutExternal = "1".equals(node.omlGetContent(initParam, "VideoOutExternal"));
        return ERR_OK;
    }

    public synchronized int Connect(String peer) {
        if (node == null) {
            return ERR_NOT_INIT;
        }
        if (empty(peer)) {
            return ERR_BAD_PARAM;
        }
        if (node.ObjectAdd(peer, "PG_CLASS_Peer", "", 0) == 1) {
            peers.put(peer, new Peer());
            send("Connect", "", peer);
        }
        return ERR_OK;
    }

    public synchronized int Disconnect(String peer) {
        Peer p = peers.remove(peer == null ? "" : peer);
        if (p == null) {
            return ERR_NOT_CONNECTED;
        }
        stopMedia(p);
        node.ObjectDelete(peer);
        send("Disconnect", "", peer);
        return ERR_OK;
    }

    public int VideoModeSize(int mode, int width, int height) {
        if (width <= 0 || height <= 0) {
            return ERR_BAD_PARAM;
        }
        this.width = width;
        this.height = height;
        return ERR_OK;
    }

    public synchronized int VideoStart(String peer, int videoId, String param, int outId) {
        Peer p = peer(peer);
        if (p == null) {
            return ERR_NOT_CONNECTED;
        }
        stopVideo(p.videos.remove(videoId));
        if (videoOutExternal) {
            pgDevVideoOut.Open(outId);
        }
        Video video = new Video(outId);
        p.videos.put(videoId, video);
        video.start();
        return ERR_OK;
    }

    public synchronized int VideoStop(String peer, int videoId) {
        Peer p = peer(peer);
        if (p == null) {
            return ERR_NOT_CONNECTED;
        }
        Video video = p.videos.remove(videoId);
        if (video == null) {
            return ERR_NO_DATA;
        }
        stopVideo(video);
        return ERR_OK;
    }

    private void stopVideo(Video video) {
        if (video == null) {
            return;
        }
        video.running = false;
        video.interrupt();
        try {
            video.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (videoOutExternal) {
            pgDevVideoOut.Close(video.outId);
        }
    }

    /** Writes the latest frame of the video at path as a JPEG, then sends VideoCamera with the path. */
    public synchronized int VideoCamera(String peer, int videoId, String path) {
        Peer p = peer(peer);
        if (p == null) {
            return ERR_NOT_CONNECTED;
        }
        Video video = p.videos.get(videoId);
        Bitmap frame = video == null ? null : video.latest;
        if (frame == null || empty(path)) {
            return ERR_NO_DATA;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return ERR_SYSTEM;
        }
        send("VideoCamera", path, peer);
        return ERR_OK;
    }

    public synchronized int AudioStart(String peer, int audioId, String param) {
        final Peer p = peer(peer);
        if (p == null) {
            return ERR_NOT_CONNECTED;
        }
        if (p.audioIn != null) {
            return ERR_BUSY;
        }
        final Handler handler = pgSysAudioHandler.InputHandlerGet();
        if (handler == null) {
            return ERR_BUSY;
        }
        p.muteInput = "1".equals(node.omlGetContent(param, "MuteInput"));
        p.muteOutput = "1".equals(node.omlGetContent(param, "MuteOutput"));
        final pgSysAudioIn audioIn = new pgSysAudioIn(audioId);
        p.audioIn = audioIn;
        p.audioHandler = handler;
        pgSysAudioIn.SetOutCallback(() -> !p.muteInput);
        handler.post(() -> audioIn.Open(16, 16000, 1, 640, 0));
        return ERR_OK;
    }

    public synchronized int AudioStop(String peer, int audioId) {
        Peer p = peer(peer);
        if (p == null) {
            return ERR_NOT_CONNECTED;
        }
        return stopAudio(p) ? ERR_OK : ERR_NO_DATA;
    }

    private boolean stopAudio(Peer p) {
        final pgSysAudioIn audioIn = p.audioIn;
        if (audioIn == null) {
            return false;
        }
        p.audioIn = null;
        pgSysAudioIn.SetOutCallback(null);
        // the handler's looper runs the close before it quits
        p.audioHandler.post(audioIn::Close);
        pgSysAudioHandler.InputHandlerRelease();
        return true;
    }

    public synchronized int AudioMute(String peer, int audioId, boolean muteInput, boolean muteOutput) {
        Peer p = peer(peer);
        if (p == null) {
            return ERR_NOT_CONNECTED;
        }
        p.muteInput = muteInput;
        p.muteOutput = muteOutput;
        return ERR_OK;
    }

    public synchronized int AudioSyncDelay(String peer, int audioId, int videoId) {
        Peer p = peer(peer);
        if (p == null) {
            return ERR_NOT_CONNECTED;
        }
        p.syncVideoId = videoId;
        return ERR_OK;
    }

    public synchronized int MessageSend(String peer, String msg) {
        Peer p = peer(peer);
        if (p == null) {
            return ERR_NOT_CONNECTED;
        }
        send("Message", "ack:" + msg, peer);
        return ERR_OK;
    }

    private void stopMedia(Peer p) {
        for (Integer videoId : p.videos.keySet()) {
            stopVideo(p.videos.remove(videoId));
        }
        stopAudio(p);
    }

    public synchronized void Clean() {
        for (String peer : peers.keySet()) {
            stopMedia(peers.remove(peer));
        }
        if (node != null) {
            node.Stop();
            node.Delete();
            node = null;
        }
        pgJNINode.Clean();
    }
}
