// Stand-in for the sensor service's private device type: the service itself is not rebuilt here.
package com.samsung.android.sdk.health.sensor._private;

public class _PrivilegeSensorDevice {
}
