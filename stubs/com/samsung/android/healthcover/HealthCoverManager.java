// Stand-in for the phone's health cover service: no cover is attached here, so it plays one
// from a text file of SHAP frames (hex bytes, one frame a line, '#' starts a comment), named by
// the system property healthcover.frames, else stubs/healthcover-frames.txt. Data requests for
// 0x01, 0x30, 0x31 and 0x0C are answered at once with the file's frames of that message ID; a
// request for 0x50 streams all the other frames, one every 10 ms, over and over, until a change
// status is written or the listener unregisters.
package com.samsung.android.healthcover;

import android.os.Handler;
import android.util.Log;

import com.sec.dmc.hsl.android.shap.ShapCommon;
import com.sec.dmc.hsl.android.shap.ShapStandardMessage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HealthCoverManager {

    private static final String TAG = "HealthCoverManager";
    private static final List<Integer> ANSWERED_IDS = Arrays.asList(0x01, 0x30, 0x31, 0x0C);
    private static final HealthCoverManager sManager = new HealthCoverManager();

    private volatile HealthCoverListener mListener;
    private Handler mHandler;
    private volatile List<byte[]> mFrames = new ArrayList<byte[]>();
    private Thread mStream;

    public static HealthCoverManager getHealthCoverManager() {
        return sManager;
    }

    public synchronized void registerListener(HealthCoverListener listener, Handler handler) {
        if (mListener != null) {
            Log.w(TAG, "registerListener ignored: a listener is already registered");
            return;
        }
        mFrames = readFrames(System.getProperty("healthcover.frames", "stubs/healthcover-frames.txt"));
        mHandler = handler;
        mListener = listener;
    }

    public synchronized void unregisterListener(HealthCoverListener listener) {
        if (listener == mListener) {
            stopStream();
            mListener = null;
        }
    }

    public void writeData(byte[] data) {
        ShapCommon shapCommon = new ShapCommon();
        shapCommon.addDataToBuffer(data);
        byte[] arrMessage = shapCommon.getMessage();
        ShapCommon.ShapMsgHeader header = arrMessage == null ? null : ShapCommon.parseCommonMessage(arrMessage);
        if (header instanceof ShapStandardMessage.ShapCtlMsgCommonChangeStatus) {
            stopStream();
        } else if (header instanceof ShapStandardMessage.ShapMsgCommonDataRequest) {
            int nRequestID = ((ShapStandardMessage.ShapMsgCommonDataRequest) header).mRequestMessageID & 0xFF;
            if (nRequestID == 0x50) {
                startStream();
            } else if (ANSWERED_IDS.contains(nRequestID)) {
                for (byte[] frame : mFrames) {
                    if (messageID(frame) == nRequestID) {
                        deliver(frame);
                    }
                }
            }
        }
    }

    private static List<byte[]> readFrames(String path) {
        List<byte[]> frames = new ArrayList<byte[]>();
        try {
            for (String line : Files.readAllLines(Paths.get(path))) {
                String hex = line.replaceAll("#.*", "").trim();
                if (!hex.isEmpty()) {
                    String[] tokens = hex.split("\\s+");
                    byte[] frame = new byte[tokens.length];
                    for (int i = 0; i < tokens.length; i++) {
                        frame[i] = (byte) Integer.parseInt(tokens[i], 16);
                    }
                    frames.add(frame);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return frames;
    }

    private static int messageID(byte[] frame) {
        return frame[5] & 0xFF;
    }

    private synchronized List<byte[]> streamFrames() {
        List<byte[]> frames = new ArrayList<byte[]>();
        for (byte[] frame : mFrames) {
            if (!ANSWERED_IDS.contains(messageID(frame))) {
                frames.add(frame);
            }
        }
        return frames;
    }

    private void deliver(final byte[] frame) {
        final HealthCoverListener listener = mListener;
        if (listener == null) {
            return;
        }
        if (mHandler != null) {
            mHandler.post(() -> listener.onDataReceived(frame, frame.length));
        } else {
            listener.onDataReceived(frame, frame.length);
        }
    }

    private synchronized void startStream() {
        stopStream();
        final List<byte[]> stream = streamFrames();
        mStream = new Thread(() -> {
            try {
                while (!stream.isEmpty()) {
                    for (byte[] frame : stream) {
                        Thread.sleep(10);
                        deliver(frame);
                    }
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "stream stopped");
            }
        }, TAG);
        mStream.start();
    }

    private synchronized void stopStream() {
        if (mStream != null) {
            mStream.interrupt();
            mStream = null;
        }
    }
}
