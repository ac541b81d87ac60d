/*
 * A RelativeLayout that stacks, in the order added, a full-size cover image, a translucent strip
 * along the bottom, a scrolling title inside that strip, a star rating image and a score label
 * near the top. The background bitmap is decoded once and shared by all instances through a static
 * field. setTrackInfo loads the track's cover, sets a "song (artist)" title and can fill the score
 * and stars from the player's stored highscores. reAnimate sends the current title through
 * setTitle again. The inner Picasso transformation scales cover bitmaps to the screen width.
 */
package com.calranor.mobilerio.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Transformation;
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.data.MSVPlayerState;
import com.calranor.mobilerio.data.MSVTrackInfo;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVBitmapHelper;
import com.calranor.mobilerio.utility.MSVOasis;

public class MSVCoverView extends RelativeLayout {

	/**
	 * Static, so it is decoded on first use in baseInit and then reused by every instance. It is
	 * the cover shown until a track's image loads.
	 */
	private static Bitmap backgroundBitmap;
	
	private MSVScrollingTextView title = null;
	private ImageView coverImage;
	private ImageView starImage;
	private View titleBox;
	private TextView scoreLabel;
	private MSVTrackInfo currentTrack = null;
	

	public MSVCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			baseInit();
		}
	}
	
	public MSVCoverView(Context context) {
		super(context);
		if (!isInEditMode()) {
			baseInit();
		}
	}
	
	/**
	 * RelativeLayout draws children in the order they are added. The cover goes first so
	 * everything else sits on top of it, and the dark strip goes in before the title so the text
	 * is drawn over the strip.
	 */
	public void baseInit() {
		if (backgroundBitmap == null) {
			backgroundBitmap = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.score_area_bg);
		}
		createCoverImage();
		createTitleBox();
		createTitleTextView();
		// The star image and the score label share the same 150x58 dp box, and each is centered
		// horizontally.
		int starWidth = MSVViewUtility.dpToPixels(150, getContext());
		int starHeight = MSVViewUtility.dpToPixels(58, getContext());
		createStarImage(starWidth, starHeight);
		createScoreLabel(starWidth, starHeight);
	}

    /**
     * The scrolling view is given the full display width minus both side margins. For example, a
     * 1080 px display at density 3 has 10 dp = 30 px margins, which gives 1080 - 60 = 1020 px.
     */
    private void createTitleTextView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                MSVViewUtility.dpToPixels(50, getContext()));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int margin = MSVViewUtility.dpToPixels(10, getContext());
        params.setMargins(margin, 0, margin, 0);

        LinearLayout titleHolder = new LinearLayout(getContext());
        titleHolder.setLayoutParams(params);
        addView(titleHolder);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        title = new MSVScrollingTextView(getContext(), display.getWidth() - (margin * 2));
        titleHolder.addView(title);
    }
	
	private void createCoverImage() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		coverImage = new ImageView(getContext());
		coverImage.setImageBitmap(backgroundBitmap);
		coverImage.setLayoutParams(params);
		coverImage.setAdjustViewBounds(true);
		coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		addView(coverImage);
	}
	
	private void createTitleBox() {
		int height = MSVViewUtility.dpToPixels(50, getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		titleBox = new View(getContext());
		// Black at alpha 100 of 255, which darkens the bottom 50 dp of the cover behind the title.
		titleBox.setBackgroundColor(Color.argb(100, 0, 0, 0));
		titleBox.setLayoutParams(params);
		
		addView(titleBox);
	}
	
	private void setTitle(String title)
	{
        // setText is bracketed by the scrolling view's preText and postText calls. Keep that order
        // when changing the title.
        this.title.preText();
        this.title.setText(title);
        this.title.postText();
	}
	
	private void createStarImage(int width, int height)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The top margin is three quarters of the box height. At density 2 the 58 dp box is 116 px
		// tall, giving an 87 px margin, so the stars sit lower than the score label's 10 dp
		// margin.
		params.setMargins(0, (int)(height * .75), 0, 0);
		
		starImage = new ImageView(getContext());
		starImage.setLayoutParams(params);
		starImage.setAdjustViewBounds(true);
		starImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		addView(starImage);
	}
	
	private void createScoreLabel(int width, int height)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		Typeface font = MSVViewUtility.getDefaultTypeface();
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		int margin = MSVViewUtility.dpToPixels(10, getContext());
		params.setMargins(0, margin, 0, 0);

		scoreLabel = new TextView(getContext());
		scoreLabel.setLayoutParams(params);
		scoreLabel.setTextColor(Color.rgb(245, 228, 158));
		scoreLabel.setTextSize(36f);
		scoreLabel.setTypeface(font);
		// "1234" is shown until setHighscore replaces it.
		scoreLabel.setText("1234");
		scoreLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		scoreLabel.setShadowLayer(20f, 2f, 2f, Color.rgb(255, 100, 0));
		addView(scoreLabel);
	}
	
	/**
	 * An empty ident clears the label and hides the stars. setTrackInfo passes "" when highscores
	 * should not be shown.
	 */
	private void setHighscore(String songIdent)
	{
		int stars = 0;
		if (songIdent.length() > 0) {
			int score = MSVPlayerState.getInstance().getHighscore(songIdent);
			// score / 2000 is integer division, so the floor has no effect, and the result is
			// capped at 5. For example, 7999 gives 3 (drawable "stars3"), 12000 gives 6 capped to
			// 5, and anything under 2000 gives 0, which hides the stars.
			stars = Math.min((int)Math.floor(score / 2000), 5);
			
			// A song with no stored highscore shows the localized "new" text. The star count still
			// uses the value getHighscore returned.
			if (MSVPlayerState.getInstance().getHighscores().containsKey(songIdent)) {
				scoreLabel.setText(String.valueOf(score));
			} else {
				String newString = MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_New");
				scoreLabel.setText(newString);
			}
		} else {
			scoreLabel.setText("");
		}
		
		if (stars > 0) {
			String starName = "stars" + String.valueOf(stars);
			// The drawable is looked up by name at runtime. getIdentifier returns 0 when no
			// resource has that name.
			int starId = getResources().getIdentifier(starName, "drawable", MSVApplication.getContext().getApplicationInfo().packageName);
			
			starImage.setImageResource(starId);
			starImage.setVisibility(RelativeLayout.VISIBLE);
		} else {
			starImage.setVisibility(RelativeLayout.INVISIBLE);
		}
	}
	
	public void setTrackInfo(MSVTrackInfo trackInfo, boolean showHighscore) {
		// Tracks are compared by reference, so passing the same instance again changes nothing,
		// even if showHighscore differs.
		if (trackInfo != null && trackInfo != currentTrack) {
			boolean isFirstTime;
			if (currentTrack == null)
			{
				isFirstTime = true;
			} else {
				isFirstTime = false;
			}
			currentTrack = trackInfo;
			// The second argument is false for the very first track and true for every later one.
			trackInfo.coverImageIntoImageView(coverImage, !isFirstTime);
			String title = String.format("%s (%s)", trackInfo.getSongName(), trackInfo.getSongArtist());
			setTitle(title);
			if (showHighscore)
				setHighscore(trackInfo.getSongIdent());
			else
				setHighscore("");
		}
	}
	
	/**
	 * Does nothing until a track has been set.
	 */
	public void reAnimate()
	{
		if (currentTrack != null) {
			String title = String.format("%s (%s)", currentTrack.getSongName(), currentTrack.getSongArtist());
			setTitle(title);
		}
	}
	
	/**
	 * Picasso requires that a transformation recycle the source bitmap when it returns a different
	 * one. The check below recycles only in that case.
	 */
	public class CropCoverTransformation implements Transformation {

		@SuppressLint("NewApi")
		@Override
		public Bitmap transform(Bitmap source) {

			WindowManager wm = (WindowManager) MSVApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			Point size = new Point();

			Log.i("sdk_int", String.valueOf(android.os.Build.VERSION.SDK_INT));
			// Display.getSize needs API 13. On older versions only the width is filled in, which
			// is the only value used below.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
				display.getSize(size);
			} else {
				size.x = display.getWidth();
			}

			Log.i("width", String.valueOf(size.x));

			Bitmap result = MSVBitmapHelper.scaleToFitWidth(source, size.x);
			if (result != source) {
				source.recycle();
			}
			return result;
		}

		@Override
		public String key() {
			// Picasso uses this key to tell transformed results apart in its cache.
			return "square()";
		}

	}
	

}
