/*
 * Builds a dancer-card panel that shows four horoscope categories as a ring chart that animates
 * in. The constructor inflates the layout, styles four labels and four images, and hides all
 * eight. onDancerCardUpdated sorts the profile's horoscopes by type ordinal and keeps at most
 * four. It turns each one's song count into whole 64ths of the kept songs, then calls
 * animatePieChart. animatePieChart fades the labels and images in, rebuilds the shared mSeries and
 * mRenderer, and creates or restarts ChartView. Each frame, ChartView shrinks a transparent
 * trailing slice so the coloured slices seem to sweep in, and clears the centre to leave a ring.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVAutoResizeGradientTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVHoroscope;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class MSVHoroscopeView implements MSVDancerCardView {
	/**
	 * Slice j takes the percentage at index HOROSCOPE_ORDER[j], so with four entries the slices
	 * are drawn from the sorted list in the order 0, 2, 3, 1.
	 */
	private static int[] HOROSCOPE_ORDER = new int[] {
					0,
					2,
					3,
					1,
	};
	/**
	 * Indexed by position: slice j in animatePieChart and component j in the constructor. Only
	 * components 0 to 3 are labels that use it, so COLORS[0] colours both the upper-right label
	 * and the first slice.
	 */
	private static int[] COLORS = new int[] {
					Color.rgb(120, 233, 51),
					Color.rgb(253, 141, 59),
					Color.rgb(243, 108, 161),
					Color.rgb(26, 184, 212),
	};
	private View mRootView;
	private GraphicalView mChartView;
	/**
	 * Holds four labels, then four images, each group in the order upper right, lower right, lower
	 * left, upper left. A component's index sets its fade delay and, for labels, its COLORS entry.
	 */
	private ArrayList<View> mSliceComponents;
	private ChartView mRingView;
	/**
	 * Stays null until the first onDancerCardUpdated, which fills it before calling
	 * animatePieChart, the only reader.
	 */
	private ArrayList<Float> mHoroscopePercentages;
	/**
	 * Reused across updates; ChartView rewrites its last entry on every animation frame.
	 */
	private CategorySeries mSeries = new CategorySeries("");
	private DefaultRenderer mRenderer = new DefaultRenderer();

	public MSVHoroscopeView() {
		mSliceComponents = new ArrayList<View>();

		LayoutInflater layoutInflater = MSVViewUtility.getLayoutInflater(MSVApplication.getContext());
		mRootView = layoutInflater.inflate(R.layout.dancer_card_horoscopes, null);
		Typeface font = MSVViewUtility.getDefaultTypeface();
		MSVAutoResizeGradientTextView txtUpperRight = (MSVAutoResizeGradientTextView)mRootView.findViewById(R.id.dancer_card_upper_right_txt);
		MSVAutoResizeGradientTextView txtLowerRight = (MSVAutoResizeGradientTextView)mRootView.findViewById(R.id.dancer_card_lower_right_txt);
		MSVAutoResizeGradientTextView txtLowerLeft = (MSVAutoResizeGradientTextView)mRootView.findViewById(R.id.dancer_card_lower_left_txt);
		MSVAutoResizeGradientTextView txtUpperLeft = (MSVAutoResizeGradientTextView)mRootView.findViewById(R.id.dancer_card_upper_left_txt);

		ImageView imgUpperRight = (ImageView)mRootView.findViewById(R.id.dancer_card_horoscope_upper_right_img);
		ImageView imgLowerRight = (ImageView)mRootView.findViewById(R.id.dancer_card_horoscope_lower_right_img);
		ImageView imgLowerLeft = (ImageView)mRootView.findViewById(R.id.dancer_card_horoscope_lower_left_img);
		ImageView imgUpperLeft = (ImageView)mRootView.findViewById(R.id.dancer_card_horoscope_upper_left_img);
		
		txtUpperLeft.setText(MSVOasis.getInstance().getStringFromId("Phone_Horoscope_Title_Smooth"));
		txtUpperRight.setText(MSVOasis.getInstance().getStringFromId("Phone_Horoscope_Title_Energetic"));
		txtLowerLeft.setText(MSVOasis.getInstance().getStringFromId("Phone_Horoscope_Title_Cute"));
		txtLowerRight.setText(MSVOasis.getInstance().getStringFromId("Phone_Horoscope_Title_Wild"));
		
		txtUpperRight.setGradient(new int[] { Color.parseColor("#a3fc49"), Color.parseColor("#50d229") });
		txtUpperRight.invalidate();
		txtLowerRight.setGradient(new int[] { Color.parseColor("#ff9640"), Color.parseColor("#f4491d") });
		txtLowerRight.invalidate();
		txtLowerLeft.setGradient(new int[] { Color.parseColor("#fe62aa"), Color.parseColor("#e72676") });
		txtLowerLeft.invalidate();
		MSVViewUtility.shrinkTextToSize(txtUpperLeft, 120);
		txtUpperLeft.setGradient(new int[] { Color.parseColor("#49f5fc"), Color.parseColor("#1eb8d1") });
		txtUpperLeft.invalidate();
		
		mSliceComponents.add(txtUpperRight);
		mSliceComponents.add(txtLowerRight);
		mSliceComponents.add(txtLowerLeft);
		mSliceComponents.add(txtUpperLeft);
		mSliceComponents.add(imgUpperRight);
		mSliceComponents.add(imgLowerRight);
		mSliceComponents.add(imgLowerLeft);
		mSliceComponents.add(imgUpperLeft);

		for (int j = 0; j < mSliceComponents.size(); j++) {
			View component = mSliceComponents.get(j);
			if (component instanceof TextView) {
				MSVAutoResizeGradientTextView tv = (MSVAutoResizeGradientTextView)component;
				tv.setShadowLayer(4, 0.0f, 1.0f, Color.BLACK);
				tv.setTypeface(font);
				// Labels were added first, so j is 0 to 3 here and stays inside COLORS; the images
				// at 4 to 7 are not TextViews and skip this branch.
				tv.setTextColor(COLORS[j]);
			}

			// An alpha animation from 0 to 0 makes the component invisible straight away, so the
			// fade in animatePieChart starts from hidden.
			ValueAnimator fadeAnim = ObjectAnimator.ofFloat(component, "alpha", 0, 0);
			fadeAnim.start();
		}
	}

	@Override
	public View getStatsView() {
		return mRootView;
	}
	
	@Override
	public void destroyView() {
		if (mRootView != null) {
			// After this, getStatsView returns null.
			MSVViewUtility.unsetAllImages((ViewGroup)mRootView);
			mRootView = null;
		}
	}

	private void animatePieChart() {
		int j;

		// Fade in each of the slice components
		for (j = 0; j < mSliceComponents.size(); j++) {
			View component = mSliceComponents.get(j);
			ValueAnimator fadeAnim = ObjectAnimator.ofFloat(component, "alpha", 0, 1);
			fadeAnim.setDuration(2000);
			// Staggers the fades: component 7 starts 875 ms after component 0 and, at 2000 ms
			// each, finishes at 2875 ms.
			fadeAnim.setStartDelay(j * 125);
			fadeAnim.start();
		}

		// Initialize renderer
		mRenderer.setStartAngle(270);
		mRenderer.setAntialiasing(true);
		mRenderer.setShowLabels(false);
		mRenderer.setShowLegend(false);
		mRenderer.setDisplayValues(false);
		mRenderer.setPanEnabled(false);
		mRenderer.setClickEnabled(false);
		mRenderer.setScale(1.25f);
		// Series entries and slice renderers must pair one to one, so both are cleared before the
		// rebuild; otherwise renderers from earlier updates would pile up.
		mRenderer.removeAllRenderers();

		// Clear the data series
		mSeries.clear();

		// Add slices to series and each to renderer
		for (j = 0; j < mHoroscopePercentages.size(); j++) {
			double value = mHoroscopePercentages.get(HOROSCOPE_ORDER[j]);
			// A zero share gets no slice. Colours stay tied to position j, so a skipped slot
			// leaves its colour unused and does not shift later colours.
			if (value == 0) {
				continue;
			} else {
				mSeries.add("", value);
				SimpleSeriesRenderer sliceRenderer = new SimpleSeriesRenderer();
				sliceRenderer.setColor(COLORS[j]);
				mRenderer.addSeriesRenderer(sliceRenderer);
			}
		}

		// Add a transparent final slice that shrinks while the chart animates in
		mSeries.add("", 360);
		// Example: with four shares of 16, the series starts at 64 + 360, so the coloured slices
		// first cover 64/424 of the circle and fill it as ChartView shrinks this slice toward
		// zero.
		SimpleSeriesRenderer dummyRenderer = new SimpleSeriesRenderer();
		dummyRenderer.setColor(Color.TRANSPARENT);
		mRenderer.addSeriesRenderer(dummyRenderer);

		// The first call builds the chart over the shared series and renderer and wraps it in a
		// ChartView added to the layout. Later calls reuse it, resetting mStartAngle to 360 and
		// the time base so the fill animation replays.
		if (mChartView == null) {
			LinearLayout layout = (LinearLayout)mRootView.findViewById(R.id.dancer_card_horoscope_chart);
			mChartView = ChartFactory.getPieChartView(MSVApplication.getContext(), mSeries, mRenderer);
			mChartView.setClickable(false);

			ChartView chartView = new ChartView(MSVApplication.getContext(), mChartView);
			mRingView = chartView;
			layout.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			mChartView.repaint();
			mRingView.mStartAngle = 360;
			mRingView.mOldTime = System.currentTimeMillis();
			mRingView.invalidate();
		}

		// The sound plays 250 ms later on the Timer's thread, and the task cancels its own timer
		// so that thread ends after one play.
		if (!(MSVBaseActivity.getCurrentFragmentName().equals("MSVDanceFragment"))) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					MSVSoundManager.getInstance().playSound(R.raw.ph_circle_filling01);
					timer.cancel();
				}
			}, 250);
		}
	}

	@Override
	public void onDancerCardUpdated(MSVDancerCardProfile profile) {
		// Copies the profile's list so that sorting and trimming leave the profile's own list
		// unchanged.
		ArrayList<MSVHoroscope> nonZeroHoroscopes = (ArrayList<MSVHoroscope>)profile.getHoroscopes().clone();
		Collections.sort(nonZeroHoroscopes, new Comparator<MSVHoroscope>() {
			@Override
			public int compare(MSVHoroscope lhs, MSVHoroscope rhs) {
				// Sorts ascending by type ordinal.
				return lhs.getType().ordinal() < rhs.getType().ordinal() ? -1 : 1;
			}
		});

		int totalNumSongs = profile.getTotalSongCount();

		// Keeps the first four after sorting and subtracts each dropped entry's songs, so shares
		// are of the kept songs only. Example: a total of 10 across five entries with 2 songs in
		// the last gives 8.
		while (nonZeroHoroscopes.size() > 4) {
			// Drop the last horoscope beyond the first four, along with its songs
			MSVHoroscope horoscope = nonZeroHoroscopes.get(nonZeroHoroscopes.size() - 1);
			totalNumSongs -= horoscope.getSongCount();
			nonZeroHoroscopes.remove(nonZeroHoroscopes.size() - 1);
		}

		mHoroscopePercentages = new ArrayList<Float>(nonZeroHoroscopes.size());

		for (int i = 0; i < nonZeroHoroscopes.size(); i++) {
			MSVHoroscope horoscope = nonZeroHoroscopes.get(i);
			float percent;

			// Each share is a whole number of 64ths
			if (totalNumSongs > 0) {
				// Truncates to an integer. Example: 3 of 8 songs gives 64 × 0.375 = 24; 1 of 3
				// gives 21.33, which becomes 21.
				percent = (int)(64 * ((float)horoscope.getSongCount() / (float)totalNumSongs));
			} else {
				// With no songs, every category gets 16, an equal quarter when four are present.
				percent = 16;
			}

			mHoroscopePercentages.add(percent);
		}

		animatePieChart();
	}

	@Override
	public void didTapView() {
	}

	/**
	 * Draws the pie chart into an offscreen bitmap, clears a central circle to make it a ring, and
	 * copies the result to the screen. It keeps requesting frames while mStartAngle is at least
	 * 0.001.
	 */
	public class ChartView extends LinearLayout {
		/**
		 * Not an angle given to the renderer: it is the value written into the transparent last
		 * slice, starting at 360 and decaying toward zero.
		 */
		private double mStartAngle = 360;
		private GraphicalView mChartView;
		private Canvas mOffscreenCanvas;
		private Bitmap mOffscreenBitmap;
		private PorterDuffXfermode mClearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		private PorterDuffXfermode mCopyWithAlpha = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
		private Paint mPaint = new Paint();
		/**
		 * Time base used up in whole 25 ms steps.
		 */
		private long mOldTime;

		public ChartView(Context context, GraphicalView chartView) {
			super(context);
			// LinearLayout skips onDraw by default; this turns it on.
			setWillNotDraw(false);
			mOldTime = System.currentTimeMillis();
			mChartView = chartView;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Created once, at the size of the first draw, and not resized afterwards.
			if (mOffscreenBitmap == null) {
				mOffscreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				mOffscreenCanvas = new Canvas(mOffscreenBitmap);
			}

			if (mStartAngle >= 0.001) {
				long currTime = System.currentTimeMillis();
				// Counts whole 25 ms steps; mOldTime advances only by those steps, so leftover
				// milliseconds carry over. Example: 60 ms gives 2 steps, and 10 ms carry. Each
				// step multiplies by 0.9, so going from 360 to below 0.001 takes 122 steps, about
				// 3 s.
				long delta = (currTime - mOldTime) / 25;

				if (delta > 0) {
					mOldTime += delta * 25;
					while (delta > 0) {
						mStartAngle *= 0.9f;
						delta--;
					}

					// Shrink the transparent last slice so the chart appears to fill in
					mSeries.set(mSeries.getItemCount() - 1, "", mStartAngle);

					// Draw the chart and then erase the center
					mChartView.draw(mOffscreenCanvas);
					mPaint.setColor(Color.WHITE);
					mPaint.setAntiAlias(true);
					mPaint.setXfermode(mClearMode);
					mPaint.setFilterBitmap(true);
					mPaint.setDither(true);
					// CLEAR mode erases a circle whose radius is a quarter of the width, which
					// turns the pie into a ring. SRC_ATOP is then left on the paint for the final
					// drawBitmap.
					mOffscreenCanvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 4, mPaint);
					mPaint.setXfermode(mCopyWithAlpha);
				}
				// Frames keep being requested even when no 25 ms step has passed; the offscreen
				// image is just not redrawn on those frames.
				invalidate();
			}

			// Once the animation ends, the last offscreen image is redrawn on each draw.
			canvas.drawBitmap(mOffscreenBitmap, 0, 0, mPaint);
		}
	}
}
