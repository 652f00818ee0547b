package com.common.media.plugin.pgLive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Draws I420 video frames onto a Flutter texture's Surface. The latest frame is kept as an ARGB
 * Bitmap; it is drawn, scaled to the texture, once the renderer is started and when rendering is on.
 */
public class VideoTextureRenderer {
    private final Object lock = new Object();
    private Surface surface;
    private int width;
    private int height;
    private boolean renderEnabled;
    private boolean started;
    /** The latest frame, or null. */
    Bitmap frame;

    public void configure(Surface surface, SurfaceTexture surfaceTexture, int width, int height, boolean renderEnabled) {
        synchronized (lock) {
            this.surface = surface;
            this.width = width;
            this.height = height;
            this.renderEnabled = renderEnabled;
        }
    }

    public void start() {
        synchronized (lock) {
            started = true;
        }
    }

    /** Takes a frame: the Y plane, then U, then V, each row strideN bytes, chroma at half size. */
    public void feedFrame(byte[] data, int w, int h, int stride0, int stride1, int stride2, int errNumber) {
        if (data == null || errNumber != 0 || w <= 0 || h <= 0) {
            return;
        }
        int[] argb = new int[w * h];
        int uStart = stride0 * h;
        int vStart = uStart + stride1 * ((h + 1) / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (data[y * stride0 + x] & 0xff) - 16;
                int d = (data[uStart + (y / 2) * stride1 + x / 2] & 0xff) - 128;
                int e = (data[vStart + (y / 2) * stride2 + x / 2] & 0xff) - 128;
                int r = clamp((298 * c + 409 * e + 128) >> 8);
                int g = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((298 * c + 516 * d + 128) >> 8);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        synchronized (lock) {
            frame = bitmap;
            draw();
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    public void requestDraw() {
        synchronized (lock) {
            draw();
        }
    }

    /** Stops drawing for good: drops the frame and the Surface, which stays its owner's to release. */
    public void release() {
        synchronized (lock) {
            started = false;
            frame = null;
            surface = null;
        }
    }

    private void draw() {
        if (!started || !renderEnabled || frame == null || surface == null || !surface.isValid()) {
            return;
        }
        Canvas canvas = surface.lockCanvas(null);
        try {
            canvas.drawBitmap(frame, null, new Rect(0, 0, width, height), null);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }
}
