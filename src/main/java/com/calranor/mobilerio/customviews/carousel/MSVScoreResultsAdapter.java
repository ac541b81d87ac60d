/*
 * Serves a leaderboard list that reports numTotalPlayers rows but holds only a window of results:
 * list index i holds position startIndex + i. When getView asks for a position outside the window,
 * requestNewData sends a score page request over the game connection and at once inserts
 * placeholder results, so the window grows before any reply arrives. onNewScoreResults later
 * overwrites those placeholders at offset minus startIndex and refreshes the list. Rows whose
 * result is not yet valid show a spinner; valid rows show name, score, stars and avatar, and the
 * row at personalIndex gets a highlight background.
 */
package com.calranor.mobilerio.customviews.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.customviews.MSVGradientTextView;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVFacebookProfile;
import com.calranor.mobilerio.data.MSVPlayerScoreResult;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVAvatarCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSVScoreResultsAdapter extends BaseAdapter
{
	/**
	 * Number of rows asked for per request, except where requestNewData trims a page to a gap or
	 * to the end of the board.
	 */
	private static int SCORE_PAGE_SIZE = 10;

	private List<MSVPlayerScoreResult> results;
	
	private Context context;
	private int startIndex;
	private int personalIndex;
	private int numTotalPlayers;
	
	private ArrayList<Drawable> starDrawables;
	
	
	public MSVScoreResultsAdapter(Context c, List<MSVPlayerScoreResult> firstResults, int startIndex, int personalIndex, int numTotalPlayers)
	{
		context = c;
		results = firstResults;
		this.startIndex = startIndex;
		this.personalIndex = personalIndex;
		this.numTotalPlayers = numTotalPlayers;
		
		// Element n - 1 holds the drawable named "starsN" for N from 1 to 5, looked up by name in
		// the app's own package.
		this.starDrawables = new ArrayList<Drawable>(5);
	
		for ( int i = 0; i < 5; i++ )
		{
			String starName = "stars" + String.valueOf(i + 1);
			
			int starId = context.getResources().getIdentifier(starName, "drawable", context.getApplicationInfo().packageName);
			Drawable curStarDrawable = context.getResources().getDrawable(starId);
			starDrawables.add(curStarDrawable);
		}
	}
	
	@Override
	public int getCount() 
	{
		// Counts every player, loaded or not, so the list scrolls over the whole board.
		return numTotalPlayers;
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * Every row reports disabled, so rows can't be selected or clicked.
	 */
	@Override
	public boolean areAllItemsEnabled() 
	{
		return false;
	}
	
	@Override
	public boolean isEnabled(int pos) 
	{
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// If we go out of page borders, request new data
		while ( position < startIndex )
		{
			// Each call widens the window backward and lowers startIndex, so the loop ends:
			// startIndex 20 and position 5 request 10..19, then 0..9.
			requestNewData(Math.max( startIndex - SCORE_PAGE_SIZE, 0 ) );
		}
		
		while ( position >= startIndex + results.size() )
		{
			// Each call appends placeholders. With 25 players and results 0..9, position 22
			// requests 10 rows at 10, then only 5 at 20, giving 25 entries.
			requestNewData(startIndex + results.size() );
		}
		
		
		MSVPlayerScoreResult result = results.get(position - startIndex);
		
		ItemView itemView;
		
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.score_results_list_item, null);
			
			Typeface font = MSVViewUtility.getDefaultTypeface();
			
			itemView = new ItemView();
			itemView.nameView = (TextView) convertView.findViewById(R.id.score_results_list_item_name);
			itemView.scoreView = (MSVGradientTextView) convertView.findViewById(R.id.score_results_list_item_score);
			itemView.placeView = (TextView) convertView.findViewById(R.id.score_results_list_item_position);
			itemView.starView = (ImageView) convertView.findViewById(R.id.score_results_list_item_stars);
			itemView.avatarView = (ImageView) convertView.findViewById(R.id.score_results_list_item_avatar); 
			itemView.loadingView = (ProgressBar) convertView.findViewById(R.id.score_results_list_item_loading);
			
			itemView.nameView.setTypeface(font);
			itemView.scoreView.setTypeface(font);
			itemView.placeView.setTypeface(font);
			
			itemView.scoreView.setGradient(new int[] {0xFFFFFFE5, 0xFFFEDF80});
			itemView.scoreView.setUseGradient(true);
			itemView.scoreView.setShadowOffset(0, 0);
			itemView.scoreView.setShadowRadius(2);
			itemView.scoreView.setUseShadow(true);

			// Recycled views find their holder in the tag and skip inflating and styling again.
			convertView.setTag(itemView);
		}
		else
		{
			itemView = (ItemView) convertView.getTag();
		}
		
		// Make current player row differently highlighted
		if ( position == personalIndex )
		{
			convertView.setBackgroundResource(R.drawable.leaderboard_highlight);
		}
		else
		{
			// Cleared explicitly because a recycled view may last have shown the player's own row.
			convertView.setBackgroundResource(0);
		}
		
		// Set position of player
		itemView.placeView.setText( String.format(Locale.ENGLISH, "%d", position + 1 ) );
		
		// If position not yet retrieved, set loading view
		if ( !result.isValid() ) 
		{
			itemView.loadingView.setVisibility(View.VISIBLE);
			itemView.nameView.setText("");
			itemView.avatarView.setImageBitmap(null);
			// Clearing the tag makes any image callback still pending for this view ignore its
			// result.
			itemView.avatarView.setTag(null);
			itemView.scoreView.setText("");
			itemView.starView.setVisibility(View.INVISIBLE);
		}
		else
		{
			this.fillItemAtPosition(position, result, itemView );
		}
		
		return convertView;
	}
	
	/**
	 * The parameter shadows the field. A backward gap smaller than a page asks for just the gap,
	 * so a window at 4 requests 0 with size 4; a forward page reaching the end is cut to the
	 * remainder, so start 20 of 25 asks for 5.
	 */
	private void requestNewData ( int startIndex )
	{
		int pageSize = SCORE_PAGE_SIZE;
		
		if ( startIndex < this.startIndex && this.startIndex - startIndex < SCORE_PAGE_SIZE )
		{
			pageSize = this.startIndex - startIndex;
		}
		else if ( startIndex >= this.startIndex && startIndex + SCORE_PAGE_SIZE >= numTotalPlayers )
		{
			pageSize = numTotalPlayers - startIndex;
		}
		
		Log.d(MSVApplication.APP_LOG_TAG, String.format(Locale.ENGLISH, "requestNewData: %d, pageSize: %d", startIndex, pageSize ) );
		
		JSONObject request = MSVFuncFactory.createGetScorePageObject(startIndex, pageSize);
		
		MSVGameConnection.getInstance().send(request);
			
		// add place holders for new get items
		ArrayList<MSVPlayerScoreResult> fakeArray = new ArrayList<MSVPlayerScoreResult>(pageSize);
		for ( int n = 0; n < pageSize; n++)
		{
			fakeArray.add(new MSVPlayerScoreResult());
		}
		int insertPosition = 0;
		if ( startIndex >= this.startIndex )
		{
			insertPosition = results.size();
		}
		// Placeholders go at the front when extending backward, otherwise at the end, which
		// matches how getView calls this method.
		results.addAll( insertPosition, fakeArray);
		
		if ( startIndex < this.startIndex )
		{
			// Updated after the insert so that list index 0 again maps to startIndex.
			this.startIndex = startIndex;
		}
	}
	
	private void fillItemAtPosition ( int position, MSVPlayerScoreResult result, final ItemView itemView )
	{	
		itemView.nameView.setText( result.getName() );
		itemView.scoreView.setText(  Integer.toString( result.getScore() ) );
		
		int numStars = result.getStars();
		if ( numStars > 0 ) 
		{
			itemView.starView.setImageDrawable( this.starDrawables.get(numStars-1) );
			itemView.starView.setVisibility(View.VISIBLE);
		}
		else
		{
			itemView.starView.setVisibility(View.INVISIBLE);
		}
		
		itemView.avatarView.setImageBitmap(null);
		// Marks the current binding so that only the latest image request may update this row.
		final Object avatarRequest = new Object();
		itemView.avatarView.setTag(avatarRequest);
		// Avatar URLs load asynchronously through the row's own profile object; otherwise a
		// positive avatar number gives a bitmap from the collection at once, and a row with
		// neither stays blank.
		if ( result.getControllerAvatarUrl() != null ) // use facebook
		{
			itemView.facebookProfile.requestProfileImageFromUrl(result.getControllerAvatarUrl(), 
					new MSVFacebookProfile.FBProfileImageCallback() 
			{
				@Override
				public void onFacebookImageSuccess(Bitmap image)
				{
					// Drops an image that arrives after the row has been rebound to another
					// result.
					if ( itemView.avatarView.getTag() == avatarRequest )
					{
						itemView.avatarView.setImageBitmap(image);
					}
				}
				
				@Override
				public void onFacebookImageError(VolleyError error)
				{
				}
			});
		}
		else if ( result.getAvatar() > 0 ) // from controller
		{
			itemView.avatarView.setImageBitmap(MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(result.getAvatar()));
		}
		
		// The spinner is hidden only after the fields are filled.
		itemView.loadingView.setVisibility(View.GONE);
	}
	
	public void onNewScoreResults(int offset, JSONArray playerResults)
	{
		// offset is an absolute board position; with startIndex 10 an offset of 20 fills list
		// index 10, even if the window has been extended backward since the request was sent.
		int insertIndex = offset - startIndex;
		
		MSVPlayerScoreResult.replacePlayerResults(results, playerResults, insertIndex);	
		
		this.notifyDataSetChanged();
	}	

 
	 /**
	  * Holder cached in each row view's tag; each holder has its own profile object for avatar
	  * requests.
	  */
	 private class ItemView 
	 {
		 public TextView nameView, placeView;
		 public MSVGradientTextView scoreView;
		 public ImageView starView;
		 public ImageView avatarView;
		 public ProgressBar loadingView;
		 public MSVFacebookProfile facebookProfile = new MSVFacebookProfile();
	 }
	}
