/*
 * Shows one track as a card: its cover art, a scrolling "name (artist)" title, optional highscore,
 * stars, level and challenge badges, and a favorite toggle with feedback animations. setTrackInfo
 * is the entry point: it loads the cover file through Picasso with CropCoverTransformation, sets
 * the title, fills the score area from MSVPlayerState and refreshes the favorite icon. Touches on
 * the favorite image reach onTouch, which darkens it while pressed and on release calls the
 * wrapper built by setOnFavoriteClickListener; that wrapper picks the add or remove animation
 * before passing the click on. The animations chain: the flash starts tint, heart and text
 * animations, the text animations hide and then re-show the title, and the show animation's end
 * calls reAnimate. updateFavorite and a favorite click read currentTrack, so setTrackInfo must
 * have run first.
 */
package com.calranor.dance.JustDance.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVBitmapHelper;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.io.File;

/**
 * Acts as the touch listener for its own favorite image only; init registers it there and nowhere
 * else.
 */
public class MSVCoverView extends LinearLayout implements View.OnTouchListener {
    /**
     * The title view.
     */
    private MSVScrollingTextView title = null;

    /**
     * The current track info object.
     */
    private MSVTrackInfo currentTrack = null;

    /**
     * Whether the favorite image is currently pressed.
     */
    private boolean favoriteIsSelected;
    /**
     * The cover image.
     */
    private ImageView coverImage;

    /**
     * The highscore related views.
     */
    private MSVGradientTextView scoreLabel;
    /**
     * Star rating image; its drawable is picked by name from the star count in setupHighscore.
     */
    private ImageView starImage;
    private ImageView songLevelImage;
    private ImageView scoreDataBgImage;
    /**
     * Shown only while score data is visible and the player state reports an active challenge for
     * the song.
     */
    private ImageView challengeImage;

    /**
     * Favorite views.
     */
    private View favoriteView;
    private ImageView favoriteImageView;
    private MSVOasisTextView favoriteTextView;
    private View favoriteProgressView;
    private View favoriteFlashView;
    /**
     * Overlay made visible only while tintAnimation runs.
     */
    private View favoriteImageViewTint;
    /**
     * Overlay made visible only while heartAnimation runs.
     */
    private View favoriteImageViewHeart;
    // Animations for favorite.
    private Animation textAddAnimation;
    private Animation textRemoveAnimation;
    private Animation tintAnimation;
    private Animation heartAnimation;
    private AlphaAnimation flashAnimation;
    /**
     * Fades the title out while the favorite text plays; fill-after keeps it transparent until
     * titleShowAnimation runs.
     */
    private AlphaAnimation titleHideAnimation;
    /**
     * Fades the title back in; its end listener calls reAnimate to reset the title text.
     */
    private AlphaAnimation titleShowAnimation;

    /**
     * Wrapper built by setOnFavoriteClickListener, or null when favorites are hidden; onTouch
     * calls it only on ACTION_UP.
     */
    private OnClickListener favoriteListener;

    private View loadingView;

    /**
     * The background bitmap.
     */
    private static Bitmap backgroundBitmap;

