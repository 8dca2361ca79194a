// Replacement for the SHAP protocol library's heart-rate monitor messages (see ShapCommon).
package com.sec.dmc.hsl.android.shap;

public class ShapHeartRateMonitorMessage {

    private static final byte MESSAGE_TYPE = 3;

    public static class ShapMsgHrmHeartRate extends ShapCommon.ShapMsgHeader {
        public int mMeanHR;
        public int mStatus;

        public ShapMsgHrmHeartRate(byte[] arrMessage) {
            super(arrMessage);
            if (arrMessage != null) {
                mMeanHR = arrMessage[4] & 0xFF;
                mStatus = arrMessage[5] & 0xFF;
            }
        }
    }

    /**
     * Reads a heart-rate monitor message (type 3) into its class; null for any other type.
     */
    public static ShapCommon.ShapMsgHeader parseMessage(byte[] arrMessage) {
        if (arrMessage[0] != MESSAGE_TYPE) {
            return null;
        }
        if (arrMessage[2] == 0x50) {
            return new ShapMsgHrmHeartRate(arrMessage);
        }
        return new ShapCommon.ShapMsgHeader(arrMessage);
    }
}

