/*
 * Shows the player's most recent dances, read from a JSON array string stored in preferences under
 * "rioLast5", as list rows that cannot be selected. The array is parsed once, in the constructor,
 * and each call to getView reads one entry by position. getView inflates a row only when no
 * recycled view is passed in, then fills in a time label, a rank label, the song name and the
 * score. Time labels come from comparing local calendar days, and the text itself is looked up by
 * string id through MSVOasis.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVRecentActivityAdapter extends BaseAdapter
{
	
	
	/**
	 * Holds the entries as they were at construction, so later preference changes show only after
	 * a new adapter is created.
	 */
	JSONArray array;
	
		
	public MSVRecentActivityAdapter()
	{
		
		try {
			// The "[]" default means a missing key gives an empty array and zero rows.
			array = new JSONArray(MSVPreferences.getInstance().optString("rioLast5", "[]"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getCount()
	{
		return array.length();
	}

	@Override
	public Object getItem(int position)
	{
		Object object = null;
		
		try {
			// Returns null when there is no value at the position, because the JSONException is
			// caught here.
			object = array.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object;
		
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Typefaces are set only on newly inflated rows, because recycled rows already have them.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)MSVApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.recent_activity_listitem, parent, false);
			Typeface aTypeface = MSVViewUtility.getDefaultTypeface();

			TextView textView = (TextView)convertView.findViewById(R.id.recent_name); 
			textView.setTypeface(aTypeface);
			textView = (TextView)convertView.findViewById(R.id.recent_rank); 
			textView.setTypeface(aTypeface);
			textView = (TextView)convertView.findViewById(R.id.recent_score); 
			textView.setTypeface(aTypeface);
			textView = (TextView)convertView.findViewById(R.id.recent_time); 
			textView.setTypeface(aTypeface);
		}
		
		TextView textView; 
		
		try
		{
			JSONObject obj = array.getJSONObject(position);
			
		
			Calendar c = GregorianCalendar.getInstance();
			long currentTime = c.getTimeInMillis();
			long dateTime = obj.getLong("date");
			// Gives the local day number: add the zone offset at that instant, then integer-divide
			// by 86,400,000 ms. For example, in UTC+2, 23:30 UTC on day N becomes 01:30 local, and
			// the 7,200,000 ms offset moves it to day N+1.
			long dateAsDays = (dateTime + (long) c.getTimeZone().getOffset(dateTime)) / (24*60*60*1000L);
			long currentDay = (currentTime + (long) c.getTimeZone().getOffset(currentTime)) / (24*60*60*1000L);
			String dateString = "";
			
			// The yesterday check comes first, and its label shows the local HH:mm.
			if(dateAsDays == (currentDay - 1)) // yesterday
			{
				SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
				dateString = MSVOasis.getInstance().getStringAndReplace("Phone_Latest_Dances_Yesterday", "[time]", format.format(new Date(dateTime)));
			}
			else if(dateAsDays == currentDay && dateTime <= currentTime)
			{
				// Only same-day entries that are not in the future get here. For example,
				// 11,000,000 ms ago is past both thresholds, and integer division gives 3 hours.
				if(currentTime - dateTime < 3600000) // less than an hour
					dateString = MSVOasis.getInstance().getStringFromId("Phone_Latest_Dances_Justnow");
				else if(currentTime - dateTime < 7200000) // less than 2 hours
					dateString = MSVOasis.getInstance().getStringFromId("Phone_Latest_Dances_OneHour");
				else
					dateString = MSVOasis.getInstance().getStringAndReplace("Phone_Latest_Dances_Hours", "[hours]", Long.toString((currentTime - dateTime)/3600000));
			}
			else
			{
				// Covers every other case: older days, future days, and future times later today.
				SimpleDateFormat format = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault());
				dateString = format.format(new Date(dateTime));
			}
			
			textView = (TextView)convertView.findViewById(R.id.recent_time); 
			textView.setText(dateString);
			
			String rankString;
			
			// A one-player dance gets the solo label. Otherwise the rank template has its
			// [position] and [players] placeholders replaced.
			if(obj.getInt("players") == 1)
				rankString = MSVOasis.getInstance().getStringFromId("Phone_Latest_Dances_Solo");
			else
			{
				rankString = MSVOasis.getInstance().getStringFromId("Phone_Latest_Dances_Rank");
				rankString = rankString.replace("[position]", Integer.toString(obj.getInt("position")));
				rankString = rankString.replace("[players]", Integer.toString(obj.getInt("players")));
			}
			
			textView = (TextView)convertView.findViewById(R.id.recent_rank); 
			textView.setText(rankString);
			
			textView = (TextView)convertView.findViewById(R.id.recent_name); 
			textView.setText(obj.getString("songName"));

			textView = (TextView)convertView.findViewById(R.id.recent_score); 
			textView.setText(Integer.toString(obj.getInt("score")));
			
			return convertView;
		}
		catch (JSONException e)
		{
			// If a field is missing or has the wrong type, the labels set before the failure keep
			// their new text. The remaining labels keep recycled or layout-default text.
			e.printStackTrace();
		}
		
		return convertView;
	}
	 
	/**
	 * Rows only display data, so none of them can be selected or clicked.
	 */
	@Override
	public boolean isEnabled(int position) { return false; }
	
}
