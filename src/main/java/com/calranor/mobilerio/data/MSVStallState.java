/*
 * Records one stall as two server timestamps, each read from a JSON object's "ts" field.
 * fromJSONObject stores the start, and getDelayFromStallEnd must be called later on the same
 * object to store the end and return the gap. Both values travel through parcels in start, end
 * order.
 */
package com.calranor.mobilerio.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVStallState implements Parcelable {
    
    private long timeStampStart;
    
    private long timeStampEnd;
    
    public MSVStallState() {
        super();
    }
    
    public MSVStallState(Parcel source) {
        this.timeStampStart = source.readLong();
        this.timeStampEnd = source.readLong();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static MSVStallState fromJSONObject(JSONObject stallRawData) {
        MSVStallState stallState = new MSVStallState();
        
        try {
            // If "ts" is missing or not a number, the exception is printed and the start stays 0.
            stallState.timeStampStart = stallRawData.getLong("ts");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        
        return stallState;
    }
    
    public int getDelayFromStallEnd(JSONObject stallRawData) {
        int delay = 0;
        try {
            timeStampEnd = stallRawData.getLong("ts");
            // The difference is cast to int, so a start of 1000 and an end of 1750 give a delay of
            // 750. On a JSON error, 0 is returned and the end is left unchanged.
            delay = (int) (timeStampEnd - timeStampStart);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return delay;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timeStampStart);
        dest.writeLong(timeStampEnd);
    }
    
    public static final Parcelable.Creator<MSVStallState> CREATOR = new Parcelable.Creator<MSVStallState>() {
        public MSVStallState createFromParcel(Parcel in) {
            return new MSVStallState(in);
        }

        public MSVStallState[] newArray(int size) {
            return new MSVStallState[size];
        }
    };
    
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "startTime: %d, endTime: %d, length: %d", timeStampStart, timeStampEnd, timeStampEnd - timeStampStart);
    }
    
    public long getStallBegin() {
        return this.timeStampStart;
    }
    
    public long getStallEnd() {
        return this.timeStampEnd;
    }
}
