/*
 * Bridges an ECG profile handler to the health cover. initialize obtains an SSensorManager and
 * wires a HealthCoverProtocol that reports back to this object. startReceivingData subscribes an
 * EcgDataListener, writes the command frame and starts the measurement. Raw cover bytes go to the
 * protocol, whose parsed bundles return through the onData callbacks and are forwarded to the
 * profile handler listener as data type 4. With TEST_FLAG set, a background thread generates fake
 * samples instead, and initialize must run before start or stop because both dereference the
 * profile handler listener.
 */
package com.sec.android.service.health.sensor.handler.ecg;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.sdk.health.sensor.PrivilegeSensorDevice;
import com.samsung.android.sdk.health.sensor._private._PrivilegeSensorDevice;
import com.samsung.android.sdk.health.sensor.handler.PrivilegeSensorProfileHandlerInterface;
import com.samsung.android.sdk.health.sensor.handler.PrivilegeSensorProfileHandlerListener;
import com.samsung.android.sdk.health.sensor.protocol.PrivilegeSensorProtocolListener;
import com.samsung.android.ssensor.SSensorListener;
import com.samsung.android.ssensor.SSensorManager;
import com.sec.android.service.health.sensor.protocol.HealthCoverProtocol;

import java.math.BigInteger;
import java.util.Random;

public class InternalEcgHandler implements PrivilegeSensorProfileHandlerInterface, PrivilegeSensorProtocolListener {
    // Command frame written to the cover when the ECG listener is registered and unregistered
    private static final byte[] CMD = {0x7f, 0x00, 0x01, 0x00, (byte) 0x80, 0x00, 0x30, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x7f, 0x00, 0x7f};
    private static final String TAG = "[HealthSensor]" + InternalEcgHandler.class.getSimpleName();
    public static boolean TEST_FLAG = false;
    /**
     * Static, so the registration state is shared by every instance; set by registration and
     * cleared by unregistration or a failed measurement start.
     */
    private static boolean bListenerRegistered = false;
    Context mContext;
    private DummyDataThread mDummyDataThread;
    EcgDataListener mListener = null;
    _PrivilegeSensorDevice mEcgDevice = null;
    SSensorManager mManager = null;
    PrivilegeSensorProfileHandlerListener mProfileHandlerListener = null;
    private HealthCoverProtocol mProtocol = new HealthCoverProtocol();

