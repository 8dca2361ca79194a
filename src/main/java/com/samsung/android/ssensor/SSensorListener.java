/*
 * Callback a registered listener gets with each block of received bytes and its length.
 */
package com.samsung.android.ssensor;

public interface SSensorListener {

    void onDataReceived(byte[] data, int length);
}
