// Replacement for the health cover processing library, which is not served: the channel's
// sampling frequency and its coefficients (value = a x raw + b).
package com.sec.dmc.hsl.android.healthcover;

public class HealthCoverBase {

    private final int mFs;
    private final float mCoefA;
    private final float mCoefB;

    public HealthCoverBase(int fs, float coefA, float coefB) {
        mFs = fs;
        mCoefA = coefA;
        mCoefB = coefB;
    }

    public int getFs() {
        return mFs;
    }

    public float getCoefA() {
        return mCoefA;
    }

    public float getCoefB() {
        return mCoefB;
    }
}
