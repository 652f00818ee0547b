/*
 * Static bridge from the engine's video-out calls to one app-supplied OnCallback. SetCallback
 * stores the callback under a lock, and Open, Image, Close and Clean each read it through
 * GetCallback and forward their arguments unchanged. Exceptions from the callback are logged under
 * the "pgnpp" tag and swallowed, so none reaches the caller. With no callback set, every call
 * except Open does nothing.
 */
package com.briletor.plugin.android;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Video out of the native engine: the engine calls Open, Image, Close and Clean, and each is forwarded
 * to the app's callback when one is set.
 */
public class pgDevVideoOut {

    public interface OnCallback {
        int Open(int iDevNO);

        void Image(int iDevNO, byte[] byData, int iType, int iSize, int iWidth, int iHeight,
                   int iRowParas0, int iRowParas1, int iRowParas2, int iErrNumber);

        void Close(int iDevNO);

        void Clean(int iDevNO);
    }

    /**
     * Used only as a lock for the static callback.
     */
    private static AtomicInteger m_atomicCallback = new AtomicInteger();
    /**
     * Null until SetCallback is called; setting null again detaches the app.
     */
    private static OnCallback m_callback = null;

    public static void SetCallback(OnCallback callback) {
        try {
            // Reads and writes go through the same monitor, so a callback set on one thread is
            // seen by the next engine call on another.
            synchronized (m_atomicCallback) {
                m_callback = callback;
            }
        } catch (Exception ex) {
            Log.d("pgnpp", "pgDevVideoOut.SetCallback: ex=" + ex.toString());
        }
    }

    private static OnCallback GetCallback() {
        synchronized (m_atomicCallback) {
            return m_callback;
        }
    }

    /** Returns the callback's device number, or -1 when no callback is set or it throws. */
    public static int Open(int iDevNO) {
        try {
            // Read once into a local, so the null check and the call use the same callback even if
            // SetCallback runs in between.
            OnCallback callback = GetCallback();
            if (callback != null) {
                return callback.Open(iDevNO);
            }
        } catch (Exception ex) {
            Log.d("pgnpp", "pgDevVideoOut.Open: ex=" + ex.toString());
        }
        return -1;
    }

    public static void Image(int iDevNO, byte[] byData, int iType, int iSize, int iWidth, int iHeight,
                             int iRowParas0, int iRowParas1, int iRowParas2, int iErrNumber) {
        try {
            OnCallback callback = GetCallback();
            // With no callback set, the frame is dropped.
            if (callback != null) {
                callback.Image(iDevNO, byData, iType, iSize, iWidth, iHeight, iRowParas0, iRowParas1, iRowParas2, iErrNumber);
            }
        } catch (Exception ex) {
            Log.d("pgnpp", "pgDevVideoOut.Image: ex=" + ex.toString());
        }
    }

    public static void Close(int iDevNO) {
        try {
            OnCallback callback = GetCallback();
            if (callback != null) {
                callback.Close(iDevNO);
            }
        } catch (Exception ex) {
            Log.d("pgnpp", "pgDevVideoOut.Close: ex=" + ex.toString());
        }
    }

    public static void Clean(int iDevNO) {
        try {
            OnCallback callback = GetCallback();
            if (callback != null) {
                callback.Clean(iDevNO);
            }
        } catch (Exception ex) {
            Log.d("pgnpp", "pgDevVideoOut.Clean: ex=" + ex.toString());
        }
    }
}
