// Replacement for the SHAP protocol library's standard messages (see ShapCommon).
package com.sec.dmc.hsl.android.shap;

import java.nio.ByteBuffer;

public class ShapStandardMessage {

    public static class ShapMsgCommonDataRequest extends ShapCommon.ShapMsgHeader {
        public byte mRequestType;
        public byte mRequestMessageID;
        public byte mRequestFlag;
        public byte mTransmissionMode;
        public short mTransmissionInterval;
        public short mSupplement1;
        public short mSupplement2;

        public ShapMsgCommonDataRequest(byte[] arrMessage) {
            super(arrMessage);
            if (arrMessage != null) {
                ByteBuffer buf = ShapCommon.body(arrMessage);
                mRequestType = buf.get();
                mRequestMessageID = buf.get();
                mRequestFlag = buf.get();
                mTransmissionMode = buf.get();
                mTransmissionInterval = buf.getShort();
                mSupplement1 = buf.getShort();
                mSupplement2 = buf.getShort();
            }
        }

        @Override
        protected void writeBody(ByteBuffer buf) {
            buf.put(mRequestType).put(mRequestMessageID).put(mRequestFlag).put(mTransmissionMode);
            buf.putShort(mTransmissionInterval).putShort(mSupplement1).putShort(mSupplement2);
        }
    }

    public static class ShapCommonRawdataRequest extends ShapCommon.ShapMsgHeader {
        public byte mNumberOfChannel;
        private final byte[] mChannelInfo = new byte[5 * 3];

        public ShapCommonRawdataRequest(byte[] arrMessage) {
            super(arrMessage);
            if (arrMessage != null) {
                ByteBuffer buf = ShapCommon.body(arrMessage);
                mNumberOfChannel = buf.get();
                buf.get(mChannelInfo, 0, mNumberOfChannel * 3);
            }
        }

        public void setChannelInfo(int nIndex, byte cChannelID, byte cInfo1, byte cInfo2) {
            mChannelInfo[nIndex * 3] = cChannelID;
            mChannelInfo[nIndex * 3 + 1] = cInfo1;
            mChannelInfo[nIndex * 3 + 2] = cInfo2;
        }

        @Override
        protected void writeBody(ByteBuffer buf) {
            buf.put(mNumberOfChannel).put(mChannelInfo, 0, mNumberOfChannel * 3);
        }
    }

    public static class ShapCtlMsgCommonChangeStatus extends ShapCommon.ShapMsgHeader {
        public byte mPowerMode;
        public byte mStatus;

        public ShapCtlMsgCommonChangeStatus(byte[] arrMessage) {
            super(arrMessage);
            if (arrMessage != null) {
                mPowerMode = arrMessage[4];
                mStatus = arrMessage[5];
            }
        }

        @Override
        protected void writeBody(ByteBuffer buf) {
            buf.put(mPowerMode).put(mStatus);
        }
    }

    public static class ShapMsgCommonProductInfo extends ShapCommon.ShapMsgHeader {
        public ShapMsgCommonProductInfo(byte[] arrMessage) {
            super(arrMessage);
        }
    }

    public static class ShapMsgCommonRespond extends ShapCommon.ShapMsgHeader {
        public int mRespond;

        public ShapMsgCommonRespond(byte[] arrMessage) {
            super(arrMessage);
            if (arrMessage != null) {
                mRespond = ShapCommon.body(arrMessage).getShort() & 0xFFFF;
            }
        }
    }

    public static class ShapMsgCommonExtraList extends ShapCommon.ShapMsgHeader {
        public ShapMsgCommonExtraList(byte[] arrMessage) {
            super(arrMessage);
        }
    }
}