    /**
     * Receives the shared score-area background; Picasso holds only a weak reference to a Target,
     * so keeping it in a field keeps the callback reachable until the load ends.
     */
    private Target target = new Target() {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Stored in the static field, so later instances see it as non-null and skip the
            // request in init.
            backgroundBitmap = bitmap;
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }
    };

    /**
     * Kept for the dp-to-pixel conversion in setOnFavoriteClickListener.
     */
    private Context myContext;

    /**
     * Default constructor.
     * 
     * @param context
     *            The context.
     */
    public MSVCoverView(Context context) {
        super(context);

        this.myContext = context;

        // The layout editor skips init, because init calls Picasso and app singletons that need a
        // running app.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public MSVCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.myContext = context;

        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * Initializes the MSVCoverView.
     * 
     * @param context
     *            The context.
     */
    private void init(Context context) {

        // Only requested while the static bitmap is still null; a failed load leaves it null, so
        // the next instance asks again.
        if (backgroundBitmap == null) {
            Picasso
                    .with(MSVApplication.getContext())
                    .load(R.drawable.score_area_bg)
                    .into(target);
        }

        // Inflate the view and get the views.
        View.inflate(context, R.layout.cover_view_layout, this);

        loadingView = findViewById(R.id.loading);
        // Hidden until showLoading(true) is called.
        loadingView.setVisibility(INVISIBLE);

        // Cover image.
        coverImage = (ImageView) findViewById(R.id.cover_view_cover_image);

        // Text.
        title = (MSVScrollingTextView) findViewById(R.id.cover_view_text_scroll_title);
        // Score data.
        scoreLabel = (MSVGradientTextView) findViewById(R.id.cover_view_score);
        scoreLabel.setTypeface(MSVViewUtility.getDefaultTypeface());
        starImage = (ImageView) findViewById(R.id.cover_view_stars);
        // Challenge image.
        challengeImage = (ImageView) findViewById(R.id.cover_view_vs_image);
        // Stays hidden until setTrackInfo finds an active challenge.
        challengeImage.setVisibility(View.INVISIBLE);
        // Level image.
        songLevelImage = (ImageView) findViewById(R.id.cover_view_song_level);
        scoreDataBgImage = (ImageView) findViewById(R.id.cover_view_score_bg);

        // Favorite view.
        favoriteView = findViewById(R.id.cover_view_favorite);
        favoriteFlashView = findViewById(R.id.favorite_flash_view);
        // Add/remove favorite image view.
        favoriteImageView = (ImageView) findViewById(R.id.favorite_image_view);
        favoriteImageView.setVisibility(View.VISIBLE);
        // Touches on this image go to onTouch, which handles press state and fires the favorite
        // wrapper.
        favoriteImageView.setOnTouchListener(this);
        // Heart image view.
        favoriteImageViewHeart = findViewById(R.id.favorite_image_view_heart);
        favoriteImageViewHeart.setVisibility(View.INVISIBLE);
        // Tint image view.
        favoriteImageViewTint = findViewById(R.id.favorite_image_view_tint);
        // Progressbar.
        favoriteProgressView = findViewById(R.id.favorite_progress);
        // Text.
        favoriteTextView = (MSVOasisTextView) findViewById(R.id.favorite_text_view);
        // The favorite text appears only between the start and end of the add or remove text
        // animation.
        favoriteTextView.setVisibility(View.INVISIBLE);

        // Create the title animations.
        titleShowAnimation = new AlphaAnimation(0, 1);
        titleShowAnimation.setDuration(100);
        // Fill-after keeps the final alpha of 1 after the 100 ms fade ends.
        titleShowAnimation.setFillAfter(true);
        titleShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs once the title has faded back in after a favorite text animation, so the
                // title is reset through setTitle.
                reAnimate();
            }
        });
        titleHideAnimation = new AlphaAnimation(1, 0);
        titleHideAnimation.setDuration(100);
        titleHideAnimation.setFillAfter(true);

        // Create the favorite animations.
        textAddAnimation = AnimationUtils.loadAnimation(context, R.anim.favorite_text_add_animation);
        textAddAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                favoriteTextView.setVisibility(View.VISIBLE);
                // The title fades out while the favorite text is on screen, so the two never
                // overlap.
                title.startAnimation(titleHideAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                favoriteTextView.setVisibility(View.INVISIBLE);
                // Hides the favorite text and fades the title back in, which in turn ends in
                // reAnimate.
                title.startAnimation(titleShowAnimation);
            }
        });

        textRemoveAnimation = AnimationUtils.loadAnimation(context,
                R.anim.favorite_text_remove_animation);
        // Same hide-then-show title sequence as textAddAnimation, used for the "removed" message.
        textRemoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                favoriteTextView.setVisibility(View.VISIBLE);
                title.startAnimation(titleHideAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                favoriteTextView.setVisibility(View.INVISIBLE);
                title.startAnimation(titleShowAnimation);
            }
        });

        // The tint overlay is visible only while this animation runs; it is started from the flash
        // animation's start.
        tintAnimation = AnimationUtils.loadAnimation(context, R.anim.favorite_tint_animation);
        tintAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                favoriteImageViewTint.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                favoriteImageViewTint.setVisibility(View.INVISIBLE);
            }
        });

        // The heart overlay is visible only while this animation runs; it is started from the
        // flash animation's start.
        heartAnimation = AnimationUtils.loadAnimation(context, R.anim.favorite_heart_animation);
        heartAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                favoriteImageViewHeart.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                favoriteImageViewHeart.setVisibility(View.INVISIBLE);
            }
        });

        // Fades from 0 to 0.5 alpha in 400 ms, then one reversed repeat fades back, so a flash
        // lasts about 800 ms.
        flashAnimation = new AlphaAnimation(0, 0.5f);
        flashAnimation.setDuration(400);
        flashAnimation.setRepeatMode(Animation.REVERSE);
        flashAnimation.setRepeatCount(1);
        flashAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The color is set at each flash start, just before the alpha animation makes the
                // view visible.
                favoriteFlashView.setBackgroundColor(getResources().getColor(R.color.vip_yellow));
                // Start the text animations.
                favoriteImageViewTint.startAnimation(tintAnimation);
                favoriteImageViewHeart.startAnimation(heartAnimation);
                // The "added" text animation hides the title for its duration and then triggers
                // the title fade-in.
                favoriteTextView.startAnimation(textAddAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    /**
     * Sets the title.
     * 
     * @param title
     *            The title to show.
     */
    private void setTitle(String title) {
        // Clear animations of the favorite text first. This prevents the title
        // from showing (using the titleShowAnimation) if the favorite text
        // has not completely completed it's animation.
        favoriteTextView.clearAnimation();

        this.title.preText();
        this.title.setText(title);
        this.title.postText();
    }

    /**
     * Set up highscore.
     * 
     * @param visible
     *            Set visible or gone.
     */
    private void setupHighscore(boolean visible) {
        // When visible, the score background, label and level image are shown and their contents
        // come from the player state for currentTrack, which must be non-null here.
        if (visible) {
            scoreDataBgImage.setVisibility(View.VISIBLE);
            scoreLabel.setVisibility(View.VISIBLE);
            songLevelImage.setVisibility(View.VISIBLE);

            MSVPlayerState playerState = MSVPlayerState.getInstance();
            // A song with no saved data yields null, which leaves highscore at 0.
            MSVDancerCardProfile.SongData songData = playerState.getSongData(currentTrack.getSongIdent());
            int highscore = 0;
            if (songData != null) {
                highscore = songData.getHighscore();
            }

            // highscore / 2000 is integer division before Math.floor, and the count is capped at
            // 5: 7999 gives 3, 1999 gives 0 and 12000 gives 5.
            int numStars = (int) Math.min(Math.floor(highscore / 2000), 5);

            // Check if the map contains the high score key.
            if (playerState.getHighscores().containsKey(currentTrack.getSongIdent())) {
                // Check if the high score is more than 0.
                if (highscore > 0) {
                    // Set the high score text.
                    scoreLabel.setText(String.valueOf(highscore));
                } else { // The high score is 0.
                    // A key that is present but has a score of 0 or less still shows the "New"
                    // text.
                    String newString = MSVOasis.getInstance().getStringFromId(
                            "Phone_Generic_Text_New");
                    // Set the 'New' text.
                    scoreLabel.setText(newString);
                }
            } else { // The map doesn't contain the high score key.
                // The number shown always comes from songData; membership in the highscores map
                // only decides whether that number can be shown.
                String newString = MSVOasis.getInstance().getStringFromId("Phone_Generic_Text_New");
                // Set the 'New' text.
                scoreLabel.setText(newString);
            }

            // If it has stars.
            if (numStars > 0) {
                String imageName = "cover_view_stars" + String.valueOf(numStars);
                // Resolves the drawable by name, for example 3 stars gives "cover_view_stars3", so
                // drawables for 1 to 5 stars must exist.
                int id = getResources().getIdentifier(imageName, "drawable",
                        MSVApplication.getContext().getApplicationInfo().packageName);
                starImage.setImageResource(id);
                starImage.setVisibility(View.VISIBLE);
            } else { // No stars.
                // GONE frees the star image's space when the score is below 2000.
                starImage.setVisibility(View.GONE);
            }

            // Setup song level.
            setupSongLevel();
        } else {
            scoreLabel.setVisibility(View.GONE);
            starImage.setVisibility(View.GONE);
            songLevelImage.setVisibility(View.GONE);
            // The background uses INVISIBLE and keeps its layout space, while the other score
            // views use GONE.
            scoreDataBgImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the song level image.
     */
    private void setupSongLevel() {
        // Get the song level from data.
        MSVPlayerState playerState = MSVPlayerState.getInstance();
        MSVDancerCardProfile.SongData songData = playerState.getSongData(currentTrack.getSongIdent());
        // Songs without saved data count as level 0, which hides the level image.
        int songLevel = (songData != null) ? songData.getLevel() : 0;

        // Made visible first, so only case 0 needs to hide it again.
        songLevelImage.setVisibility(View.VISIBLE);
        switch (songLevel) {
        // Show no level image if level is 0.
            case 0:
                songLevelImage.setImageBitmap(null);
                // Clears the old bitmap as well, so no stale level image remains if the view is
                // shown again.
                songLevelImage.setVisibility(View.GONE);
                break;
            case 1:
                songLevelImage.setImageResource(R.drawable.song_level_1);
                break;
            case 2:
                songLevelImage.setImageResource(R.drawable.song_level_2);
                break;
            case 3:
                songLevelImage.setImageResource(R.drawable.song_level_3);
                break;
            case 4:
                songLevelImage.setImageResource(R.drawable.song_level_4);
                break;
            case 5:
                songLevelImage.setImageResource(R.drawable.song_level_5);
                break;
            // Any value outside 0 to 5, such as 6 or 9, uses the max-level image.
            default:
                songLevelImage.setImageResource(R.drawable.song_level_6_max);
                break;
        }
    }

    /**
     * Set the track info.
     * 
     * @param trackInfo
     *            The track info.
     * @param visibleScoreData
     *            Set visible or gone of the high score data.
     */
    public void setTrackInfo(MSVTrackInfo trackInfo, boolean visibleScoreData) {
        // A null track or the same instance as the current one does nothing, so the cover is not
        // reloaded; the check compares references, not content.
        if (trackInfo != null && trackInfo != currentTrack) {
            // The first track ever set appears without Picasso's fade; every later track fades in.
            boolean noFade = currentTrack == null;
            currentTrack = trackInfo;

            // The cover is read from a local file path given by the track info.
            File file = new File(trackInfo.getCoverImagePath());

            RequestCreator r = Picasso.with(getContext())
                    .load(file)
                    .transform(new CropCoverTransformation());

            if (noFade) {
                r = r.noFade();
            }
            // With no placeholder, the previous cover stays on screen until the new one has
            // loaded.
            r.noPlaceholder()
                    .into(coverImage);

            // Setup song title.
            String titleString = String.format("%s (%s)", trackInfo.getSongName(), trackInfo.getSongArtist());

            setTitle(titleString);
            // currentTrack is already set above, which setupHighscore and setupSongLevel need.
            setupHighscore(visibleScoreData);

            // Is the challenges going on ?
            if (visibleScoreData && MSVPlayerState.getInstance().hasActiveChallengesFromSongID(trackInfo.getSongIdent())) {
                challengeImage.setVisibility(View.VISIBLE);
            } else {
                challengeImage.setVisibility(View.INVISIBLE);
            }

            // Re-reads the favorite state for the new track, so the icon matches the track now
            // shown.
            updateFavorite();
        }
    }

    /**
     * Resets the title of the current track.
     */
    public void reAnimate() {
        // Does nothing before the first track is set.
        if (currentTrack != null) {
            String titleString = String.format("%s (%s)", currentTrack.getSongName(), currentTrack.getSongArtist());

            setTitle(titleString);
        }
    }

    /**
     * Sets the on favorite click listener which triggers the favorite flash
     * animation.
     * 
     * @param listener
     *            The listener to set or null if the favorite view should be
     *            hidden.
     */
    public void setOnFavoriteClickListener(final OnClickListener listener) {
        // A non-null listener shows the favorite view and wraps the listener so that the right
        // animation and sound play first.
        if (listener != null) {
            favoriteView.setVisibility(VISIBLE);

            favoriteListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read before listener.onClick runs, so the animation reflects
                    // the state before this click.
                    boolean hasFavorite = MSVPlayerState.getInstance().hasFavorite(
                            currentTrack.getSongIdent());
                    if (!hasFavorite) {
                        // Animations still running are cancelled first, so a new sequence does not
                        // mix with one already in progress.
                        clearCoverAnimation();
                        startAddFavoriteAnimation();
                        MSVSoundManager.getInstance().playCheckboxOn();
                    } else {
                        // The text is set before the remove animation starts, because that
                        // animation's start listener makes the text visible.
                        favoriteTextView.setOasisTextId("Phone_Coach_FavoriteRemoved");
                        clearCoverAnimation();
                        favoriteTextView.startAnimation(textRemoveAnimation);
                        MSVSoundManager.getInstance().playCheckboxOff();
                    }
                    // The caller's listener runs last, after the animation and sound have started.
                    listener.onClick(v);
                }
            };
        } else { // Don't show the favorite image.
            favoriteListener = null;
            favoriteView.setVisibility(GONE);
            // With the favorite view gone, the title gets 15 dp side margins in place of it.
            MarginLayoutParams mlp = (MarginLayoutParams)title.getLayoutParams();
            mlp.setMargins(MSVViewUtility.dpToPixels(15, myContext), 0, MSVViewUtility.dpToPixels(15,
                    myContext), 0);
        }
    }

    /**
     * Clears the animations for the different favorite views.
     */
    private void clearCoverAnimation() {
        // Clearing the title also drops the fill-after alpha left by titleHideAnimation.
        title.clearAnimation();
        favoriteFlashView.clearAnimation();
        favoriteImageViewTint.clearAnimation();
        favoriteImageViewHeart.clearAnimation();
        favoriteTextView.clearAnimation();
    }

    /**
     * Updates the state of the favorite image.
     */
    public void updateFavorite() {
        int resource = R.drawable.favorite_add;
        // Needs currentTrack to be set; the icon shows "remove" for a favorite song and "add"
        // otherwise.
        boolean hasFavorite = MSVPlayerState.getInstance().hasFavorite(currentTrack.getSongIdent());
        if (hasFavorite) {
            resource = R.drawable.favorite_remove;
        }
        favoriteImageView.setImageResource(resource);
    }

    /**
     * Shows or hides the favorite loading indicator.
     * 
     * @param visible
     *            Show or hide the loading indicator.
     */
    public void showFavoriteLoading(boolean visible) {
        favoriteProgressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Updates the enabled status of the favorite image.
     * 
     * @param enabled
     *            The enabled status.
     */
    public void setFavoriteEnabled(boolean enabled) {
        // While disabled, the image stays darkened and onTouch ignores presses.
        favoriteView.setEnabled(enabled);

        if (enabled) {
            this.setNormalState();
        } else {
            this.setSelectedState();
        }
    }

    /**
     * Triggers the favorite flash animation which should be called when a
     * favorite has just been added.
     */
    public void startAddFavoriteAnimation() {
        // The text is set before the flash starts, because the flash start launches the text
        // animation.
        favoriteTextView.setOasisTextId("Phone_Coach_FavoriteAdded");
        favoriteFlashView.startAnimation(flashAnimation);
    }

    /**
     * Sets the favorite image to it's selected state.
     */
    private void setSelectedState() {
        // Semi-transparent black with SRC_ATOP darkens only the image's opaque pixels, so
        // transparent areas stay clear.
        favoriteImageView.setColorFilter(0x99000000,
                PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Sets the favorite image to it's normal state.
     */
    private void setNormalState() {
        favoriteImageView.clearColorFilter();
    }

    /**
     * Changes the selected favorite image.
     * 
     * @param v
     *            The view that was selected.
     * @param event
     *            The motion event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Presses count only when both this view and the favorite view are enabled.
        if (this.isEnabled() && favoriteView.isEnabled()) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Repeated DOWN events do not reapply the filter while already pressed.
                if (!favoriteIsSelected) {
                    favoriteIsSelected = true;
                    this.setSelectedState();
                }
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_OUTSIDE) {
                // Up, cancel and outside all end the press, but only up fires the favorite
                // listener.
                favoriteIsSelected = false;
                this.setNormalState();

                // Cancel or outside only restore the normal look; only a real release fires the
                // listener.
                if (action == MotionEvent.ACTION_UP && favoriteListener != null) {
                    favoriteListener.onClick(v);
                }
            }
        }

        // Always returns true, so every touch on the favorite image is consumed here, even while
        // disabled.
        return true;
    }

    /**
     * Cover image transformation class for Picasso.
     */
    public static class CropCoverTransformation implements Transformation {
        @SuppressLint("NewApi")
        @Override
        public Bitmap transform(Bitmap source) {
            // Reads the screen width so that each cover is scaled to fill the display width.
            WindowManager wm = (WindowManager)MSVApplication.getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            Log.i("sdk_int", String.valueOf((Build.VERSION.SDK_INT)));
            // getSize is used from API 13 on; older devices use getWidth and leave the height
            // unset, which is not needed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size);
            } else {
                size.x = display.getWidth();
            }
            Log.i("width", String.valueOf(size.x));
            // The copy yields a separate immutable ARGB_8888 bitmap, so the source can be recycled
            // below.
            Bitmap result = MSVBitmapHelper.scaleToFitWidth(source, size.x).copy(
                    Bitmap.Config.ARGB_8888,
                    false);

            // Picasso expects a transformation that returns a new bitmap to recycle the source.
            if (!source.isRecycled()) {
                source.recycle();
            }

            return result;
        }

        @Override
        public String key() {
            // The constant key means every cover with this transformation shares the same cache
            // key part, whatever the screen width.
            return "Square";
        }
    }

    /**
     * Sets the loading indicator.
     * 
     * @param visible
     *            Whether the loading indicator should be visible.
     */
    public void showLoading(boolean visible) {
        // INVISIBLE keeps the indicator's layout space when it is hidden.
        loadingView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
