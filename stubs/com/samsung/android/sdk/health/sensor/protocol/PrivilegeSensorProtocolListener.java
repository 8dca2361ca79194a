// Stand-in for the sensor service's protocol callback interface: what a protocol calls on its handler.
package com.samsung.android.sdk.health.sensor.protocol;

import android.os.Bundle;

public interface PrivilegeSensorProtocolListener {

    void onDataStarted(int dataType);

    void onDataStopped(int dataType, int errorCode);

    void onDataReceived(Bundle data, Bundle extra);

    int sendRawData(byte[] rawData);
}
