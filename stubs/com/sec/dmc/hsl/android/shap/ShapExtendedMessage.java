// Replacement for the SHAP protocol library's extended messages (see ShapCommon).
package com.sec.dmc.hsl.android.shap;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ShapExtendedMessage {

    public static class ShapExtMsgComonProductInfomation extends ShapCommon.ShapMsgHeader {
        public String mManufacturer;
        public String mProductSN;

        public ShapExtMsgComonProductInfomation(byte[] arrMessage) {
            super(arrMessage);
            if (arrMessage != null) {
                ByteBuffer buf = ShapCommon.body(arrMessage);
                mManufacturer = readString(buf);
                mProductSN = readString(buf);
            }
        }

        private static String readString(ByteBuffer buf) {
            int nStart = buf.position();
            while (buf.get() != 0) {
            }
            return new String(buf.array(), nStart, buf.position() - 1 - nStart, StandardCharsets.US_ASCII);
        }
    }

    public static class ShapChannelFormat {
        public int mChannelID;
        public short mType;
        public short mSource;
        public float mSamplingFreq;
        public float mCoeff_a;
        public float mCoeff_b;
    }

    public static class ShapExtMsgCommonRawDataFormat extends ShapCommon.ShapMsgHeader {
        public ShapChannelFormat[] mChannelFormat = new ShapChannelFormat[0];

        public ShapExtMsgCommonRawDataFormat(byte[] arrMessage) {
            super(arrMessage);
            if (arrMessage != null) {
                ByteBuffer buf = ShapCommon.body(arrMessage);
                mChannelFormat = new ShapChannelFormat[buf.get() & 0xFF];
                for (int i = 0; i < mChannelFormat.length; i++) {
                    ShapChannelFormat format = new ShapChannelFormat();
                    format.mChannelID = buf.get() & 0xFF;
                    format.mType = (short) (buf.get() & 0xFF);
                    format.mSource = (short) (buf.get() & 0xFF);
                    format.mSamplingFreq = buf.getFloat();
                    format.mCoeff_a = buf.getFloat();
                    format.mCoeff_b = buf.getFloat();
                    mChannelFormat[i] = format;
                }
            }
        }

        /**
         * Returns the ID of the first channel of the given type and source, or -1.
         */
        public int getChannelIDByType(int nType, short nSource) {
            for (ShapChannelFormat format : mChannelFormat) {
                if (format.mType == nType && format.mSource == nSource) {
                    return format.mChannelID;
                }
            }
            return -1;
        }

        public ShapChannelFormat getChannelFormatById(int nChannelID) {
            for (ShapChannelFormat format : mChannelFormat) {
                if (format.mChannelID == nChannelID) {
                    return format;
                }
            }
            return null;
        }
    }

    public static class ShapExtMsgCommonRawData extends ShapCommon.ShapMsgHeader {
        public int mNumberOfChannel;
        public int[] mChannelID;
        private short[][] mRawData;

        public ShapExtMsgCommonRawData(byte[] arrMessage) {
            super(arrMessage);
            if (arrMessage != null) {
                ByteBuffer buf = ShapCommon.body(arrMessage);
                mNumberOfChannel = buf.get() & 0xFF;
                mChannelID = new int[mNumberOfChannel];
                mRawData = new short[mNumberOfChannel][];
                for (int i = 0; i < mNumberOfChannel; i++) {
                    mChannelID[i] = buf.get() & 0xFF;
                    mRawData[i] = new short[buf.get() & 0xFF];
                    buf.asShortBuffer().get(mRawData[i]);
                    buf.position(buf.position() + mRawData[i].length * 2);
                }
            }
        }

        /**
         * Returns the samples of the given channel, or null when the message has none of it.
         */
        public int[] convertRawDataToInt32(int nChannelID) {
            for (int i = 0; i < mNumberOfChannel; i++) {
                if (mChannelID[i] == nChannelID) {
                    int[] arrData = new int[mRawData[i].length];
                    for (int j = 0; j < arrData.length; j++) {
                        arrData[j] = mRawData[i][j];
                    }
                    return arrData;
                }
            }
            return null;
        }
    }
}
