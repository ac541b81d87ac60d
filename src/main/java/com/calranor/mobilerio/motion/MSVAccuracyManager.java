/*
 * Counts samples in four accuracy categories (indices 0–3) and gives each category's share of all
 * counted samples.
 */
package com.calranor.mobilerio.motion;

public class MSVAccuracyManager {

    public long values[];
    public long sum;

    public MSVAccuracyManager() {
        values = new long[4];
        sum = 0;
    }

    public void addSample(int cat) {
        values[cat]++;
        sum++;
    }

    public double getAverage(int cat) {
        return (values[cat]/(double)sum);
    }
}
