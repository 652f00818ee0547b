/*
 * Captures mono PCM audio with AudioRecord and streams fixed-size packets to native code through
 * pgSysJNI. Open sizes and starts the recorder, then reads a first packet as a check. If that
 * succeeds it starts PollThread, which keeps reading and reporting packets until Close clears the
 * run flag, stops the recorder and joins the thread. A process-wide opened flag and an optional
 * OutCallback are shared by all instances under one lock; the callback's answer after each packet
 * decides whether the next packet is reported.
 */
package com.briletor.plugin.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class pgSysAudioIn {

    public interface OutCallback {
        boolean OnPoll();
    }

    /**
     * Lock object only, guarding both m_outCallback and m_bInputOpened.
     */
    private static AtomicInteger m_atomicOutCallback = new AtomicInteger();
    private static OutCallback m_outCallback = null;

    private static boolean m_bInputOpened = false;

    private int m_iID = -1;
    private AudioRecord m_Recorder = null;
    private byte[] m_byteData = null;
    private Thread m_threadPoll = null;
    /**
     * Volatile because Close clears it on another thread while PollThread tests it on every loop
     * pass.
     */
    private volatile boolean m_bThreadPollRun = false;

    public static boolean IsInputOpened() {

        try {
            synchronized (m_atomicOutCallback) {
                return m_bInputOpened;
            }
        } catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioIn.IsInputOpened: ex=" + ex.toString());
        }
        return false;
    }

    /**
     * Copies the callback under the lock but calls it outside, so a slow OnPoll does not block
     * SetOutCallback. With no callback, or if OnPoll throws, it returns true and packets keep
     * flowing.
     */
    private static boolean PollOutCallback() {

        boolean bRet = true;

        try {
            OutCallback outCallback;

            synchronized (m_atomicOutCallback) {
                outCallback = m_outCallback;
            }

            if (outCallback != null) {
                bRet = outCallback.OnPoll();
            }

        } catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioIn.PollOutCallback: ex=" + ex.toString());
        }

        return bRet;
    }

    private static void SetInputOpened(boolean bOpened) {

        try {
            synchronized (m_atomicOutCallback) {
                m_bInputOpened = bOpened;
            }
        } catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioIn.SetInputOpened: ex=" + ex.toString());
        }
    }

    public static void SetOutCallback(OutCallback outCallback)
    {
        try {
            synchronized (m_atomicOutCallback) {
                m_outCallback = outCallback;
            }
        } catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioIn.SetOutCallback: ex=" + ex.toString());
        }
    }

    public pgSysAudioIn(int iID) {
        m_iID = iID;
    }

    public void Close() {
        try {
            Log.d("pgnpp", "pgSysAudioIn.Close");

            SetInputOpened(false);

            // Stopping the recorder ends a read in progress. The poll thread then exits at its
            // loop check, and Close waits for it before the recorder is released.
            m_bThreadPollRun = false;

            // If Open never created a recorder, or it was already released, only the native close
            // notification is sent.
            if (m_Recorder != null) {
                m_Recorder.stop();
                if (m_threadPoll != null) {
                    m_threadPoll.join();
                    m_threadPoll = null;
                }
                m_Recorder.release();
                m_Recorder = null;
            }

            pgSysJNI.AudioInOnClose(m_iID);

            Log.d("pgnpp", "pgSysAudioIn.Close: finish");
        } catch (Exception ex) {
            // The native side is told of the close even when stopping, joining or releasing threw.
            pgSysJNI.AudioInOnClose(m_iID);

            Log.d("pgnpp", "pgSysAudioIn.Close: ex=" + ex.toString());
        }
    }

    public int Open(int uSampleBits, int uSampleRate, int uChn, int uPullBytes, int uSource) {
        try {
            Log.d("pgnpp", "pgSysAudioIn.Open, uSampleBits=" + uSampleBits + ", uSampleRate=" + uSampleRate + ", uPackBytes=" + uPullBytes);

            m_byteData = new byte[uPullBytes];
            // Any bit depth other than 16 falls back to 8-bit PCM.
            int encoding = uSampleBits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
            int iMinBufSize = AudioRecord.getMinBufferSize(uSampleRate, AudioFormat.CHANNEL_IN_MONO, encoding);
            if (iMinBufSize <= 0) {
                Log.d("pgnpp", "pgSysAudioIn.Open, failed, get min buffer sise");
                return 0;
            }

            Log.d("pgnpp", "pgSysAudioIn.Open, iMinBufSize=" + iMinBufSize);

            // Asks for six packets of buffering. If that is below the platform minimum, the
            // minimum is rounded down to whole packets plus one more: 640-byte packets and a 4096
            // minimum give 6*640+640 = 4480 instead of 3840.
            int uBufferSize = uPullBytes * 6;
            if (uBufferSize < iMinBufSize) {
                uBufferSize = (iMinBufSize / uPullBytes) * uPullBytes + uPullBytes;
            }

            // A source of 0 means the default microphone; any other value is passed to AudioRecord
            // as is.
            int audioSource = uSource != 0 ? uSource : MediaRecorder.AudioSource.MIC;
            m_Recorder = new AudioRecord(audioSource, uSampleRate, AudioFormat.CHANNEL_IN_MONO, encoding, uBufferSize);
            if (m_Recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.d("pgnpp", "pgSysAudioIn.Open, failed, not inited");
                m_Recorder.release();
                m_Recorder = null;
                return 0;
            }

            m_Recorder.startRecording();

            int uRead = 0;
            // Up to five reads fill the first packet, each continuing at the offset already
            // filled. The poll thread and opened flag start only once the whole packet is in.
            for (int nTry = 0; nTry < 5; nTry++) {
                int iRe = m_Recorder.read(m_byteData, uRead, m_byteData.length - uRead);
                if (iRe > 0) {
                    uRead += iRe;
                    if (uRead >= uPullBytes) {
                        // success
                        m_bThreadPollRun = true;
                        m_threadPoll = new PollThread();
                        m_threadPoll.start();
                        SetInputOpened(true);

                        Log.d("pgnpp", "pgSysAudioIn Open: success");

                        break;
                    }
                }

                Log.d("pgnpp", "pgSysAudioIn.Open: Read=" + iRe);

                if (nTry >= 4) {
                    Log.d("pgnpp", "pgSysAudioIn.Open: read first packet failed");
                    break;
                }
            }

            pgSysJNI.AudioInOnOpen(m_iID);

            return 1;
        } catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioIn.Open: ex=" + ex.toString());
            // The recorder is released here only if the poll thread was not started, since a
            // running thread still reads from it.
            if (m_Recorder != null && !m_bThreadPollRun) {
                m_Recorder.release();
                m_Recorder = null;
            }
        }

        return 0;
    }

    /**
     * Always returns -1; packets are delivered by PollThread instead.
     */
    public int Poll() {
        Log.d("pgnpp", "pgSysAudioIn.Poll: No immplement");
        return -1;
    }

    public class PollThread extends Thread {
        @Override
        public void run() {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                Log.d("pgnpp", "pgSysAudioIn.PollThread.run: start");

                // The first packet is always reported. Each later one is reported only if the
                // callback answered true after the previous packet; packets read while it answers
                // false are dropped.
                boolean bSendRecord = true;
                while (m_bThreadPollRun) {
                    int iRe = m_Recorder.read(m_byteData, 0, m_byteData.length);
                    // A read that returns nothing or an error code is retried after 10 ms rather
                    // than ending the thread.
                    if (iRe <= 0) {
                        Thread.sleep(10);
                        continue;
                    }

                    if (bSendRecord) {
                        pgSysJNI.AudioInOnRecord(m_iID, m_byteData, iRe);
                    }

                    // 检测是否继续提取音频数据
                    bSendRecord = PollOutCallback();
                }

                Log.d("pgnpp", "pgSysAudioIn.PollThread.run: exit");

            } catch (Exception ex) {
                Log.d("pgnpp", "pgSysAudioIn.PollThread Exception, ex="+ex.toString());
            }
        }
    }
}
