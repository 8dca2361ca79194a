/*
 * Tests InternalEcgHandler against covers that HealthCoverManager plays from frames files under
 * src/test/resources. Each test picks a file, initializes the handler with a recording Service
 * listener and starts it. It then checks the return codes, the event strings ("started/stopped
 * type code") and the delivered bundles. Delivery comes asynchronously from the cover's stream, so
 * the checks wait: a latch for the stop, polling for a bundle count, and a fixed quiet period to
 * show the stream has gone silent. Tests that touch the static TEST_FLAG reset it in a finally
 * block.
 */
package com.sec.android.service.health.sensor.handler.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.samsung.android.sdk.health.sensor.handler.PrivilegeSensorProfileHandlerInterface;
import com.samsung.android.sdk.health.sensor.handler.PrivilegeSensorProfileHandlerListener;
import com.sec.android.service.health.sensor.protocol.HealthCoverProtocol;
import com.sec.dmc.hsl.android.healthcover.HealthCoverEcg;
import com.sec.dmc.hsl.android.shap.ShapCommon;
import com.sec.dmc.hsl.android.shap.ShapStandardMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InternalEcgHandlerTest {

    /** The service's side: records every callback of the handler. */
    private static class Service implements PrivilegeSensorProfileHandlerListener {
        /**
         * Synchronized lists, because callbacks may run on the cover's stream thread while the
         * test thread reads them.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final List<Bundle> bundles = Collections.synchronizedList(new ArrayList<Bundle>());
        /**
         * Only the first stop matters. Later stops find the latch already at zero.
         */
        final CountDownLatch stopped = new CountDownLatch(1);

        public void onDataStarted(int dataType, int errorCode) {
            events.add("started " + dataType + " " + errorCode);
        }

        public void onDataStopped(int dataType, int errorCode) {
            events.add("stopped " + dataType + " " + errorCode);
            stopped.countDown();
        }

        public void onDataReceived(int dataType, Bundle data) {
            // Every data callback must carry type 4, the same type reported in the start and stop
            // events.
            assertEquals(4, dataType);
            bundles.add(data);
        }

        public void onDataReceived(int dataType, Bundle[] data) {
            assertEquals(4, dataType);
            Collections.addAll(bundles, data);
        }

        void awaitStop() throws InterruptedException {
            assertTrue("no stop reported", stopped.await(10, TimeUnit.SECONDS));
        }

        void awaitBundles(int count) throws InterruptedException {
            // Polls every 10 ms, up to 300 times (about 3 s), and leaves as soon as the count is
            // reached.
            for (int i = 0; i < 300 && bundles.size() < count; i++) {
                Thread.sleep(10);
            }
            assertTrue("fewer than " + count + " bundles", bundles.size() >= count);
        }
    }

    private final Service service = new Service();
    private final PrivilegeSensorProfileHandlerInterface handler = new InternalEcgHandler();

    /**
     * The file property must be set before startReceivingData, and the return value is its result
     * code.
     */
    private int start(String cover) {
        System.setProperty("healthcover.frames", "src/test/resources/" + cover);
        handler.initialize(null, service, null, null);
        return handler.startReceivingData();
    }

    private void assertNoMoreData() throws InterruptedException {
        assertNoMoreData(100);
    }

    /**
     * Takes the count after a short settle, then fails if any bundle arrives during the given
     * wait.
     */
    private void assertNoMoreData(long millis) throws InterruptedException {
        // lets a frame that was on its way when the stream stopped arrive first
        Thread.sleep(20);
        int count = service.bundles.size();
        Thread.sleep(millis);
        assertEquals(count, service.bundles.size());
    }

    @Test
    public void startOnEcgCoverReportsStarted() {
        // 0 means the start succeeded, and the same code appears in the started event.
        assertEquals(0, start("cover-ecg.txt"));
        assertTrue(service.events.contains("started 4 0"));
        handler.deinitialize();
    }

    @Test
    public void startOnCoverWithoutEcgChannelFails() throws InterruptedException {
        // A cover without an ECG channel gives 1, reported as "started 4 1" and nothing else.
        assertEquals(1, start("cover-no-ecg.txt"));
        assertEquals(Collections.singletonList("started 4 1"), service.events);
        assertNoMoreData();
        assertTrue(service.bundles.isEmpty());
    }

    @Test
    public void streamedWaveIsFilteredSamplesTimesCoefATimes1000() throws InterruptedException {
        start("cover-ecg.txt");
        service.awaitBundles(3);
        handler.stopReceivingData();
        // A reference ECG filter chain at 25 Hz with coefA 0.002, fed the same samples. Each
        // 25-sample frame carries 0 for samples 0 to 11 and 100 for 12 to 24.
        HealthCoverEcg reference = new HealthCoverEcg(25, 0.002f, 0f);
        for (int frame = 0; frame < 4; frame++) {
            for (int i = 0; i < 25; i++) {
                // Frame 0 still runs through the reference filters even though it is not
                // delivered, so the filter state matches the handler's for frames 1 to 3.
                double filtered = reference.mEcgLPF.filter(reference.mEcgHPF.filter(i < 12 ? 0 : 100));
                // the first frame, under a second of samples, is not delivered
                if (frame > 0) {
                    Bundle bundle = service.bundles.get(frame - 1);
                    assertTrue(bundle.getLong("ecg_time") > 0);
                    // Expected value is filtered × coefA × 1000. With coefA 0.002 that is the
                    // filter output times 2, checked to within 1e-4.
                    assertEquals((float) (filtered * (0.002f * 1000.0f)), bundle.getFloatArray("ecg_electrowave")[i], 1e-4f);
                }
            }
        }
    }

    @Test
    public void measurementEndsAfter30SecondsWithMeanOfValidHeartRates() throws InterruptedException {
        start("cover-ecg.txt");
        service.awaitStop();
        assertEquals("stopped 4 0", service.events.get(service.events.size() - 1));
        // 30 s at 25 Hz is 30 frames, all but the first delivered
        assertEquals(29, service.bundles.size());
        // the second frame carries the rate received after the first, the third a new one, then
        // 230 is out of range and nothing new rides
        assertEquals(60, service.bundles.get(0).getInt("ecg_heartrate"));
        assertEquals(120, service.bundles.get(1).getInt("ecg_heartrate"));
        // NOT_ASSIGNED_INT marks a frame that carries no new heart rate.
        assertEquals(HealthCoverProtocol.NOT_ASSIGNED_INT, service.bundles.get(2).getInt("ecg_heartrate"));
        // R-R intervals of 1000 and 500 ms average 750 ms: 80 bpm, with 230 left out
        assertEquals(80, service.bundles.get(28).getInt("ecg_heartrate"));
        assertNoMoreData();
        handler.deinitialize();
    }

    @Test
    public void noContactStopsMeasurement() throws InterruptedException {
        start("cover-no-contact.txt");
        service.awaitStop();
        assertNoMoreData();
        // Only one bundle arrives before the no-contact stop.
        assertEquals(1, service.bundles.size());
        // the second no-contact message, in the same chunk, reports no second stop
        assertEquals(Arrays.asList("started 4 0", "started 4 0", "stopped 4 0"), service.events);
        handler.deinitialize();
    }

    @Test
    public void stopReceivingDataStopsTheStream() throws InterruptedException {
        start("cover-ecg.txt");
        service.awaitBundles(1);
        // stopReceivingData returns 0 and has already reported the stop by the time it returns.
        assertEquals(0, handler.stopReceivingData());
        assertTrue(service.events.contains("stopped 4 0"));
        assertNoMoreData();
        handler.deinitialize();
    }

    @Test
    public void deinitializeDuringMeasurementReportsStop() throws InterruptedException {
        start("cover-ecg.txt");
        service.awaitBundles(1);
        // deinitialize during a measurement reports "stopped 4 0" itself before returning.
        handler.deinitialize();
        assertTrue(service.events.contains("stopped 4 0"));
        assertNoMoreData();
    }

    @Test
    public void sendRawDataReachesTheCover() throws InterruptedException {
        // 1000 is returned both before any initialize and, at the next call, for null data. 0 is
        // returned once a packet is sent.
        assertEquals(1000, handler.sendRawData(new byte[] {1}));
        start("cover-ecg.txt");
        assertEquals(1000, handler.sendRawData(null));
        service.awaitBundles(1);
        // The null message leaves type, invoke ID and flag at 0 (a common message). ID 0x21 makes
        // it parse as a change of status, which HealthCoverManager's writeData treats as the end
        // of its stream.
        ShapStandardMessage.ShapCtlMsgCommonChangeStatus changeStatus = new ShapStandardMessage.ShapCtlMsgCommonChangeStatus(null);
        changeStatus.mMessageID = 0x21;
        // the cover stops its stream on a change of status, without a stop being reported
        assertEquals(0, handler.sendRawData(ShapCommon.makeDataPacket(changeStatus.makeMessage())));
        assertNoMoreData();
        assertFalse(service.events.contains("stopped 4 0"));
        handler.stopReceivingData();
    }

    @Test
    public void testModeSendsDummySamples() throws InterruptedException {
        // Set before start so the handler runs in test mode. The finally block clears it even when
        // an assertion fails.
        InternalEcgHandler.TEST_FLAG = true;
        try {
            assertEquals(0, start("cover-ecg.txt"));
            // a second start leaves no dummy thread behind
            assertEquals(0, handler.startReceivingData());
            service.awaitBundles(1);
            handler.stopReceivingData();
            // A bundle in test mode carries 3 wave values.
            assertEquals(3, service.bundles.get(0).getFloatArray("ecg_electrowave").length);
            // Waits 1100 ms rather than the default 100 ms, giving any leftover dummy thread time
            // to add a bundle.
            assertNoMoreData(1100);
            // nor does deinitialize
            handler.startReceivingData();
            handler.deinitialize();
            assertNoMoreData(1100);
        } finally {
            InternalEcgHandler.TEST_FLAG = false;
        }
    }
}
