/*
 * Measures a stall from the "ts" fields of two JSON messages. fromJSONObject creates the state and
 * stores the start, and getDelayFromStallEnd on the same instance later stores the end and returns
 * the difference. Both timestamps cross Parcel boundaries, start first and then end.
 */
package com.calranor.dance.JustDance.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVStallState implements Parcelable {

	private long timeStampStart;
	private long timeStampEnd;	
	
	public MSVStallState(){
		
	}
	
	/**
	 * Reads the fields in the same order that writeToParcel writes them. Changing one order
	 * without the other swaps start and end.
	 */
	public MSVStallState(Parcel source) {
		this.timeStampStart = source.readLong();
		this.timeStampEnd = source.readLong();
	}
	
	public int describeContents() {
		return 0;
	}
	
    public static final Parcelable.Creator<MSVStallState> CREATOR = new Parcelable.Creator<MSVStallState>() {

        public MSVStallState createFromParcel(Parcel source) {
            return new MSVStallState(source);
        }

        public MSVStallState[] newArray(int size) {
            return new MSVStallState[size];
        }
    };

    /**
     * If "ts" is missing or is not a long, the stack trace is printed and the start stays 0.
     */
    public static MSVStallState fromJSONObject(JSONObject object){
    	MSVStallState newStall = new MSVStallState();
    	try {
    		newStall.timeStampStart = object.getLong("ts");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return newStall;
    }
    
    /**
     * Returns end minus start, in the units of "ts", for example 1000 and 1250 give 250. The long
     * result is cast to int, so larger gaps wrap. If "ts" fails, it returns 0 and leaves the end
     * unchanged.
     */
    public int getDelayFromStallEnd(JSONObject object){
    	int delay = 0;
    	try {
    		this.timeStampEnd = object.getLong("ts");
    		delay = (int)(this.timeStampEnd - this.timeStampStart);
		} catch (JSONException e) {
			e.printStackTrace();
		} 	
    	return delay;
    }
    
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.timeStampStart);
		dest.writeLong(this.timeStampEnd);		
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "startTime: %d, endTime: %d, length: %d", 
				this.timeStampStart, this.timeStampEnd, this.timeStampEnd - this.timeStampStart);
	}
	
	public long getStallBegin() {
		return timeStampStart;
	}

	public long getStallEnd() {
		return timeStampEnd;
	}
}
