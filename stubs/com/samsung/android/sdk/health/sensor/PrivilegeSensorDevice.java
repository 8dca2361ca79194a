// Stand-in for the sensor service's device type: the service itself is not rebuilt here.
package com.samsung.android.sdk.health.sensor;

public class PrivilegeSensorDevice {

    public static class Response {
    }
}
