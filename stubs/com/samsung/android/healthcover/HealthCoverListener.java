// Stand-in for the phone's health cover listener: what the cover calls with the bytes it sends.
package com.samsung.android.healthcover;

public interface HealthCoverListener {

    void onDataReceived(byte[] buffer, int size);
}