    // Produces fake ECG samples once per second while TEST_FLAG is set
    private class DummyDataThread extends Thread {
        /**
         * Ends only when interrupted, either during sleep or at the next sleep after an interrupt,
         * which is how start, stop and deinitialize halt it.
         */
        public void run() {
            Random rn = new Random();
            while (true) {
                try {
                    Thread.sleep(1000);
                    if (mProfileHandlerListener != null) {
                        Bundle[] b = new Bundle[1];
                        b[0] = new Bundle();
                        b[0].putLong("ecg_time", System.currentTimeMillis());
                        b[0].putFloatArray("ecg_electrowave", new float[]{1.0f, 2.0f, 3.0f});
                        // Heart rate is a random value from 0 to 199.
                        b[0].putInt("ecg_heartrate", rn.nextInt(200));
                        mProfileHandlerListener.onDataReceived(4, b);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    private class EcgDataListener implements SSensorListener {
        public void onDataReceived(byte[] data, int length) {
            // The sign argument 1 treats the bytes as an unsigned magnitude, so the hex is
            // non-negative, but leading zero bytes vanish; for example {0x00, 0x0a} logs "a". The
            // length argument is ignored and the whole array goes to the protocol.
            String dataString = new BigInteger(1, data).toString(16);
            Log.d(TAG, "onDataReceived :" + dataString);
            if (mProtocol != null) {
                mProtocol.notifyRawDataReceived(data);
            }
        }
    }

    /**
     * Protocol callback; the sample bundles are dropped and only data is forwarded as type 4.
     */
    public void onDataReceived(Bundle[] data, Bundle[] sample) {
        Log.d(TAG, "onDataReceived[]");
        if (this.mProfileHandlerListener != null) {
            this.mProfileHandlerListener.onDataReceived(4, data);
        }
    }

    /**
     * Single-bundle variant of the protocol callback; extra is not forwarded.
     */
    public void onDataReceived(Bundle data, Bundle extra) {
        Log.d(TAG, "onDataReceived");
        if (this.mProfileHandlerListener != null) {
            this.mProfileHandlerListener.onDataReceived(4, data);
        }
    }

    /**
     * Unregisters only if the shared flag says a listener is registered, so a second deinitialize
     * does not write the command frame again.
     */
    public void deinitialize() {
        Log.d(TAG, "deinitialize is called");
        this.mProtocol.deinitialize();
        if (this.mDummyDataThread != null) {
            this.mDummyDataThread.interrupt();
        }
        if (bListenerRegistered) {
            unregisterEcgListener();
        }
    }

    public void onDataStarted(int forDatatypes) {
        Log.d(TAG, "onDataStarted dataType=" + forDatatypes);
        if (this.mProfileHandlerListener != null) {
            this.mProfileHandlerListener.onDataStarted(forDatatypes, 0);
        }
    }

    /**
     * The protocol's error code is not passed on; stopReceivingData reports the stop with code 0.
     */
    public void onDataStopped(int forDatatypes, int errorCode) {
        Log.d(TAG, "onDataStopped dataType=" + forDatatypes);
        stopReceivingData();
    }

    public void onStateChanged(int state) {
        Log.d(TAG, "onStateChanged state=" + state);
    }

    @Deprecated
    public void initiallize(Context context, Object bundle) {
        this.mContext = context;
    }

    @Deprecated
    public void set_ShealthSensorDevice(_PrivilegeSensorDevice sensorDevice) {
        this.mEcgDevice = sensorDevice;
    }

    @Deprecated
    public _PrivilegeSensorDevice get_ShealthSensorDevice() {
        return this.mEcgDevice;
    }

    @Deprecated
    public void setProfileHandlerListener(PrivilegeSensorProfileHandlerListener sHealthSensorProfileHandlerListener) {
        this.mProfileHandlerListener = sHealthSensorProfileHandlerListener;
    }

    @Deprecated
    public PrivilegeSensorProfileHandlerListener getProfileHandlerListener() {
        return this.mProfileHandlerListener;
    }

    /**
     * Returns 0 when the listener is registered and 1 otherwise, and reports the same code through
     * onDataStarted. In test mode any running dummy thread is replaced and the flag forced true.
     */
    public int startReceivingData() {
        if (TEST_FLAG) {
            if (this.mDummyDataThread != null) {
                this.mDummyDataThread.interrupt();
            }
            this.mDummyDataThread = new DummyDataThread();
            this.mDummyDataThread.start();
            bListenerRegistered = true;
        } else if (this.mProtocol != null) {
            if (!bListenerRegistered) {
                // If mManager is null this yields false, so nothing is started and 1 is reported.
                bListenerRegistered = registerEcgListener();
            }
            if (bListenerRegistered) {
                this.mProtocol.notifyStart();
                // A nonzero result from startEcgMeasurement clears the flag and unregisters, so
                // the caller sees 1 and the cover is left unsubscribed.
                if (this.mProtocol.startEcgMeasurement() == 0) {
                    bListenerRegistered = true;
                } else {
                    bListenerRegistered = false;
                    unregisterEcgListener();
                }
            }
        }
        this.mProfileHandlerListener.onDataStarted(4, bListenerRegistered ? 0 : 1);
        return bListenerRegistered ? 0 : 1;
    }

    /**
     * Unregisters first in both modes, then stops the dummy thread or the protocol; always returns
     * 0.
     */
    public int stopReceivingData() {
        unregisterEcgListener();
        if (TEST_FLAG) {
            if (this.mDummyDataThread != null) {
                this.mDummyDataThread.interrupt();
            }
        } else {
            this.mProtocol.notifyStop();
        }
        this.mProfileHandlerListener.onDataStopped(4, 0);
        return 0;
    }

    /**
     * Passes a null handler. If SSensorManager already holds a listener it ignores this
     * registration, but the command frame is still written and the flag set true.
     */
    private boolean registerEcgListener() {
        if (this.mManager != null) {
            this.mManager.registerListener(this.mListener, null, SSensorManager.TYPE_ECG);
            this.mManager.writeData(CMD, SSensorManager.TYPE_ECG);
            bListenerRegistered = true;
            Log.d(TAG, "Ecg sensor registered");
        } else {
            bListenerRegistered = false;
            Log.d(TAG, "Ecg sensor not registered");
        }
        return bListenerRegistered;
    }

    /**
     * The flag is cleared only when a manager exists; with no manager the shared state is left as
     * it was.
     */
    private void unregisterEcgListener() {
        Log.d(TAG, "unregisterEcgListener : current state : " + bListenerRegistered);
        if (this.mManager != null) {
            Log.d(TAG, "unregisterSensorManager is called");
            bListenerRegistered = false;
            // The same command frame is written here as on registration.
            this.mManager.writeData(CMD, SSensorManager.TYPE_ECG);
            this.mManager.unregisterListener(this.mListener);
        }
    }

    /**
     * Fetches a fresh SSensorManager on each call and always returns 0.
     */
    public int initialize(Context context, PrivilegeSensorProfileHandlerListener profileHandlerListener, _PrivilegeSensorDevice device, Object extraData) {
        this.mContext = context;
        this.mEcgDevice = device;
        this.mProfileHandlerListener = profileHandlerListener;
        this.mManager = SSensorManager.getSSensorManager();
        this.mListener = new EcgDataListener();
        if (this.mProtocol != null) {
            this.mProtocol.initialize(this.mContext, this, this.mEcgDevice, extraData);
        }
        return 0;
    }

    public _PrivilegeSensorDevice getDevice() {
        return this.mEcgDevice;
    }

    public int sendRawData(byte[] rawData) {
        Log.d(TAG, "sendRawData");
        if (rawData == null || this.mManager == null) {
            // Returns 1000 when there is nothing to send or no manager to send it through.
            return 1000;
        }
        this.mManager.writeData(rawData, SSensorManager.TYPE_ECG);
        return 0;
    }

    public void onResponseReceived(PrivilegeSensorDevice.Response response) {
        Log.d(TAG, "onResponseReceived");
    }
}
