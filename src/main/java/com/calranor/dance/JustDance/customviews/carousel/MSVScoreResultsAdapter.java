/*
 * Shows a ranked list of player scores while only a window of the results is held in memory,
 * fetching further pages as rows scroll into view. The window is `results`, which starts at the
 * absolute rank `startIndex`. `getView` widens the window until it covers the requested position
 * by calling `requestNewData`. Each call sends a page request over the game connection and inserts
 * placeholder results at the front or back of the window. When the answer arrives,
 * `onNewScoreResults` overwrites those placeholders and refreshes the list. Placeholder rows show
 * a spinner, and real rows are drawn by `fillItemAtPosition`.
 */
package com.calranor.dance.JustDance.customviews.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.calranor.dance.JustDance.customviews.MSVGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerScoreResult;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSVScoreResultsAdapter extends BaseAdapter {

	// How many items we should request together
	private static int SCORE_PAGE_SIZE = 10;

	private Context context;
	private List<MSVPlayerScoreResult> results;
	/**
	 * Absolute rank of results.get(0), so the loaded window covers positions startIndex up to
	 * startIndex + results.size() - 1.
	 */
	private int startIndex;
	/**
	 * Absolute position that gets the highlight background.
	 */
	private int personalIndex;
	private int numTotalPlayers;
	/**
	 * Index i holds the drawable for i + 1 stars.
	 */
	private ArrayList<Drawable> starDrawables;


	/**
	 * Row holder cached in the view's tag; boundPosition lets late avatar downloads tell whether
	 * the row now shows someone else.
	 */
	private class ItemView {
		public TextView nameView;
		public TextView placeView;
		public MSVGradientTextView scoreView;
		public ImageView starView;
		public ImageView avatarView;
		public ImageView vsImage;
		public ProgressBar loadingView;
		public MSVFacebookProfile facebookProfile = new MSVFacebookProfile();
		public int boundPosition = -1;

	}

	/**
	 * The list passed as firstResults is kept and later grown and overwritten in place. Star
	 * drawables are looked up by the names stars1 to stars5.
	 */
	public MSVScoreResultsAdapter(Context context, List<MSVPlayerScoreResult> firstResults, int startIndex, int personalIndex, int numTotalPlayers) {
		this.context = context;
		this.results = firstResults;
		this.startIndex = startIndex;
		this.personalIndex = personalIndex;
		this.numTotalPlayers = numTotalPlayers;

		starDrawables = new ArrayList<>(5);
		for (int i = 0; i < 5; i++) {
			String starName = "stars" + String.valueOf(i + 1);
			int starId = context.getResources().getIdentifier(starName, "drawable", context.getApplicationInfo().packageName);
			starDrawables.add(context.getResources().getDrawable(starId));
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		// The total, not the loaded count, so the list can scroll to ranks that have not been
		// fetched yet.
		return numTotalPlayers;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		// Request more data if we don't have the current position
		while (position < startIndex) {
			requestNewData(Math.max(startIndex - SCORE_PAGE_SIZE, 0));
		}
		// Each pass appends a page right after the last loaded item, so results.size() grows until
		// the position is covered.
		while (position >= startIndex + results.size()) {
			requestNewData(startIndex + results.size());
		}

		MSVPlayerScoreResult result = results.get(position - startIndex);

		ItemView itemView;
		// A new row is inflated and styled once, and its holder is stored so recycled rows skip
		// the lookups.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.score_results_list_item, null);

			Typeface font = MSVViewUtility.getDefaultTypeface();
			itemView = new ItemView();
			itemView.nameView = (TextView) convertView.findViewById(R.id.score_results_list_item_name);
			itemView.scoreView = (MSVGradientTextView) convertView.findViewById(R.id.score_results_list_item_score);
			itemView.placeView = (TextView) convertView.findViewById(R.id.score_results_list_item_position);
			itemView.starView = (ImageView) convertView.findViewById(R.id.score_results_list_item_stars);
			itemView.avatarView = (ImageView) convertView.findViewById(R.id.score_results_list_item_avatar);
			itemView.vsImage = (ImageView) convertView.findViewById(R.id.score_results_list_item_vsicon);
			itemView.loadingView = (ProgressBar) convertView.findViewById(R.id.score_results_list_item_loading);
			itemView.nameView.setTypeface(font);
			itemView.scoreView.setTypeface(font);
			itemView.placeView.setTypeface(font);

			itemView.scoreView.setGradient(new int[]{0xFFFFFFE5, 0xFFFEDF80});
			itemView.scoreView.setUseGradient(true);
			itemView.scoreView.setShadowOffset(0, 0);
			itemView.scoreView.setShadowRadius(2);
			itemView.scoreView.setUseShadow(true);

			convertView.setTag(itemView);
		} else {
			itemView = (ItemView) convertView.getTag();
		}

		// The background is reset explicitly because a recycled row may still carry the highlight.
		if (position == personalIndex) {
			convertView.setBackgroundResource(R.drawable.leaderboard_highlight);
		} else {
			convertView.setBackgroundResource(0);
		}

		// Places are shown 1-based.
		itemView.placeView.setText(String.format(Locale.ENGLISH, "%d", position + 1));
		itemView.boundPosition = position;

		// Still not downloaded
		if (!result.isValid()) {
			itemView.loadingView.setVisibility(View.VISIBLE);
			itemView.nameView.setText("");
			itemView.avatarView.setImageBitmap(null);
			itemView.scoreView.setText("");
			itemView.starView.setVisibility(View.INVISIBLE);
			itemView.vsImage.setVisibility(View.INVISIBLE);
		} else {
			fillItemAtPosition(position, result, itemView);
		}

		return convertView;
	}

	private void requestNewData(final int start) {
		// The page is shortened at either edge. Going backward with startIndex 5 and start 0 gives
		// 5 items, ending exactly where the window began. Going forward with 23 players and start
		// 20 gives 3.
		int pageSize = SCORE_PAGE_SIZE;
		if (start < startIndex && startIndex - start < SCORE_PAGE_SIZE) {
			// Fewer items left before the loaded range, request less
			pageSize = startIndex - start;
		} else if (start >= startIndex && start + SCORE_PAGE_SIZE >= numTotalPlayers) {
			pageSize = numTotalPlayers - start;
		}

		Log.d("RIO", String.format(Locale.ENGLISH, "requestNewData: %d, pageSize: %d", start, pageSize));
		JSONObject jsonObject = MSVFuncFactory.createGetScorePageObject(start, pageSize);
		MSVGameConnection.getInstance().send(jsonObject);

		// Place fake results while we're fetching actual data. We modify the original results array,
		// so any views that use it will be updated with the new results array.
		ArrayList<MSVPlayerScoreResult> fakeArray = new ArrayList<>(pageSize);
		for (int i = 0; i < pageSize; i++) {
			fakeArray.add(new MSVPlayerScoreResult());
		}

		// Pages before the window are inserted at the front, and others are appended.
		int index = start >= startIndex ? results.size() : 0;
		results.addAll(index, fakeArray);

		// Moving startIndex back after prepending keeps position - startIndex pointing at the same
		// results.
		if (start < startIndex) {
			startIndex = start;
		}
	}

	private void fillItemAtPosition(final int position, MSVPlayerScoreResult result, final ItemView itemView) {
		itemView.nameView.setText(result.getName());
		itemView.scoreView.setText(Integer.toString(result.getScore()));

		// Star counts 1 to 5 select a drawable, and 0 or less hides the stars.
		int numStars = result.getStars();
		if (numStars > 0) {
			itemView.starView.setImageDrawable(starDrawables.get(numStars - 1));
			itemView.starView.setVisibility(View.VISIBLE);
		} else {
			itemView.starView.setVisibility(View.INVISIBLE);
		}

		// Cleared first so a recycled row never keeps the previous player's avatar.
		itemView.avatarView.setImageBitmap(null);
		// A URL avatar takes precedence: a circular default picture shows until the download
		// succeeds.
		if (result.getControllerAvatarUrl() != null) {
			Bitmap avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_friend);
			avatar = MSVFacebookProfile.circularBitmap(avatar);
			itemView.avatarView.setImageBitmap(avatar);

			itemView.facebookProfile.requestProfileImageFromUrl(result.getControllerAvatarUrl(), new MSVFacebookProfile.FBProfileImageCallback() {
				@Override
				public void onFacebookImageSuccess(Bitmap image) {
					// Ignores the image if the row was rebound to another position while
					// downloading.
					if (itemView.boundPosition != position) {
						return;
					}
					itemView.avatarView.setImageBitmap(image);
				}

				@Override
				public void onFacebookImageError(VolleyError err) {
					// Keep default image
				}
			});
		} else if (result.getAvatar() > 0) {
			itemView.avatarView.setImageBitmap(MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(result.getAvatar()));
		}

		itemView.vsImage.setVisibility(result.isVS() ? View.VISIBLE : View.INVISIBLE);
		itemView.loadingView.setVisibility(View.GONE);
	}

	public void onNewScoreResults(int index, JSONArray playerScores) {
		// index is the absolute rank of the first entry in playerScores, converted here to an
		// offset into the window.
		MSVPlayerScoreResult.replacePlayerResults(results, playerScores, index - startIndex);
		notifyDataSetChanged();
	}
}
