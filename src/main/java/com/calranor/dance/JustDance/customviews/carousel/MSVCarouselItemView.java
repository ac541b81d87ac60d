/*
 * One tile of a song carousel. It shows album art masked into a framed square, the song name, a
 * VIP badge, a count of active challenges, and either a play overlay or a spinner depending on
 * whether the thumbnail file exists on disk. When the file is missing, a local broadcast receiver
 * waits for a "songDownloaded" event with this song's id and then reloads the art. Selection is
 * animated: select, unselect and clearState change the overlay, play button and text alpha, and a
 * select asked for while the view is detached is deferred until onAttachedToWindow. The mask,
 * frame overlay and play overlay bitmaps are static, built once and shared by all tiles.
 */
package com.calranor.dance.JustDance.customviews.carousel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.challenge.MSVChallenge;
import com.calranor.dance.JustDance.customviews.MSVChallengeIndicator;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVLoadImageTask;

import java.io.File;
import java.util.List;

public class MSVCarouselItemView extends LinearLayout {
    /**
     * Built by the first tile created and reused by all later tiles, so its size follows that
     * first tile's sizeInner.
     */
    private static Bitmap playOverlay = null;
    private final MSVChallengeIndicator challengeView;
    private final TextView textView;
    private final ImageView playView;
    private final ImageView imageView;
    private final ProgressBar loadingView;
    private final View vipBadge;
    private final View selectedOverlayView;
    private final View padlockView;
    private final CarouselTransformation transformation;
    private final int sizeInner;
    private final int sizeOuter;
    private static Bitmap mask = null;
    private static Bitmap artOverlay = null;
    private final LocalBroadcastManager broadcastManager;
    private MSVTrackInfo track;
    private File file;
    /**
     * Set when select() is called while detached; onAttachedToWindow applies it, and
     * unselect(boolean) drops it.
     */
    private boolean pendingSelect;
    private boolean isItemSelected;
    private boolean isAttached;

