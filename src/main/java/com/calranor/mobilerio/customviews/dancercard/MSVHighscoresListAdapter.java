/*
 * Lists every song in the collection, sorted by name, with the player's highscore and star rating.
 * For players with a Facebook profile, it also asks for friends' highscores in pages of five
 * songs. The constructor snapshots the track map, sorts its keys by song name and sizes a per-page
 * request table. getView binds a recycled row through a cached holder. When a profile exists,
 * getView calls requestHighscoreForRow, which sends at most one request per page and records the
 * outcome in that table.
 */
package com.calranor.mobilerio.customviews.dancercard;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerScoreResult;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVSongCollection;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.utility.MSVThumbImageTransformation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class MSVHighscoresListAdapter
	extends BaseAdapter
{
	/**
	 * Number of consecutive rows, in sorted order, that one friends-highscore request covers.
	 */
	private static final int HIGHSCORES_PAGE_SIZE = 5;
	private Context context;
	private MSVThumbImageTransformation transformation;
	private HashMap<String, MSVTrackInfo> tracks;
	private ArrayList<String> songOrder;
	private DecimalFormat scoreFormatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
	/**
	 * One slot per page of rows: null means never requested, false means requested without a
	 * successful result, and true means a successful result arrived.
	 */
	private ArrayList<Boolean> requestedHighscore;
	private ListView listView;

	public MSVHighscoresListAdapter(Context context, ListView parentView)
	{
		super();
		this.context = context;
		this.listView = parentView;
		this.transformation = new MSVThumbImageTransformation(MSVViewUtility.dpToPixels(88, MSVApplication.getContext()));

		tracks = MSVSongCollection.getInstance().getTracks();

		// Construct song idents for sorting
		songOrder = new ArrayList<String>(tracks.size());
		for (String song : tracks.keySet())
		{
			songOrder.add(song);
		}

		// And sort according to song name
		Collections.sort(songOrder, new Comparator<String>()
		{
			@Override
			public int compare(String song1, String song2)
			{
				// Compares song names ignoring case, so "abc" sorts before "Beat".
				return tracks.get(song1).getSongName()
						.compareToIgnoreCase(tracks.get(song2).getSongName());
			}
		});
		
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
		symbols.setGroupingSeparator(' ');
		scoreFormatter.setDecimalFormatSymbols(symbols);
		
		// One slot more than the number of full pages: 12 songs gives 12/5+1 = 3 slots for pages 0
		// to 2, and 10 songs also gives 3, with the last slot unused.
		int maxRequestIndex = (songOrder.size() / HIGHSCORES_PAGE_SIZE + 1);
		requestedHighscore = new ArrayList<Boolean>(maxRequestIndex);
		for (int i = 0; i < maxRequestIndex; ++i)
		{
			// Filled with null so that set() works on every index and each page starts as never
			// requested.
			requestedHighscore.add(null);
		}
	}

	@Override
	public int getCount()
	{
		return songOrder.size();
	}

	@Override
	public Object getItem(int position)
	{
		return tracks.get(songOrder.get(position));
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Holder kept in each row view's tag so that recycled rows skip findViewById. rowIndex is
	 * rewritten on every bind because a recycled row can move to another position.
	 */
	private class HighscoreLayout
	{
		public int rowIndex;
		public ImageView imgThumb;
		public TextView txtArtist;
		public TextView txtSongName;
		public TextView txtScore;
		public ImageView imgStars;
		public ImageView imgCompare;
		public ProgressBar spinner;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MSVPlayerState player = MSVPlayerState.getInstance();
		
		MSVTrackInfo track = tracks.get(songOrder.get(position));
		final int score = player.getHighscore(track.getSongIdent());

		HighscoreLayout layout = null;
		if (convertView == null)
		{
			convertView = MSVViewUtility.getLayoutInflater(MSVApplication.getContext())
					.inflate(R.layout.highscore_listitem, null);

			layout = new HighscoreLayout();
			layout.imgThumb = (ImageView)convertView.findViewById(R.id.highscore_listitem_thumb);
			layout.txtArtist = (TextView)convertView.findViewById(R.id.highscore_listitem_artist);
			layout.txtSongName = (TextView)convertView.findViewById(R.id.highscore_listitem_songname);
			layout.txtScore = (TextView)convertView.findViewById(R.id.highscore_listitem_score);
			layout.imgStars = (ImageView)convertView.findViewById(R.id.highscore_listitem_stars);
			layout.imgCompare = (ImageView)convertView.findViewById(R.id.highscore_listitem_compare);
			layout.spinner = (ProgressBar)convertView.findViewById(R.id.highscore_listitem_spinner);
			
			final Typeface font = MSVViewUtility.getDefaultTypeface();
			layout.txtArtist.setTypeface(font);
			layout.txtSongName.setTypeface(font);
			layout.txtScore.setTypeface(font);

			convertView.setTag(layout);
		}
		else
		{
			layout = (HighscoreLayout)convertView.getTag();
		}

		layout.rowIndex = position;
		layout.imgThumb.setVisibility(View.INVISIBLE);
		track.thumbImageIntoImageView(layout.imgThumb, transformation);
		layout.txtArtist.setText(track.getSongArtist());
		layout.txtSongName.setText(track.getSongName());
		// The score is formatted even when it is zero, but a score of 0 or less hides the text
		// with GONE.
		layout.txtScore.setText(scoreFormatter.format(score));
		
		if (score > 0)
		{
			layout.txtScore.setVisibility(View.VISIBLE);
		}
		else
		{
			layout.txtScore.setVisibility(View.GONE);
		}

		int numStars = MSVPlayerScoreResult.getStarsFromScore(score);
		if (numStars > 0)
		{
			// Locale.ENGLISH keeps the digit ASCII so that the name matches a drawable such as
			// "stars2".
			String starName = String.format(Locale.ENGLISH, "stars%d", numStars);
			int resId = context.getResources().getIdentifier(starName, "drawable", context.getApplicationInfo().packageName);
			layout.imgStars.setImageResource(resId);
			layout.imgStars.setVisibility(View.VISIBLE);
		}
		else
		{
			layout.imgStars.setVisibility(View.INVISIBLE);
		}
		
		if (player.hasFacebookProfile())
		{
			layout.spinner.setVisibility(View.GONE);
			layout.imgCompare.setVisibility(View.VISIBLE);

			// This runs on every bind of a row, so the page check inside requestHighscoreForRow is
			// what stops a page from being requested twice.
			requestHighscoreForRow(layout);
		}
		else
		{
			layout.imgCompare.setVisibility(View.VISIBLE);
			layout.spinner.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	private void requestHighscoreForRow(HighscoreLayout rowLayout)
	{				
		// Rows map to pages by integer division: row 7 is in page 1, which covers rows 5 to 9, and
		// toRow is capped at the song count for a short last page.
		final int requestIndex = (rowLayout.rowIndex / HIGHSCORES_PAGE_SIZE);
		if (requestedHighscore.get(requestIndex) == null)
		{
			Log.i("requestScores", String.valueOf(requestIndex));
			
			int fromRow = (rowLayout.rowIndex / HIGHSCORES_PAGE_SIZE) * HIGHSCORES_PAGE_SIZE;
			int toRow = Math.min((fromRow + HIGHSCORES_PAGE_SIZE), songOrder.size());
			// Copied out of the sublist so that removing songs below leaves songOrder untouched.
			final ArrayList<String> from = new ArrayList<String>(songOrder.subList(fromRow, toRow));
			// The first row of the page doubles as the request id passed to the callback.
			final int requestId = fromRow;
			
			MSVPlayerState player = MSVPlayerState.getInstance();			
			
			// Filter out songs where player have no highscore
			for (int i = 0; i < from.size(); ++i)
			{
				if (0 == player.getHighscore(from.get(i)))
				{
					from.remove(i);
					// Stepping back after a removal makes the loop check the element that shifted
					// into index i; without it, of two zero-score songs in a row, the second would
					// be kept.
					--i;
				}
			}
			
			// Marked false before sending, so later binds of rows in this page skip the request
			// while it is outstanding; a failed result leaves the slot false, so the page is not
			// sent again.
			requestedHighscore.set(requestIndex, false);
			MSVPlayerState.getInstance().getFacebookProfile().requestFriendsHighscoresForSongs(from, requestId, false, new MSVFacebookProfile.FBProfileHighscoresCallback()
			{
				@Override
				public void onFriendsHighscoresResult(int requestId,
						ArrayList<String> friends, String errorMessage)
				{
					Log.i("onFriendResult", String.valueOf(requestId));
					if (errorMessage != null)
					{
						Log.i("FBERROR", errorMessage);
					}
					else
					{
						requestedHighscore.set(requestIndex, true);
						for (int i = 0; i < listView.getChildCount(); ++i)
						{
							View view = listView.getChildAt(i);
							if (view == null)
							{
								continue;
							}
							
							HighscoreLayout hl = (HighscoreLayout)view.getTag();
						}
					}
				}
			});
		}
		
	}
}
