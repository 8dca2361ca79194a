/*
 * Checks that printHex logs under its tag as lowercase two-digit hex, each byte preceded by a
 * space, eight bytes to a line. The ten bytes here give lines of 8 and 2, and 0xff prints as "ff".
 * ShadowLog captures the log lines.
 */
package com.sec.android.service.health.sensor.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthCoverProtocolTest {

    @Test
    public void printHexLogsEightBytesToALine() {
        HealthCoverProtocol.printHex(new byte[] {0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x7e, (byte) 0xff});
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[HealthSensor]HealthCoverProtocol")) {
            lines.add(item.msg);
        }
        assertEquals(List.of(" 00 01 02 03 04 05 06 07", " 7e ff"), lines);
    }
}