    private BroadcastReceiver onSongDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("songId");
            // Only the event for this tile's current track counts; the receiver unregisters itself
            // before reloading, so it runs at most once per registration.
            if (track != null && id.equals(track.getSongIdent())) {
                broadcastManager.unregisterReceiver(this);
                createDrawableForTrack();
                setPlayImage();
                MSVCarouselItemView.this.invalidate();
                MSVCarouselItemView.this.requestLayout();
            }
        }
    };

    public MSVCarouselItemView(Context context) {
        super(context);

        View.inflate(context, R.layout.carousel_item, this);

        broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());

        // Art is drawn in an 88 dp square inside a 96 dp frame, which leaves a 4 dp inset on each
        // side.
        sizeInner = MSVViewUtility.dpToPixels(88, MSVApplication.getContext());
        sizeOuter = MSVViewUtility.dpToPixels(96, MSVApplication.getContext());
        transformation = new CarouselTransformation(sizeOuter, sizeInner);

        setLayoutParams(new CoverFlow.LayoutParams(sizeOuter, ViewGroup.LayoutParams.WRAP_CONTENT));

        if(playOverlay == null) {
            createPlayOverlay();
        }

        Typeface typeFace = MSVViewUtility.getDefaultTypeface();

        selectedOverlayView = findViewById(R.id.selectedOverlay);
        textView = (TextView) findViewById(R.id.textView);
        textView.setTypeface(typeFace);
        vipBadge = findViewById(R.id.vip_badge);
        playView = (ImageView)findViewById(R.id.play);
        loadingView = (ProgressBar)findViewById(R.id.loading);
        loadingView.setVisibility(View.INVISIBLE);
        loadingView.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        imageView = (ImageView)findViewById(R.id.imageView);
        challengeView = (MSVChallengeIndicator) findViewById(R.id.carousel_challenge);
        challengeView.setVisibility(View.INVISIBLE);
        padlockView = findViewById(R.id.padlock);
        padlockView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Resets the faded look on first attach unless a select is pending or the tile is already
        // selected.
        if (!isAttached) {
            isAttached = true;

            if (pendingSelect) {
                select();
            }
            else if (!isItemSelected) {
                clearState();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        isAttached = false;
        broadcastManager.unregisterReceiver(onSongDownloaded);
    }

    public void setTrack(MSVTrackInfo track) {
        // A null track, or one equal to the current track, skips the full rebuild so a recycled
        // tile keeps its state.
        if (track != null && !track.equals(this.track)) {
            clearState();
            this.track = track;
            file = new File(track.getThumbImagePath());
            createDrawableForTrack();
            textView.setText(track.getSongName());

            challengeView.setShouldBounce(false);
            // The challenge badge shows how many active challenges use this song; it is hidden
            // when there are none.
            if (MSVPlayerState.getInstance().hasActiveChallenges()) {
                List<MSVChallenge> activeScenarios = MSVPlayerState.getInstance().getActiveChallengesFromSongID(track.getSongIdent());
                if (activeScenarios.size() > 0) {
                    challengeView.setText(String.valueOf(activeScenarios.size()));
                    challengeView.startAnimating();
                    challengeView.setVisibility(VISIBLE);
                }
                else {
                    challengeView.stopAnimating();
                    challengeView.setVisibility(INVISIBLE);
                }
            }
            else {
                challengeView.stopAnimating();
                challengeView.setVisibility(INVISIBLE);
            }

            vipBadge.setVisibility(track.isVip() ? VISIBLE : INVISIBLE);

            setPlayImage();

            padlockView.setVisibility(View.GONE);

        } else if (track != null && loadingView.getVisibility() == View.VISIBLE) {
            // The same track with the spinner still showing means the thumbnail was missing, so
            // the load is tried again in case the download has finished.
            createDrawableForTrack();
            setPlayImage();
        }
    }

    public MSVTrackInfo getTrack() {
        return track;
    }

    private void setPlayImage() {
        // The thumbnail file existing on disk is what decides between the play overlay and the
        // spinner.
        if (imageExists()) {
            playView.setImageBitmap(playOverlay);
            loadingView.setVisibility(INVISIBLE);
        }
        else {
            playView.setImageBitmap(null);
            loadingView.setVisibility(VISIBLE);
        }
    }

    private void createPlayOverlay() {
        Bitmap playButton = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.btn_play_song);
        Bitmap overlay = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.selected_song_outline);

        playOverlay = Bitmap.createBitmap(sizeInner, sizeInner, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(playOverlay);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Alpha 178 of 255 draws the play button at about 70% opacity under the fully opaque
        // selection outline.
        paint.setAlpha(178);
        // The play button is centred using integer halves. For example, with sizeInner 88 and a 40
        // px wide button, the left edge is 44 - 20 = 24 and the right edge is 44 + 20 = 64.
        RectF br = new RectF(sizeInner /2 - playButton.getWidth() /2, sizeInner /2 - playButton.getHeight() /2, sizeInner /2 + playButton.getWidth() /2, sizeInner /2 + playButton.getHeight() /2);
        canvas.drawBitmap(playButton, null, br, paint);

        paint.setAlpha(255);
        RectF ir = new RectF(0,0,sizeInner,sizeInner);
        canvas.drawBitmap(overlay, null, ir, paint);
    }

    private boolean imageExists() {
        return this.file.exists();
    }

    private void createDrawableForTrack() {
        if (this.file.exists()) {
            MSVLoadImageTask task = new MSVLoadImageTask(this.imageView, this.transformation);

            // Before Honeycomb, execute() already runs tasks in parallel; from Honeycomb on it
            // runs them one after another, so the thread pool lets tiles load at the same time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.file.getPath());
            }
            else {
                task.execute(this.file.getPath());
            }
        }
        else {
            // While waiting for the download, a placeholder goes through the same mask
            // transformation so the tile keeps its framed shape.
            broadcastManager.registerReceiver(onSongDownloaded, new IntentFilter("songDownloaded"));
            Picasso.with(imageView.getContext()).load(R.drawable.empty_track_background).transform(transformation).into(imageView);
        }
    }

    void clearState() {
        // Skipped when a select is pending, so a reset on attach or on setTrack does not cancel
        // the deferred highlight.
        if (!pendingSelect) {
            selectedOverlayView.clearAnimation();
            selectedOverlayView.setVisibility(INVISIBLE);

            playView.clearAnimation();
            playView.setVisibility(INVISIBLE);

            // A zero-length animation with equal start and end values and fillAfter pins the text
            // at half opacity at once.
            AlphaAnimation fadeOut = new AlphaAnimation(0.5f, 0.5f);
            fadeOut.setDuration(0);
            fadeOut.setFillAfter(true);
            textView.clearAnimation();
            textView.startAnimation(fadeOut);

            isItemSelected = false;
        }
    }

    void unselect() {
        unselect(true);
    }

    /**
     * Drops a pending select; the rest does nothing unless the item is selected. The play view is
     * faded out rather than hidden, and the text drops from 0.7 to 0.5 alpha.
     */
    void unselect(boolean animate) {
        pendingSelect = false;
        if (isItemSelected) {
            selectedOverlayView.clearAnimation();
            selectedOverlayView.setVisibility(INVISIBLE);

            playView.clearAnimation();

            textView.clearAnimation();

            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            // A duration of 0 jumps straight to the end values when no animation is wanted.
            fadeOut.setDuration(animate ? 300 : 0);
            fadeOut.setFillAfter(true);
            playView.startAnimation(fadeOut);

            AlphaAnimation textFadeOut = new AlphaAnimation(0.7f, 0.5f);
            textFadeOut.setDuration(animate ? 300 : 0);
            textFadeOut.setFillAfter(true);
            textView.startAnimation(textFadeOut);

            isItemSelected = false;
        }
    }

    void select() {
        if (!isItemSelected) {
            // A detached view does not run animations reliably, so the request is stored and
            // replayed from onAttachedToWindow.
            if (!isAttached) {
                pendingSelect = true;
            }
            else {
                // The selection overlay pulses between 20% and full opacity once a second,
                // reversing forever until clearAnimation is called.
                AlphaAnimation fadeOut = new AlphaAnimation(0.2f, 1f);
                fadeOut.setDuration(1000);
                fadeOut.setFillAfter(true);
                fadeOut.setRepeatCount(Animation.INFINITE);
                fadeOut.setRepeatMode(Animation.REVERSE);
                fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
                selectedOverlayView.clearAnimation();
                selectedOverlayView.startAnimation(fadeOut);
                selectedOverlayView.setVisibility(VISIBLE);


                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(300);
                fadeIn.setFillAfter(true);
                playView.clearAnimation();
                playView.startAnimation(fadeIn);
                playView.setVisibility(VISIBLE);

                AlphaAnimation textFadeIn = new AlphaAnimation(0.5f, 0.7f);
                textFadeIn.setDuration(300);
                textFadeIn.setFillAfter(true);
                textView.clearAnimation();
                textView.startAnimation(textFadeIn);

                isItemSelected = true;
                pendingSelect = false;
            }
        }
    }

    public boolean isItemSelected() {
        return isItemSelected;
    }

    /**
     * Picasso Transformation that produces the framed tile art for both the async loader and the
     * Picasso placeholder path, sized by the outer frame and the inner art square.
     */
    public static class CarouselTransformation implements Transformation {
        private final int sizeOuter;
        private final int sizeInner;

        public CarouselTransformation(int sizeOuter, int sizeInner) {
            this.sizeOuter = sizeOuter;
            this.sizeInner = sizeInner;
        }

        @Override
        public String key() {
            // Picasso uses this fixed string as the cache key part for the transformation.
            return "Carousel";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            Resources resources = MSVApplication.getContext().getResources();

            if (MSVCarouselItemView.mask == null) {
                MSVCarouselItemView.mask = BitmapFactory.decodeResource(resources, R.drawable.album_art_mask);
            }

            if (MSVCarouselItemView.artOverlay == null) {
                MSVCarouselItemView.artOverlay = BitmapFactory.decodeResource(resources, R.drawable.album_art_overlay);
            }

            Bitmap result = Bitmap.createBitmap(this.sizeOuter, this.sizeOuter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            RectF targetRect;

            // Margin between the frame edge and the art square. For example, with 96 and 88 the
            // inset is 4 on each side.
            int inset = (this.sizeOuter - this.sizeInner) / 2;

            Rect sourceRect = new Rect(0,0,source.getWidth(),source.getHeight());

            if (source.getHeight() > source.getWidth()) {
                // The art is scaled to fill the inner square on its short side and centred on its
                // long side, as a centre crop. For example, a 200x100 source with inner 88, outer
                // 96 gives totalSize 176 and extraSpace 44, so the target runs from x -40 to 136
                // and y 4 to 92; the mask then clips it.
                int totalSize = this.sizeInner * source.getHeight() / source.getWidth();
                int extraSpace = (totalSize - this.sizeInner) / 2;
                targetRect = new RectF(inset, inset - extraSpace, this.sizeOuter - inset, totalSize - extraSpace + inset);
            }
            else if (source.getHeight() < source.getWidth()) {
                int totalSize = this.sizeInner * source.getWidth() / source.getHeight();
                int extraSpace = (totalSize - this.sizeInner) / 2;
                targetRect = new RectF(inset - extraSpace, inset, totalSize - extraSpace + inset, this.sizeOuter - inset);
            }
            else {
                targetRect = new RectF(inset, inset, this.sizeOuter - inset, this.sizeOuter - inset);
            }

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            canvas.drawARGB(0, 0, 0, 0);

            // The mask's top-left corner, up to sizeInner pixels, is stretched onto the inner
            // square and sets the shape the art may fill.
            Rect maskRect = new Rect(0,0,Math.min(MSVCarouselItemView.mask.getWidth(), this.sizeInner),Math.min(MSVCarouselItemView.mask.getHeight(), this.sizeInner));
            canvas.drawBitmap(MSVCarouselItemView.mask, maskRect, new Rect(inset, inset, this.sizeOuter - inset, this.sizeOuter - inset), paint);
            // SRC_IN keeps source pixels only where the mask is opaque, so the art takes the
            // mask's shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, sourceRect, targetRect, paint);
            paint.setXfermode(null);

            Rect fullOuterRect = new Rect(0,0,this.sizeOuter,this.sizeOuter);
            Rect artMaskRect = new Rect(0,0,Math.min(MSVCarouselItemView.artOverlay.getWidth(), this.sizeOuter),Math.min(MSVCarouselItemView.artOverlay.getHeight(), this.sizeOuter));
            canvas.drawBitmap(MSVCarouselItemView.artOverlay, artMaskRect, fullOuterRect, paint);

            // Picasso requires a transformation that returns a new bitmap to recycle the source it
            // was given.
            if (!source.isRecycled()) {
                source.recycle();
            }

            return result;
        }
    }

}
