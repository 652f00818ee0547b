/*
 * Runs one shared high-priority looper thread and hands its Handler to at most one audio input
 * user and one output user at a time. A Get starts the thread on first use through ThreadStart,
 * which waits for the thread to publish its Handler. A Release quits the looper only when the
 * other side no longer holds it. The reference flags and thread fields change only under the lock
 * on s_atomicHandler, and the looper thread clears its own Handler and Looper when its loop ends.
 */
package com.briletor.plugin.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class pgSysAudioHandler {

    /**
     * Used only as the lock object for Get, Release and the looper thread's cleanup; its integer
     * value is never read.
     */
    private static AtomicInteger s_atomicHandler = new AtomicInteger();

    /** 句柄线程变量 */
    private static Thread s_threadHandler = null;
    /** 句柄线程Looper变量 */
    private static Looper s_thisLooper = null;
    /** 句柄线程Handler变量 */
    private static Handler s_thisHandler = null;
    /** 句柄线程运行标志 */
    private static boolean s_bThreadHandlerRun = false;


    /**
     * Each flag marks one holder of the shared Handler, input or output. The thread keeps running
     * while either is set, and a Get on a side whose flag is already set returns null rather than
     * sharing.
     */
    private static boolean s_bInputHandler = false;      // 输入句柄引用标识
    private static boolean s_bOutputHandler = false;     // 输出句柄引用标识


    /** 获取采音Handler
     return -- null-失败 */
    public static Handler InputHandlerGet() {
        try {
            synchronized(s_atomicHandler) {

                Handler thisHandler = null;

                // A Handler comes back only if this side was free and the thread started or was
                // already running; otherwise the result is null and the flag stays clear.
                if(!s_bInputHandler) {
                    // 未被引用，启动线程
                    if(ThreadStart()) {
                        thisHandler = s_thisHandler;
                        s_bInputHandler = true;
                    }
                }

                return thisHandler;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /** 释放采音Handler */
    public static void InputHandlerRelease() {
        try {
            synchronized(s_atomicHandler) {
                if(s_bInputHandler) {
                    s_bInputHandler = false;
                    // 输入被释放，如果没有输出在使用，直接释放即可。
                    if(!s_bOutputHandler) {
                        ThreadStop();
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 获取放音Handler
     return -- null - 失败 */
    public static Handler OutputHandlerGet() {
        try {
            synchronized(s_atomicHandler) {
                Handler thisHandler = null;

                if(!s_bOutputHandler) {
                    // 未被引用，启动线程
                    if(ThreadStart()) {
                        thisHandler = s_thisHandler;
                        s_bOutputHandler = true;
                    }
                }

                return thisHandler;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /** 释放放音Handler */
    public static void OutputHandlerRelease() {
        try {
            synchronized(s_atomicHandler) {
                if(s_bOutputHandler) {
                    s_bOutputHandler = false;
                    // 输出被释放，如果没有输入在使用，直接释放即可。
                    if(!s_bInputHandler) {
                        ThreadStop();
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    // 句柄线程过程 ================================================================================

    /** 句柄线程消息处理过程 */
    public static void ThreadProc() {

        try {
            // 设置为高线程优先级
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            Log.d("pgnpp", "pgSysAudioHandler.ThreadProc: running");

            // Looper.prepare must run before the Handler is built, because a Handler created
            // without an explicit Looper binds to the current thread's looper.
            Looper.prepare();

            s_thisLooper = Looper.myLooper();
            // handleMessage only defers to the base class, so this thread does real work only for
            // Runnables posted to the Handler; plain messages without a callback have no effect.
            s_thisHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };

            // Set only after the Handler exists, so the wait loop in ThreadStart sees a ready
            // Handler as soon as this flag turns true.
            s_bThreadHandlerRun = true;

            Looper.loop();

            // Reached once the looper quits through ThreadStop. A Get may already have started
            // a new thread, whose handler and looper stay.
            synchronized(s_atomicHandler) {
                if(s_thisLooper == Looper.myLooper()) {
                    s_bThreadHandlerRun = false;
                    s_thisHandler = null;
                    s_thisLooper = null;
                }
            }

            Log.d("pgnpp", "pgSysAudioHandler.ThreadLooperProc: exit");

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 句柄线程类 */
    public static class HandlerThread extends Thread {
        @Override
        public void run()
        {
            ThreadProc();
        }
    }

    /**
     * Called with the lock held, and also raises the calling thread's priority, since
     * Process.setThreadPriority acts on the caller. With a thread reference already present it
     * returns true at once; otherwise it polls the run flag every 10 ms, 200 times, giving up
     * after about 2 seconds.
     */
    private static boolean ThreadStart() {

        try {
            // 设置为高线程优先级
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            if(s_threadHandler == null) {
                s_bThreadHandlerRun = false;
                s_threadHandler = new HandlerThread();
                s_threadHandler.start();
                for(int nWait=0; nWait < 10 * 20; nWait++) {     // 2 sec
                    if(s_bThreadHandlerRun)
                        break;
                    Thread.sleep(10);
                }
                if(!s_bThreadHandlerRun) {
                    s_threadHandler = null;

                    return false;
                }
            }
            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * quitSafely lets messages already due finish before the loop ends, and dropping the reference
     * makes the next ThreadStart create a fresh thread while the old one clears its own fields.
     */
    private static void ThreadStop() {

        try {
            if(s_threadHandler != null && s_thisLooper != null) {

                s_thisLooper.quitSafely();
                s_threadHandler = null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
