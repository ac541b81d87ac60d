package com.calranor.mobilerio.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the data for a specific song
 */
public class MSVSongData implements Parcelable {

    /** The string identifier for the song */
    private String songIdent;

    /** The start time of the song as received, without the video delay. */
    private long initialSongStart;

    /** The start time of the song.  Use a synchronized getter to get this. */
    private long songStart;

    /** The coach number */
    private int coachNumber;

    /** Server keeps track of songs by integer. */
    private int serverSongNumber;
    
    /** Whether the score of this song is reported */
    private boolean reportScore = true;

    /**
     * Whether video recording is enabled for this song. It defaults to true when the server omits
     * it.
     */
    private boolean enableVideoRec = true;
    
    /**
     * Creates an empty song data.
     */
    public MSVSongData() {
        super();
    }
    
    private void setSongIdent(String songIdent) {
        this.songIdent = songIdent;
    }
    
    private void setInitialSongStart(long songStart) {
        this.initialSongStart = songStart;
    }

    /**
     * songStart is read and written under the object lock, paired with getSongStart, because it
     * can be changed after parsing.
     */
    public synchronized void setSongStart(long songStart) {
        this.songStart = songStart;
    }
    
    private void setCoachNumber(int coachNumber) {
        this.coachNumber = coachNumber;
    }

    public String getSongIdent() {
        return songIdent;
    }
    
    public long getInitialSongStart() {
        return initialSongStart;
    }

    public synchronized long getSongStart() {
        return songStart;
    }
    
    public int getCoachNumber() {
        return coachNumber;
    }

	public int getServerSongNumber() {
		return serverSongNumber;
	}

	private void setServerSongNumber(int serverSongNumber) {
		this.serverSongNumber = serverSongNumber;
	}
	
    public boolean reportScore() {
    	return reportScore;
    }
    
    public boolean enableVideoRec() {
    	return enableVideoRec;
    }
    
    /**
     * Constructs a song from a given json object from the server.
     * @param song The json object from the server that represents the song
     */
    public static MSVSongData fromJSONObject(JSONObject song) {
        MSVSongData songObj = new MSVSongData();
        try {
            // songStart, songName, videoDelay and coachNbr are required. A missing one throws and
            // ends parsing.
            long audioStart = song.getLong("songStart");
            songObj.setSongIdent(song.getString("songName"));
            songObj.setInitialSongStart(audioStart);
            // The start time includes the video delay. For example, songStart 10000 with
            // videoDelay 250 gives 10250, while initialSongStart keeps 10000.
            songObj.setSongStart(audioStart + song.getInt("videoDelay"));
            songObj.setCoachNumber(song.getInt("coachNbr"));
            // These keys are optional: songNr defaults to 0, and reportScore and enableVideoRec
            // default to true.
            songObj.setServerSongNumber(song.optInt("songNr", 0));
            songObj.reportScore = song.optBoolean("reportScore", true);
            songObj.enableVideoRec = song.optBoolean("enableVideoRec", true);
        }
        catch (JSONException e) {
            // Fields read before the failing key keep their values.
            e.printStackTrace();
            // Guarantee that this songdata doesn't represent a song
            songObj.setSongIdent("");
        }
        
        return songObj;
    }

	/**
	 * The read order must match writeToParcel field for field. The booleans travel as ints 1 or 0.
	 */
	public MSVSongData(Parcel in) {
		songIdent = in.readString();
		initialSongStart = in.readLong();
		songStart = in.readLong();
		coachNumber = in.readInt();
		serverSongNumber = in.readInt();
		reportScore = in.readInt() != 0;
		enableVideoRec = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(songIdent);
		dest.writeLong(initialSongStart);
		dest.writeLong(songStart);
		dest.writeInt(coachNumber);
		dest.writeInt(serverSongNumber);
		dest.writeInt(reportScore ? 1 : 0);
		dest.writeInt((enableVideoRec ? 1 : 0));
	}
	
	public static final Parcelable.Creator<MSVSongData> CREATOR = new Parcelable.Creator<MSVSongData>() {
        public MSVSongData createFromParcel(Parcel in) {
            return new MSVSongData(in);
        }

        public MSVSongData[] newArray(int size) {
            return new MSVSongData[size];
        }
    };

}
