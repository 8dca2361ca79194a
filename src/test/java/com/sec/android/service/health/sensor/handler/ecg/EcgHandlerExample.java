/*
 * Runs one ECG measurement through InternalEcgHandler the way the sensor service would, and prints
 * each callback to standard output. The listener prints starts, stops and every data bundle, and
 * counts down a latch when a stop is reported. The run initializes, starts, then waits up to 10 s
 * for the handler to stop on its own. If it has not stopped by then, the run stops it. It then
 * deinitializes and clears the static TEST_FLAG.
 */
package com.sec.android.service.health.sensor.handler.ecg;

import android.os.Bundle;

import com.samsung.android.sdk.health.sensor.handler.PrivilegeSensorProfileHandlerInterface;
import com.samsung.android.sdk.health.sensor.handler.PrivilegeSensorProfileHandlerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the sensor service's part, and no more, for one measurement on the cover that
 * the stand-in plays (-Dhealthcover.frames=FILE), or in test mode (-Decg.test=true).
 */
@RunWith(RobolectricTestRunner.class)
public class EcgHandlerExample {

    @Test
    public void run() throws InterruptedException {
        // Boolean.getBoolean is true only when the property is set to "true". TEST_FLAG is static,
        // so it is cleared again after the run.
        InternalEcgHandler.TEST_FLAG = Boolean.getBoolean("ecg.test");
        // One count: the first onDataStopped releases the wait below.
        final CountDownLatch stopped = new CountDownLatch(1);
        PrivilegeSensorProfileHandlerInterface handler = new InternalEcgHandler();
        // Context, device and extra data are all passed as null.
        handler.initialize(null, new PrivilegeSensorProfileHandlerListener() {
            public void onDataStarted(int dataType, int errorCode) {
                System.out.println("started: type " + dataType + ", code " + errorCode);
            }

            public void onDataStopped(int dataType, int errorCode) {
                System.out.println("stopped: type " + dataType + ", code " + errorCode);
                stopped.countDown();
            }

            public void onDataReceived(int dataType, Bundle data) {
                print(data);
            }

            public void onDataReceived(int dataType, Bundle[] data) {
                for (Bundle bundle : data) {
                    print(bundle);
                }
            }
        }, null, null);
        // The tests expect 0 here on a cover with an ECG channel and 1 on one without.
        System.out.println("startReceivingData: " + handler.startReceivingData());
        // await returns false on timeout. Only then does this code stop the handler itself.
        if (!stopped.await(10, TimeUnit.SECONDS)) {
            System.out.println("no stop within 10 s: stopping");
            handler.stopReceivingData();
        }
        handler.deinitialize();
        InternalEcgHandler.TEST_FLAG = false;
    }

    private static void print(Bundle bundle) {
        // Prints at most five wave values. A 25-sample wave shows its first 5, and a 3-sample wave
        // in test mode shows all 3.
        float[] wave = bundle.getFloatArray("ecg_electrowave");
        System.out.println("data: time " + bundle.getLong("ecg_time") + ", " + wave.length + " wave values "
                + Arrays.toString(Arrays.copyOf(wave, Math.min(5, wave.length))) + ", heart rate " + bundle.getInt("ecg_heartrate"));
    }
}
