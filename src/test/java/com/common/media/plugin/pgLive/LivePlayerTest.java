/*
 * Drives the live-video plugin through its method channels with the Dart class under Robolectric.
 * It then checks the shared RenneVexManager, the JNI classes and the audio classes. Each test gets
 * a new Dart and destroys its controller afterwards. player creates a player on the main channel
 * and listens to its event channel, call talks to the per-player channel, and actions reads each
 * event's action. Results of connect, disconnect and audio changes are checked only after pump
 * calls.
 */
package com.common.media.plugin.pgLive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.rennevex.RenneVexManager;

import com.briletor.plugin.android.pgSysAudioHandler;
import com.briletor.plugin.android.pgSysAudioIn;
import com.briletor.plugin.android.pgSysJNI;
import com.briletor.plugin.pgJNI;
import com.briletor.plugin.pgJNINode;
import com.weltaza.cpm.Dart;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    private static final String MAIN = PgLivePlugin.CHANNEL;
    private Dart dart;
    /**
     * This singleton is shared by all tests; destroying the controller empties its players, as
     * lastDisposeCleansTheSdkAndDetachReleases checks.
     */
    private final RenneVexManager manager = RenneVexManager.getInstance();

    @Before
    public void start() {
        dart = new Dart(null);
    }

    @After
    public void stop() {
        dart.controller.pause().stop().destroy();
    }

    /**
     * initSdk is sent before every player, since a repeat returns true and changes nothing. The
     * returned id names both the per-player channel MAIN_id and its event channel.
     */
    private int player(String device, int width, int height) {
        dart.value(MAIN, "initSdk", Map.of("serverAddress", "", "relayAddress", ""));
        int id = (Integer) dart.value(MAIN, "createPlayer", Dart.json("{\"deviceId\":\"" + device
                + "\",\"options\":{\"width\":" + width + ",\"height\":" + height + "},\"renderEnabled\":true}"));
        dart.listen("pg_live_player_events_" + id);
        return id;
    }

    private Object call(int id, String method, Object args) {
        return dart.value(MAIN + "_" + id, method, args);
    }

    /**
     * Reads the action of each event received so far on the player's event channel, in arrival
     * order.
     */
    private List<String> actions(int id) {
        List<String> actions = new ArrayList<>();
        for (Object e : dart.events("pg_live_player_events_" + id)) {
            actions.add((String) ((Map<?, ?>) e).get("action"));
        }
        return actions;
    }

    @Test
    public void initSdkUsesDefaultsAndRepeatIsANoOp() {
        // Empty addresses fall back to a built-in server, and a second initSdk keeps the first
        // address.
        assertEquals(true, dart.value(MAIN, "initSdk", Map.of("serverAddress", "", "relayAddress", "")));
        assertEquals("connect.briletor.com:7781", manager.serverAddress);
        assertEquals(true, dart.value(MAIN, "initSdk", Map.of("serverAddress", "other:1", "relayAddress", "")));
        assertEquals("connect.briletor.com:7781", manager.serverAddress);
    }

    @Test
    public void createPlayerOncePerDeviceWithItsChannels() {
        int id = player("cam1", 32, 24);
        // A second createPlayer for the same device returns the existing id instead of making a
        // new player.
        assertEquals(id, dart.value(MAIN, "createPlayer", Map.of("deviceId", "cam1")));
        assertEquals(manager.textures.get(id).entry.id(), call(id, "getTextureId", null));
        // players created back to back, some within one millisecond, still get an id each
        Set<Object> ids = new HashSet<>();
        // Ten new devices, cam2 to cam11, give ten distinct ids; with cam1 the manager then holds
        // eleven players.
        for (int i = 2; i <= 11; i++) {
            ids.add(dart.executor.call(MAIN, "createPlayer", Map.of("deviceId", "cam" + i)).value);
        }
        assertEquals(10, ids.size());
        assertEquals(11, manager.players.size());
    }

    @Test
    public void connectDrawsFramesAndDisconnectCloses() {
        int id = player("cam1", 32, 24);
        assertEquals(true, call(id, "connect", null));
        // The frame asserts need a pump after connect; here 600 ms lets a 32-wide frame reach the
        // renderer.
        dart.pump(600);
        VideoTextureRenderer renderer = manager.textures.get(id).renderer;
        assertEquals(32, renderer.frame.getWidth());
        assertEquals(true, call(id, "disconnect", null));
        dart.pump(50);
        assertNull(renderer.frame);
        assertEquals(true, call(id, "connect", null));
        dart.pump(600);
        // Each connect yields Connect then videoShow, and the disconnect yields videoClose before
        // Disconnect.
        assertEquals(List.of("Connect", "videoShow", "videoClose", "Disconnect", "Connect", "videoShow"), actions(id));
        assertNotSame(renderer, manager.textures.get(id).renderer); // the closed one stays released
        assertEquals(32, manager.textures.get(id).renderer.frame.getWidth());
    }

    @Test
    public void snapshotIsAJpeg() throws Exception {
        int id = player("cam1", 32, 24);
        call(id, "connect", null);
        dart.pump(300);
        File file = File.createTempFile("snap", ".jpg");
        // takeSnapshot returns true at once; the file is read only after a pump, and by then the
        // events include VideoCamera.
        assertEquals(true, call(id, "takeSnapshot", Map.of("path", file.getPath())));
        dart.pump(0);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // 0xff 0xd8 is the JPEG start-of-image marker, so only the file's start is checked.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        assertTrue(actions(id).contains("VideoCamera"));
    }

    @Test
    public void micCapturedOnlyWhileOpen() {
        int id = player("cam1", 32, 24);
        call(id, "connect", null);
        assertEquals(true, call(id, "enableAudio", Map.of("enable", true)));
        assertEquals(true, call(id, "openSpeaker", null));
        assertEquals(true, call(id, "openMic", null));
        dart.pump(400);
        assertEquals(true, pgSysJNI.inputOpen.get(0));
        assertEquals(true, call(id, "closeMic", null));
        dart.pump(100);
        // After closeMic and a pump, the byte count for input 0 must stop growing, so a closed mic
        // captures nothing more.
        long muted = pgSysJNI.inputBytes.get(0);
        dart.pump(300);
        assertEquals(muted, (long) pgSysJNI.inputBytes.get(0));
        assertEquals(true, call(id, "closeSpeaker", null));
        assertEquals(true, call(id, "enableAudio", Map.of("enable", false)));
        dart.pump(100);
        // Disabling audio closes the input device itself.
        assertEquals(false, pgSysJNI.inputOpen.get(0));
        // audio enabled again starts muted, so opening the speaker leaves the mic muted
        call(id, "enableAudio", Map.of("enable", true));
        call(id, "openMic", null);
        call(id, "enableAudio", Map.of("enable", false));
        call(id, "enableAudio", Map.of("enable", true));
        assertEquals(true, call(id, "openSpeaker", null));
        dart.pump(400);
        // Bytes counted after a 400 ms pump must not grow in the next 300 ms.
        long restarted = pgSysJNI.inputBytes.get(0);
        dart.pump(300);
        assertEquals(restarted, (long) pgSysJNI.inputBytes.get(0));
    }

    @Test
    public void videoModeReplacesRendererKeepsTexture() {
        int id = player("cam1", 32, 24);
        call(id, "connect", null);
        dart.pump(300);
        Object texture = call(id, "getTextureId", null);
        VideoTextureRenderer before = manager.textures.get(id).renderer;
        // A new mode and size replace the renderer, but the texture id reported to Dart stays the
        // same.
        assertEquals(true, call(id, "setVideoMode", Map.of("mode", 2, "width", 48, "height", 36)));
        dart.pump(400);
        assertNotSame(before, manager.textures.get(id).renderer);
        assertEquals(48, manager.textures.get(id).renderer.frame.getWidth());
        assertEquals(texture, call(id, "getTextureId", null));
    }

    @Test
    public void messageAnsweredAsEvent() {
        int id = player("cam1", 32, 24);
        call(id, "connect", null);
        // sendMsg returns 0 rather than true; the answer arrives as a Message event whose data is
        // "ack:" followed by the message.
        assertEquals(0, call(id, "sendMsg", Map.of("msg", "hi")));
        dart.pump(0);
        List<Object> events = dart.events("pg_live_player_events_" + id);
        // the device's video may show before its answer
        Map<?, ?> answer = (Map<?, ?>) events.get(actions(id).indexOf("Message"));
        assertEquals("ack:hi", answer.get("data"));
    }

    @Test
    public void disposeOneThenReleaseAllCleansTheSdk() {
        int a = player("cam1", 32, 24);
        int b = player("cam2", 32, 24);
        call(a, "connect", null);
        // Disposing one of two players removes its channel, so calls on it get missingPlugin. The
        // manager, called directly with its id, reports TEXTURE_NOT_FOUND.
        assertEquals(true, call(b, "dispose", null));
        assertEquals("missingPlugin", dart.call(MAIN + "_" + b, "getTextureId", null).outcome);
        DartExecutor.Reply reply = dart.executor.new Reply(MAIN, "getTextureId");
        manager.handleMethodCall(new MethodCall("getTextureId", null), reply, b);
        assertEquals("TEXTURE_NOT_FOUND: 找不到纹理", reply.value);
        // The SDK stays initialized while a player remains. releaseAll drops every player and the
        // SDK, and a new player can still connect afterwards.
        assertTrue(manager.sdkInitialized);
        assertEquals(true, dart.value(MAIN, "releaseAll", null));
        assertEquals(0, manager.players.size());
        assertFalse(manager.sdkInitialized);
        int c = player("cam1", 32, 24);
        assertEquals(true, call(c, "connect", null));
    }

    @Test
    public void lastDisposeCleansTheSdkAndDetachReleases() {
        int a = player("cam1", 32, 24);
        // Disposing the only player also ends the SDK and deletes its native nodes.
        call(a, "dispose", null);
        assertFalse(manager.sdkInitialized);
        assertTrue(pgJNI.nodes.isEmpty());
        int b = player("cam1", 32, 24);
        assertEquals(true, call(b, "connect", null));
        // Destroying the host releases the players. A new Dart is made because the After method
        // destroys the controller again.
        dart.controller.pause().stop().destroy();
        assertEquals(0, manager.players.size());
        dart = new Dart(null);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        int id = player("cam1", 32, 24);
        // Unknown method names get notImplemented on both the main channel and the per-player
        // channel.
        assertEquals("notImplemented", dart.call(MAIN + "_" + id, "noSuch", null).outcome);
        assertEquals("notImplemented", dart.call(MAIN, "noSuch", null).outcome);
    }

    @Test
    public void eventOfADeviceWithoutPlayerIsDropped() {
        int id = player("cam1", 32, 24);
        // An event for device ghost, which has no player, reaches no player's event channel.
        manager.eventListener.event("Message", "x", "ghost");
        dart.pump(0);
        assertTrue(dart.events("pg_live_player_events_" + id).isEmpty());
    }

    @Test
    public void knownI420FrameGivesExpectedPixels() {
        // A feed replaces the shown pixels, while the feed whose last argument is 5 leaves the
        // earlier red pixel in place.
        VideoTextureRenderer renderer = new VideoTextureRenderer();
        // 2x2: Y row stride 4 (padding), one chroma sample each: white top row, black bottom row,
        // then a saturated red frame
        renderer.feedFrame(new byte[] {(byte) 235, (byte) 235, 0, 0, 16, 16, 0, 0, (byte) 128, (byte) 128}, 2, 2, 4, 1, 1, 0);
        assertEquals(0xffffffff, renderer.frame.getPixel(1, 0));
        assertEquals(0xff000000, renderer.frame.getPixel(0, 1));
        renderer.feedFrame(new byte[] {81, 81, 81, 81, 90, (byte) 240}, 2, 2, 2, 1, 1, 0);
        assertEquals(0xffff0000, renderer.frame.getPixel(0, 0));
        renderer.feedFrame(new byte[6], 2, 2, 2, 1, 1, 5);
        assertEquals(0xffff0000, renderer.frame.getPixel(0, 0));
    }

    @Test
    public void nodeStartHandsFieldsOverAndDeletesOnce() {
        pgJNINode a = new pgJNINode();
        // The largest key, taken right after a is created, is used as a's handle before b adds
        // another.
        int handle = Collections.max(pgJNI.nodes.keySet());
        pgJNINode b = new pgJNINode();
        a.Server = "srv:1";
        a.Node = "me";
        // Start returns 1 and copies Server and Node into the native node record.
        assertEquals(1, a.Start(0));
        assertEquals("srv:1", pgJNI.nodes.get(handle).server);
        assertEquals("me", pgJNI.nodes.get(handle).node);
        // A second Delete changes nothing more. Afterwards a's handle is gone and its ObjectAdd
        // returns 0, while the live b returns 1.
        a.Delete();
        a.Delete();
        assertFalse(pgJNI.nodes.containsKey(handle));
        assertEquals(0, a.ObjectAdd("x", "", "", 0));
        assertEquals(1, b.ObjectAdd("x", "", "", 0));
        // omlGetContent resolves the dotted path A.B in the bracketed text to 1.
        assertEquals("1", b.omlGetContent("(A){(B){1}}", "A.B"));
    }

    @Test
    public void audioInForwardsAndDropsWhilePollSaysNo() throws Exception {
        pgSysAudioIn in = new pgSysAudioIn(7);
        pgSysAudioIn.SetOutCallback(() -> false);
        assertEquals(1, in.Open(16, 16000, 1, 640, 0));
        // Waits until input 7 reports bytes, then 100 ms more, and expects exactly 640: one read
        // forwarded, with later reads dropped while the callback returns false.
        for (int i = 0; i < 200 && !pgSysJNI.inputBytes.containsKey(7); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        assertEquals(640L, (long) pgSysJNI.inputBytes.get(7));
        in.Close();
        // The callback is static, so it is cleared to keep it from reaching later tests.
        pgSysAudioIn.SetOutCallback(null);
        assertEquals(false, pgSysJNI.inputOpen.get(7));
    }

    /**
     * Lets lambdas sleep without declaring InterruptedException, rethrowing it unchecked.
     */
    private static void nap(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void audioCloseWaitsForItsReadAndReGetKeepsNewThread() throws Exception {
        // Counts two reads; the second one sleeps 200 ms inside the read.
        CountDownLatch reading = new CountDownLatch(2);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                reading.countDown();
                if (reading.getCount() == 0) {
                    nap(200); // the poll thread's read, still going at Close
                }
                return size;
            }
        });
        pgSysAudioIn in = new pgSysAudioIn(8);
        assertEquals(1, in.Open(16, 16000, 1, 640, 0));
        reading.await();
        // Close must wait for that read: the byte count taken right after Close must equal the one
        // 300 ms later.
        in.Close();
        long closed = pgSysJNI.inputBytes.getOrDefault(8, 0L);
        Thread.sleep(300);
        assertEquals(closed, (long) pgSysJNI.inputBytes.getOrDefault(8, 0L));

        // both sides released while the old thread still runs a message, then a Get at once
        pgSysAudioHandler.InputHandlerGet().post(() -> nap(200));
        // The first release comes while a 200 ms message runs. The Get right after gives the
        // thread checked below, and after the second release that thread must end within the
        // one-second join.
        pgSysAudioHandler.InputHandlerRelease();
        Thread thread = pgSysAudioHandler.InputHandlerGet().getLooper().getThread();
        Thread.sleep(300);
        pgSysAudioHandler.InputHandlerRelease();
        thread.join(1000);
        assertFalse(thread.isAlive());
    }
}
