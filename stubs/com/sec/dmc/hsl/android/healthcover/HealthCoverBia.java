// Replacement for the health cover processing library's body-fat part: it only needs to exist,
// since nothing runs a body-fat measurement.
package com.sec.dmc.hsl.android.healthcover;

public class HealthCoverBia extends HealthCoverBase {

    public static class HealthCoverUserInfo {
        public enum Gender { MALE, FEMALE }

        public HealthCoverUserInfo(Gender gender, int age, float height, float weight) {
        }
    }

    public HealthCoverBia(HealthCoverUserInfo userInfo, int fs, float coefA, float coefB) {
        super(fs, coefA, coefB);
    }
}
