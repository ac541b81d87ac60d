/*
 * Pairs a func name with its JSON payload so the pair can travel as an Intent extra. Parcelling
 * writes the name and the JSON as text, and reading parses the text back. If parsing fails, the
 * stack trace is printed and the payload stays null.
 */
package com.calranor.dance.JustDance.network;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVJSONEvent implements Parcelable {

	private String eventName;
	private JSONObject json;

	public MSVJSONEvent(String eventName, JSONObject json) {
		this.eventName = eventName;
		this.json = json;
	}

	public MSVJSONEvent(Parcel source) {
		eventName = source.readString();
		try {
			json = new JSONObject(source.readString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject getJSONObject() {
		return json;
	}
	
	public String getEventName() {
		return eventName;
	}
	
	public boolean matches(String event) {
		// Exact, case-sensitive comparison with the stored func name.
		return eventName.equals(event);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(eventName);
		dest.writeString(json.toString());
	}
	
	public static final Parcelable.Creator<MSVJSONEvent> CREATOR = new Parcelable.Creator<MSVJSONEvent>() {
        @Override
		public MSVJSONEvent createFromParcel(Parcel source) {
            return new MSVJSONEvent(source);
        }

        @Override
		public MSVJSONEvent[] newArray(int size) {
            return new MSVJSONEvent[size];
        }
    };
}
