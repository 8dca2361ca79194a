/*
 * Checks that SSensorManager passes a cover reply to the first ECG listener only. It builds a
 * product-info data request, writes it and counts what each listener has received. It then
 * unregisters that listener, writes again and finds no new data for either one. The second
 * registration receives nothing at any point.
 */
package com.samsung.android.ssensor;

import static org.junit.Assert.assertEquals;

import com.sec.dmc.hsl.android.shap.ShapCommon;
import com.sec.dmc.hsl.android.shap.ShapStandardMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SSensorManagerTest {

    /**
     * Keeps each buffer as passed and ignores length, so the assertions read the frame bytes
     * directly.
     */
    private static class Received implements SSensorListener {
        final List<byte[]> data = new ArrayList<byte[]>();

        public void onDataReceived(byte[] buffer, int length) {
            data.add(buffer);
        }
    }

    @Test
    public void oneListenerGetsTheCoverDataUntilUnregistered() {
        // Names the frames file that HealthCoverManager plays as the cover, for both requests
        // below.
        System.setProperty("healthcover.frames", "src/test/resources/cover-ecg.txt");
        ShapStandardMessage.ShapMsgCommonDataRequest request = new ShapStandardMessage.ShapMsgCommonDataRequest(null);
        // Request ID 0x01 asks for product info, which HealthCoverManager answers at once from the
        // file's frames with that message ID.
        request.mRequestMessageID = 0x01;
        // The frame is 0x7E, a two-byte length, the message and a one-byte checksum.
        byte[] productInfoRequest = ShapCommon.makeDataPacket(request.makeMessage());
        Received first = new Received();
        Received second = new Received();
        SSensorManager manager = SSensorManager.getSSensorManager();
        manager.registerListener(first, SSensorManager.TYPE_ECG);
        manager.registerListener(second, SSensorManager.TYPE_ECG);

        // The assertions that follow at once assume the reply is delivered before writeData
        // returns.
        manager.writeData(productInfoRequest, SSensorManager.TYPE_ECG);
        assertEquals(1, first.data.size());
        // Offsets 3 to 19 skip the 0x7E byte and the two length bytes and take the first 16
        // message bytes, the minimum message size. Parsing them gives message ID 0x01.
        assertEquals(0x01, ShapCommon.parseCommonMessage(Arrays.copyOfRange(first.data.get(0), 3, 19)).mMessageID);
        assertEquals(0, second.data.size());

        manager.unregisterListener(first);
        // With the first listener gone, the second still gets nothing, so both counts stay as they
        // were.
        manager.writeData(productInfoRequest, SSensorManager.TYPE_ECG);
        assertEquals(1, first.data.size());
        assertEquals(0, second.data.size());
    }
}
