/*
 * List adapter for the player's recent dances, read as a JSON array from the "rioLast5"
 * preference. The array is parsed once in the constructor, so later preference changes only show
 * up in a new adapter. getView fills each row from one JSON object: the song name, the score, a
 * solo or rank line, and a time shown as "just now", hours ago, yesterday at a given time, or a
 * full date. All user-visible wording comes from MSVOasis string ids.
 */
package com.calranor.mobilerio.customviews.dancercard;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVRecentActivityAdapter extends BaseAdapter {

    /**
     * Parsed recent-activity entries, set once in the constructor; each getView call reads one
     * element from it.
     */
    JSONArray array;

    public MSVRecentActivityAdapter() {

        try {
            // The "[]" default makes a missing preference give an empty list.
            array = new JSONArray(MSVPreferences.getInstance().optString("rioLast5", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {

        Object o = null;

        try {
            // Returns the raw JSON element at the position, or null if it cannot be read.
            o = array.get(position);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return o;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so the list treats none of them as clickable or selectable.
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only newly inflated rows get the font set; recycled rows already have it.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) MSVApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but without attaching lets the row take layout params from
            // the ListView.
            convertView = inflater.inflate(R.layout.recent_activity_listitem, parent, false);

            Typeface font = MSVViewUtility.getDefaultTypeface();

            ((TextView) convertView.findViewById(R.id.recent_name)).setTypeface(font);
            ((TextView) convertView.findViewById(R.id.recent_rank)).setTypeface(font);
            ((TextView) convertView.findViewById(R.id.recent_score)).setTypeface(font);
            ((TextView) convertView.findViewById(R.id.recent_time)).setTypeface(font);
        }

        String timeString;
        String rankString;

        JSONObject dict;

        try {
            dict = array.getJSONObject(position);

            Calendar gregorian = GregorianCalendar.getInstance();
            long today = gregorian.getTimeInMillis();
            long date = dict.getLong("date");

            // Adding the time zone offset before dividing by the milliseconds in a day gives local
            // day numbers. For example, 23:30 at UTC+2 counts as that local day, not the next one,
            // so "today" and "yesterday" follow the device's calendar.
            long todayDay = (today + gregorian.getTimeZone().getOffset(today)) / (60 * 60 * 24 * 1000);
            long dateDay = (date + gregorian.getTimeZone().getOffset(date)) / (60 * 60 * 24 * 1000);

            // An entry from the previous local day shows the yesterday string with its HH:mm time
            // put in.
            if (dateDay == todayDay - 1) {
                SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
                timeString = MSVOasis.getInstance().getStringAndReplace("Phone_Latest_Dances_Yesterday", "[time]",
                        df.format(new Date(date)));
            } else if (dateDay == todayDay && date <= today) {
                // Same-day past entries: under 1 hour shows "just now", under 2 hours shows the
                // one-hour string, and anything older shows whole hours.
                if (today - date < 60 * 60 * 1000) {
                    timeString = MSVOasis.getInstance().getStringFromId("Phone_Latest_Dances_Justnow");
                } else if (today - date < 2 * 60 * 60 * 1000) {
                    timeString = MSVOasis.getInstance().getStringFromId("Phone_Latest_Dances_OneHour");
                } else {
                    // Hours are truncated. For example, 5 h 40 min ago gives 5.
                    timeString = MSVOasis.getInstance().getStringAndReplace("Phone_Latest_Dances_Hours", "[hours]",
                            Long.toString((today - date) / (60 * 60 * 1000)));
                }
            } else {
                // Older entries, and same-day entries with a date later than now, show the
                // weekday, day, month and time in the device locale.
                SimpleDateFormat df = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault());
                timeString = df.format(new Date(date));
            }

            ((TextView) convertView.findViewById(R.id.recent_time)).setText(timeString);

            // A single-player entry shows the solo string. Otherwise the rank template gets its
            // [position] and [players] filled, for example 2 and 4.
            if (dict.getInt("players") == 1) {
                rankString = MSVOasis.getInstance().getStringFromId("Phone_Latest_Dances_Solo");
            } else {
                rankString = MSVOasis.getInstance().getStringFromId("Phone_Latest_Dances_Rank");
                rankString = rankString.replace("[position]", Integer.toString(dict.getInt("position")));
                rankString = rankString.replace("[players]", Integer.toString(dict.getInt("players")));
            }

            ((TextView) convertView.findViewById(R.id.recent_rank)).setText(rankString);

            ((TextView) convertView.findViewById(R.id.recent_name)).setText(dict.getString("songName"));
            ((TextView) convertView.findViewById(R.id.recent_score)).setText(Integer.toString(dict.getInt("score")));
        } catch (JSONException e) {
            // A missing or mistyped key stops filling at that field; the exception is only logged,
            // and the row is still returned.
            e.printStackTrace();
        }
        return convertView;
    }
}
