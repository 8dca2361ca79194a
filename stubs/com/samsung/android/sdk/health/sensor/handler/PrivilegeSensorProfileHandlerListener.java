// Stand-in for the sensor service's callback interface: the service implements it to hear from a handler.
package com.samsung.android.sdk.health.sensor.handler;

import android.os.Bundle;

public interface PrivilegeSensorProfileHandlerListener {

    void onDataStarted(int dataType, int errorCode);

    void onDataStopped(int dataType, int errorCode);

    void onDataReceived(int dataType, Bundle data);

    void onDataReceived(int dataType, Bundle[] data);
}
