package com.calranor.mobilerio.network;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to store and parcel JSON data between calls. It implements the Parcelable 
 * interface.
 */
public class MSVJSONEvent implements Parcelable {

    /*
     * A string identifier that identifies the type and handling requirements for the JSONObject.
     */
    private String eventName;

    /*
     * A JSONObject that holds the data.
     */
    private JSONObject json;

    public MSVJSONEvent(String eventName, JSONObject json) {
        this.eventName = eventName;
        this.json = json;
    }

    /*
     * A simple constructor that takes a parcel, allowing the event to be rebuilt from it.
     * 
     * @param source - The parcel used to transfer the data.
     */
    public MSVJSONEvent(Parcel source) {
        // The read order must mirror writeToParcel: the event name first, then the JSON text.
        eventName = source.readString();
        try {
            // If the text does not parse, json stays null and getJSONObject returns null.
            json = new JSONObject(source.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /*
     * A static CREATOR field that generates instances of the 
     * Parcelable class from a Parcel.
     */
    public static final Parcelable.Creator<MSVJSONEvent> CREATOR
         = new Parcelable.Creator<MSVJSONEvent>(){

        public MSVJSONEvent createFromParcel(Parcel in) {
            return new MSVJSONEvent(in);
        }

        public MSVJSONEvent[] newArray(int size) {
            return new MSVJSONEvent[size];
        }
    };
    
    /* 
     * @return JSONObject - The data object.
     */
    public JSONObject getJSONObject() {
        return json;
    }

    /* 
     * @return String - The event name.
     */
    public String getEventName() {
        return eventName;
    }
    
    /* 
     * Matches this event to an event specified by the caller parameter.
     * 
     * @param event - The event to be matched.
     * 
     * @return boolean - True if event names match, false otherwise.
     */
    public boolean matches(String event) {
        // A null argument gives false; a null eventName would throw.
        return eventName.equals(event);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventName);
        // The JSON is carried as its string form and parsed again in the Parcel constructor.
        dest.writeString(json.toString());  
    }
}
