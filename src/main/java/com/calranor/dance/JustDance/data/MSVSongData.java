/*
 * Holds the timing and options of one song session, built from a server JSON message by
 * fromJSONObject and passed between Android components as a Parcelable. When the message gives no
 * positive start time, setInitialSongStart registers a local broadcast receiver. When the
 * receiver's broadcast arrives, it rebuilds both start times from the stored server timestamp and
 * the delivered clock offset, then unregisters itself. Access to songStart goes through accessors
 * synchronized on the instance.
 */
package com.calranor.dance.JustDance.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.network.MSVJSONEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVSongData implements Parcelable{
	private String songIdent;
	private String racetrackColor;
	private long initialSongStart;
	private long songStart;
	private long serverTimeWhenSongStarted;
	private int coachNumber;
	private int serverSongNumber; 
	/**
	 * Both flags default to true, matching the defaults fromJSONObject uses when their keys are
	 * absent.
	 */
	private boolean reportScore = true;
	private boolean enableVideoRec = true;
	
	public MSVSongData() {
		// Required empty constructor
	}

	public static final Creator<MSVSongData> CREATOR = new Creator<MSVSongData>() {
		public MSVSongData createFromParcel(Parcel in) {
			return new MSVSongData(in);
		}

		public MSVSongData[] newArray(int size) {
			return new MSVSongData[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
	 * every later value. Booleans travel as ints, nonzero meaning true. This constructor never
	 * calls setInitialSongStart, so a copy made while waiting for sync does not register a
	 * receiver and keeps its unadjusted times.
	 */
	public MSVSongData(Parcel in) {
		songIdent = in.readString();
		racetrackColor = in.readString();
		initialSongStart = in.readLong();
		songStart = in.readLong();
		serverTimeWhenSongStarted = in.readLong();
		coachNumber = in.readInt();
		serverSongNumber = in.readInt();
		reportScore = in.readInt() != 0;
		enableVideoRec = in.readInt() != 0;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(songIdent);
		out.writeString(racetrackColor);
		out.writeLong(initialSongStart);
		out.writeLong(songStart);
		out.writeLong(serverTimeWhenSongStarted);
		out.writeInt(coachNumber);
		out.writeInt(serverSongNumber);
		out.writeInt(reportScore ? 1 : 0);
		out.writeInt(enableVideoRec ? 1 : 0);
	}

	public static MSVSongData fromJSONObject(JSONObject jsonObject) {
		MSVSongData songData = new MSVSongData();
		try {
			// optLong yields 0 for a missing key, and setInitialSongStart then waits for the sync
			// broadcast.
			long diff = jsonObject.optLong("songStart");
			songData.setSongIdent(jsonObject.getString("songName"));
			if(jsonObject.has("racetrackColor")) {
				songData.setRacetrackColor(jsonObject.getString("racetrackColor"));
			}			
			songData.setInitialSongStart(diff);
			// Example: songStart 1000 and videoDelay 200 give initialSongStart 1000 and songStart
			// 1200.
			diff += jsonObject.getInt("videoDelay");
			songData.setSongStart(diff);
			songData.setCoachNumber(jsonObject.getInt("coachNbr"));
			songData.setServerSongNumber(jsonObject.optInt("songNr", 0));
			songData.setReportScore(jsonObject.optBoolean("reportScore", true));
			songData.enableVideoRec = jsonObject.optBoolean("enableVideoRec", true);
			songData.serverTimeWhenSongStarted = jsonObject.optLong("serverTimeWhenSongStarted");
		} catch(JSONException e) {
			e.printStackTrace();
			// A missing songName, videoDelay or coachNbr throws here; the ident becomes an empty
			// string, and fields assigned before the throw keep their values.
			songData.setSongIdent("");
		}
		return songData;
	}

	/**
	 * The receiver unregisters itself after its first delivery, so each registration handles one
	 * broadcast.
	 */
	private void waitForSyncComplete() {
		LocalBroadcastManager mgr = LocalBroadcastManager
				.getInstance(MSVApplication.getContext());
		mgr.registerReceiver(onSongStarted, new IntentFilter(
				"kNotifConnectedToServer"));
	}

	private BroadcastReceiver onSongStarted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MSVJSONEvent event = intent.getParcelableExtra("data");
			JSONObject data = event.getJSONObject();
			long clockOffset = data.optLong("clockOffset");
			// Example: serverTimeWhenSongStarted 5000 and clockOffset 30 give initialSongStart
			// 5030, and a songStart of 200 (the video delay alone) becomes 5230.
			initialSongStart = serverTimeWhenSongStarted + clockOffset;
			songStart += initialSongStart;
			LocalBroadcastManager mgr = LocalBroadcastManager
					.getInstance(MSVApplication.getContext());
			mgr.unregisterReceiver(onSongStarted);
		}
	};

	public String getSongIdent() {
		return songIdent;
	}

	private void setSongIdent(String songIdent) {
		this.songIdent = songIdent;
	}
	
	private void setRacetrackColor(String racetrackColor) {
		this.racetrackColor = racetrackColor;
	}
	
	/**
	 * A value of zero or less marks the start as unknown and defers it to the sync broadcast.
	 */
	private void setInitialSongStart(long initalSongStart) {
		this.initialSongStart = initalSongStart;
		if(initialSongStart <= 0) {
			waitForSyncComplete();
		}
	}

	public long getInitialSongStart() {
		return initialSongStart;
	}

	public synchronized long getSongStart() {
		return songStart;
	}

	public synchronized void setSongStart(long songStart) {
		this.songStart = songStart;
	}

	public int getCoachNumber() {
		return coachNumber;
	}

	private void setCoachNumber(int coachNumber) {
		this.coachNumber = coachNumber;
	}

	public int getServerSongNumber() {
		return serverSongNumber;
	}

	private void setServerSongNumber(int songNumber) {
		this.serverSongNumber = songNumber;
	}

	public boolean getReportScore() {
		return this.reportScore;
	}

	public void setReportScore(boolean aReport) {
		this.reportScore = aReport;
	}
	
	public boolean enableVideoRec() {
		return this.enableVideoRec;
	}
	
	public long getServerTimeWhenSongStarted() {
		return serverTimeWhenSongStarted;
	}

	public String getRacetrackColor() {
		return racetrackColor;
	}
	
	
}
