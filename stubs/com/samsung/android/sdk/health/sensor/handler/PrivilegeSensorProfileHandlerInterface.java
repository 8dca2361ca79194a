// Stand-in for the sensor service's handler interface: what the service calls on a handler.
package com.samsung.android.sdk.health.sensor.handler;

import android.content.Context;

import com.samsung.android.sdk.health.sensor._private._PrivilegeSensorDevice;

public interface PrivilegeSensorProfileHandlerInterface {

    int initialize(Context context, PrivilegeSensorProfileHandlerListener profileHandlerListener, _PrivilegeSensorDevice device, Object extraData);

    int startReceivingData();

    int stopReceivingData();

    int sendRawData(byte[] rawData);

    void deinitialize();
}
