// Replacement for the health cover processing library's ECG part: a 0.5 Hz high-pass and a 40 Hz
// low-pass filter, the end of a measurement after 30 s of samples, and the mean heart rate.
package com.sec.dmc.hsl.android.healthcover;

import java.util.ArrayList;

public class HealthCoverEcg extends HealthCoverBase {

    private static final int RESULT_CONTINUE = 1;
    private static final int RESULT_FINISHED = 255;
    private static final int MEASUREMENT_SECONDS = 30;

    public final Filter mEcgHPF;
    public final Filter mEcgLPF;
    /** The samples that processEcgData has taken. */
    public int mPacketCount = 0;
    private final ArrayList<Double> mRRIs = new ArrayList<Double>();

    /** A first-order RC filter, high-pass or low-pass, for the sampling frequency given. */
    public static class Filter {
        private final boolean mHighPass;
        private final double mAlpha;
        private double mPrevIn = 0;
        private double mPrevOut = 0;

        Filter(boolean highPass, double cutoffHz, int fs) {
            double rc = 1 / (2 * Math.PI * cutoffHz);
            double dt = 1.0 / fs;
            mHighPass = highPass;
            mAlpha = highPass ? rc / (rc + dt) : dt / (rc + dt);
        }

        public double filter(double in) {
            mPrevOut = mHighPass ? mAlpha * (mPrevOut + in - mPrevIn) : mPrevOut + mAlpha * (in - mPrevOut);
            mPrevIn = in;
            return mPrevOut;
        }
    }

    public HealthCoverEcg(int fs, float coefA, float coefB) {
        super(fs, coefA, coefB);
        mEcgHPF = new Filter(true, 0.5, fs);
        mEcgLPF = new Filter(false, 40, fs);
    }

    /**
     * Counts the samples; returns RESULT_FINISHED once 30 s of them are in, else RESULT_CONTINUE.
     */
    public int processEcgData(int[] arrRawData) {
        mPacketCount += arrRawData.length;
        return mPacketCount >= MEASUREMENT_SECONDS * getFs() ? RESULT_FINISHED : RESULT_CONTINUE;
    }

    /** Keeps an R-R interval in ms. */
    public void addRRI(double dbRRI) {
        mRRIs.add(dbRRI);
    }

    /** 60000 over the mean R-R interval, 0 with none. */
    public double getMeanHR() {
        if (mRRIs.isEmpty()) {
            return 0;
        }
        double dbSum = 0;
        for (double dbRRI : mRRIs) {
            dbSum += dbRRI;
        }
        return 60000 / (dbSum / mRRIs.size());
    }
}
