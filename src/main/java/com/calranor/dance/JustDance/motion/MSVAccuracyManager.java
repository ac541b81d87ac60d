/*
 * Counts samples in four buckets and gives each bucket's share of the total. value must be 0 to 3.
 * Before any sample, 0/0 gives NaN.
 */
package com.calranor.dance.JustDance.motion;

public class MSVAccuracyManager
{

    public long[] values = new long[4];
    public long sum = 0;
    public void addSample(final int value)
    {
		this.values[value]++;
		this.sum++;
	}
    public double getAverage(final int value)
    {
		return (double)this.values[value]/(double)this.sum;
	}
    
}
