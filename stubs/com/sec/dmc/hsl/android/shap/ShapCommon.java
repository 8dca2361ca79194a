// Replacement for the SHAP protocol library, which is not served: frames and messages as the
// health cover speaks them.
// A frame: 0x7E, message length (2 bytes), the message, checksum (the low byte of the sum of the
// message bytes). A message: type (0 common, 3 heart-rate monitor), invoke ID, message ID, flag,
// then its body, zero-padded to at least 16 bytes. Numbers are big-endian, floats IEEE 754.
package com.sec.dmc.hsl.android.shap;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ShapCommon {

    private static final byte FRAME_START = 0x7E;
    static final int MIN_MESSAGE_LENGTH = 16;

    private byte[] mBuffer = new byte[0];

    public static class ShapMsgHeader {
        public byte mMessageType;
        public byte mInvokeID;
        public byte mMessageID;
        public byte mMessageFlag;

        public ShapMsgHeader(byte[] arrMessage) {
            if (arrMessage != null) {
                mMessageType = arrMessage[0];
                mInvokeID = arrMessage[1];
                mMessageID = arrMessage[2];
                mMessageFlag = arrMessage[3];
            }
        }

        public byte[] makeMessage() {
            ByteBuffer buf = ByteBuffer.allocate(256);
            buf.put(mMessageType).put(mInvokeID).put(mMessageID).put(mMessageFlag);
            writeBody(buf);
            return Arrays.copyOf(buf.array(), Math.max(MIN_MESSAGE_LENGTH, buf.position()));
        }

        protected void writeBody(ByteBuffer buf) {
        }
    }

    static ByteBuffer body(byte[] arrMessage) {
        return ByteBuffer.wrap(arrMessage, 4, arrMessage.length - 4);
    }

    public static byte[] makeDataPacket(byte[] arrMessage) {
        ByteBuffer buf = ByteBuffer.allocate(arrMessage.length + 4);
        buf.put(FRAME_START).putShort((short) arrMessage.length).put(arrMessage).put(checksum(arrMessage, 0, arrMessage.length));
        return buf.array();
    }

    private static byte checksum(byte[] arrData, int nOffset, int nLength) {
        int nSum = 0;
        for (int i = nOffset; i < nOffset + nLength; i++) {
            nSum += arrData[i];
        }
        return (byte) nSum;
    }

    public void addDataToBuffer(byte[] arrData) {
        byte[] arrNew = Arrays.copyOf(mBuffer, mBuffer.length + arrData.length);
        System.arraycopy(arrData, 0, arrNew, mBuffer.length, arrData.length);
        mBuffer = arrNew;
    }

    public int getReceivedBufferSize() {
        return mBuffer.length;
    }

    /**
     * Takes the next whole message out of the buffer, or returns null while none is complete.
     */
    public byte[] getMessage() {
        while (true) {
            int nStart = 0;
            while (nStart < mBuffer.length && mBuffer[nStart] != FRAME_START) {
                nStart++;
            }
            mBuffer = Arrays.copyOfRange(mBuffer, nStart, mBuffer.length);
            if (mBuffer.length < 3) {
                return null;
            }
            int nLength = ByteBuffer.wrap(mBuffer, 1, 2).getShort() & 0xFFFF;
            if (mBuffer.length < nLength + 4) {
                return null;
            }
            byte[] arrMessage = Arrays.copyOfRange(mBuffer, 3, 3 + nLength);
            boolean bValid = checksum(mBuffer, 3, nLength) == mBuffer[3 + nLength];
            mBuffer = Arrays.copyOfRange(mBuffer, nLength + 4, mBuffer.length);
            if (bValid) {
                return arrMessage;
            }
        }
    }

    /**
     * Reads a common message (type 0) into its class; null for any other type.
     */
    public static ShapMsgHeader parseCommonMessage(byte[] arrMessage) {
        if (arrMessage[0] != 0) {
            return null;
        }
        switch (arrMessage[2]) {
            case 0x00:
                return new ShapStandardMessage.ShapMsgCommonDataRequest(arrMessage);
            case 0x01:
                return new ShapStandardMessage.ShapMsgCommonProductInfo(arrMessage);
            case 0x07:
                return new ShapStandardMessage.ShapCommonRawdataRequest(arrMessage);
            case 0x0A:
                return new ShapStandardMessage.ShapMsgCommonRespond(arrMessage);
            case 0x0C:
                return new ShapStandardMessage.ShapMsgCommonExtraList(arrMessage);
            case 0x21:
                return new ShapStandardMessage.ShapCtlMsgCommonChangeStatus(arrMessage);
            case 0x30:
                return new ShapExtendedMessage.ShapExtMsgComonProductInfomation(arrMessage);
            case 0x31:
                return new ShapExtendedMessage.ShapExtMsgCommonRawDataFormat(arrMessage);
            case 0x32:
                return new ShapExtendedMessage.ShapExtMsgCommonRawData(arrMessage);
            default:
                return new ShapMsgHeader(arrMessage);
        }
    }
}
