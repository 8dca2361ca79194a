/*
 * Wraps the health cover manager as a single-listener sensor source. The factory fetches the cover
 * manager into a static field; registering stores one SSensorListener and subscribes the inner
 * MyListener to the cover. Cover data then reaches the stored listener through MyListener until it
 * is unregistered, and writes pass straight through to the cover.
 */
package com.samsung.android.ssensor;

import android.os.Handler;
import android.util.Log;

import com.samsung.android.healthcover.HealthCoverListener;
import com.samsung.android.healthcover.HealthCoverManager;

public class SSensorManager {

    private static final String TAG = "SSensorManager";
    private static HealthCoverManager mHealthcoverManager;
    public static final int TYPE_ECG = 0;
    private SSensorListener mListener = null;
    public static SSensorManager manager;

    private HealthCoverListener mCoverlistener = new MyListener();

    /**
     * Each call builds a new instance and replaces both static fields, so every instance uses the
     * cover manager fetched last.
     */
    public static SSensorManager getSSensorManager() {
        mHealthcoverManager = HealthCoverManager.getHealthCoverManager();
        manager = new SSensorManager();
        Log.i(TAG, "created SSensorManager");
        return manager;
    }

    public void registerListener(SSensorListener listener, int type) {
        // Only one listener is held at a time: a second registration is logged and ignored until
        // unregisterListener clears the slot. The type argument is not used.
        if (mListener != null) {
            Log.i(TAG, "registerListener failed. already registered ");
        } else {
            mListener = listener;
            mHealthcoverManager.registerListener(mCoverlistener, null);
        }
    }

    public void registerListener(SSensorListener listener,
            Handler handler, int type) {
        if (mListener != null) {
            Log.i(TAG, "registerListener failed. already registered ");
        } else {
            mListener = listener;
            mHealthcoverManager.registerListener(mCoverlistener, handler);
        }
    }

    /**
     * Clears the slot whatever listener is passed in, then detaches MyListener from the cover.
     */
    public void unregisterListener(SSensorListener listener) {
        mListener = null;
        mHealthcoverManager.unregisterListener(mCoverlistener);
    }

    public boolean getSSensorState() {
        return false;
    }

    public void writeData(byte[] data, int type) {
        mHealthcoverManager.writeData(data);
    }

    private class MyListener implements HealthCoverListener {

        public void onDataReceived(byte[] buffer, int size) {
            // Data arriving after unregistration is dropped here.
            if (mListener != null) {
                mListener.onDataReceived(buffer, size);
            }
        }

    }
}
