/*
 * Builds a dancer-card panel that shows the player's song counts per horoscope type as an animated
 * four-slice ring, with four colored titles and four images around it. onDancerCardUpdated sorts
 * the profile's horoscopes by type ordinal and keeps the first four. It turns each song count into
 * a share of 64 and then calls animatePieChart. animatePieChart fades the titles and images in,
 * reloads the shared series and renderer, and then either builds the chart or restarts its
 * animation. The inner ChartView draws the chart offscreen while shrinking a transparent fifth
 * slice, so the colored slices sweep in, and it clears a center circle to leave a ring.
 */
package com.calranor.mobilerio.customviews.dancercard;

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
import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.MSVBaseActivity;
import com.calranor.mobilerio.customviews.MSVAutoResizeGradientTextView;
import com.calranor.mobilerio.customviews.MSVViewUtility;
import com.calranor.mobilerio.data.MSVDancerCardProfile;
import com.calranor.mobilerio.data.MSVHoroscope;
import com.calranor.mobilerio.utility.MSVOasis;
import com.calranor.mobilerio.utility.MSVSoundManager;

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

public class MSVHoroscopeView implements MSVDancerCardView
{
    private View mRootView;
    /**
     * Maps slice index to an index into mHoroscopePercentages: slice 0 takes entry 0, slice 1
     * takes entry 2, slice 2 takes entry 3 and slice 3 takes entry 1.
     */
    private static int[] HOROSCOPE_ORDER = new int[] { 0, 2, 3, 1 };
    /**
     * Slice i is drawn in COLORS[i], and the i-th title in mSliceComponents gets the same color.
     * COLORS.length, which is 4, is also the series index of the transparent slice that ChartView
     * animates.
     */
    private static int[] COLORS = new int[] { Color.rgb(120, 233, 51), Color.rgb(253, 141, 59), Color.rgb(243, 108, 161), Color.rgb(26, 184, 212) };

    private GraphicalView mChartView;
    /**
     * Wraps mChartView and owns the offscreen drawing and the sweep animation; both chart fields
     * stay null until the first animatePieChart call.
     */
    private ChartView mChartWrapper;
    /**
     * Song shares in sorted-horoscope order, rebuilt on each profile update before animatePieChart
     * reads them.
     */
    private ArrayList<Float> mHoroscopePercentages;
    /**
     * The four titles come first and the four images after them, so indices 0 to 3 line up with
     * COLORS, and the list order sets the fade-in stagger.
     */
    private ArrayList<View> mSliceComponents = new ArrayList<View>();
    /**
     * Shared with ChartView, which rewrites the value of the fifth entry on every animation step.
     */
    private CategorySeries mSeries = new CategorySeries("");
    private DefaultRenderer mRenderer = new DefaultRenderer();

    public MSVHoroscopeView()
    {
        LayoutInflater inflater = MSVViewUtility.getLayoutInflater(MSVApplication.getContext());
        mRootView = inflater.inflate(R.layout.dancer_card_horoscopes, null);

        Typeface font = MSVViewUtility.getDefaultTypeface();

        MSVAutoResizeGradientTextView txtUpperRight = (MSVAutoResizeGradientTextView) mRootView.findViewById(R.id.dancer_card_upper_right_txt);
        MSVAutoResizeGradientTextView txtLowerRight = (MSVAutoResizeGradientTextView) mRootView.findViewById(R.id.dancer_card_lower_right_txt);
        MSVAutoResizeGradientTextView txtLowerLeft = (MSVAutoResizeGradientTextView) mRootView.findViewById(R.id.dancer_card_lower_left_txt);
        MSVAutoResizeGradientTextView txtUpperLeft = (MSVAutoResizeGradientTextView ) mRootView.findViewById(R.id.dancer_card_upper_left_txt);

        ImageView imgUpperRight = (ImageView) mRootView.findViewById(R.id.dancer_card_horoscope_upper_right_img);
        ImageView imgLowerRight = (ImageView) mRootView.findViewById(R.id.dancer_card_horoscope_lower_right_img);
        ImageView imgLowerLeft = (ImageView) mRootView.findViewById(R.id.dancer_card_horoscope_lower_left_img);
        ImageView imgUpperLeft = (ImageView) mRootView.findViewById(R.id.dancer_card_horoscope_upper_left_img);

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

        // Only the upper-left title is passed through shrinkTextToSize, before its gradient is
        // set.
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

        // Titles get a shadow, the default font and COLORS[i]. Every component is then forced
        // fully transparent until the chart animates.
        for(int i = 0; i < mSliceComponents.size(); i++)
        {
            View v = mSliceComponents.get(i);

            if(v instanceof TextView)
            {
                MSVAutoResizeGradientTextView textView = (MSVAutoResizeGradientTextView)v;
                textView.setShadowLayer(4.0f, 0, 1, Color.BLACK);
                textView.setTypeface(font);
                textView.setTextColor(COLORS[i]);
            }

            // A zero-to-zero alpha animation sets alpha to 0 at once, which keeps each component
            // hidden until animatePieChart fades it in.
            ValueAnimator fadeAnim = ObjectAnimator.ofFloat(v, "alpha", 0f, 0f);
            fadeAnim.start();
        }
    }

    @Override
    public View getStatsView()
    {
        return mRootView;
    }

    /**
     * Fades in the slice components, loads the current percentages plus a transparent filler slice
     * into the chart, and starts or restarts the sweep animation. It must run after
     * mHoroscopePercentages is set.
     */
    private void animatePieChart()
    {
        for(int i = 0; i < mSliceComponents.size(); i++)
        {
            View v = mSliceComponents.get(i);

            ValueAnimator fadeAnim = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
            fadeAnim.setDuration(2000);
            // The stagger is 125 ms per component, so component 7 starts at 875 ms and is fully
            // visible at 2875 ms.
            fadeAnim.setStartDelay(i * 125);
            fadeAnim.start();
        }

        mRenderer.setStartAngle(270);
        mRenderer.setAntialiasing(true);
        mRenderer.setShowLabels(false);
        mRenderer.setShowLegend(false);
        mRenderer.setDisplayValues(false);
        mRenderer.setPanEnabled(false);
        mRenderer.setClickEnabled(false);
        mRenderer.setScale(1.25f);
        // This method can run on every profile update, so the old renderers and series entries are
        // removed first; otherwise they would pile up and stop matching the slices one to one.
        mRenderer.removeAllRenderers();

        mSeries.clear();
        for (int i = 0; i < mHoroscopePercentages.size(); i++)
        {
            // Slice values come in HOROSCOPE_ORDER. For percentages [a, b, c, d], the slices are
            // a, c, d, b, colored with COLORS 0 to 3.
            mSeries.add("", mHoroscopePercentages.get(HOROSCOPE_ORDER[i]));
            SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
            renderer.setColor(COLORS[i]);
            mRenderer.addSeriesRenderer(renderer);
        }

        // The fifth slice starts at 360 beside colored values that total at most 64. With a total
        // of 64, the transparent part first fills 360/424, about 85 percent of the circle, and
        // ChartView then shrinks it toward 0.
        mSeries.add("", 360.0f);
        SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
        renderer.setColor(Color.TRANSPARENT);
        mRenderer.addSeriesRenderer(renderer);

        // The first call creates the chart and its wrapper and adds them to the layout. Later
        // calls reuse them and only reset the wrapper's animation state.
        if(mChartView == null)
        {
            LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.dancer_card_horoscope_chart);
            mChartView = ChartFactory.getPieChartView(MSVApplication.getContext(), mSeries, mRenderer);
            mChartView.setClickable(false);
            mChartWrapper = new ChartView(MSVApplication.getContext(), mChartView);
            layout.addView(mChartWrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }
        else
        {
            mChartView.repaint();
            // Resetting the angle to 360 and the clock to now restarts the sweep; without the
            // clock reset, the time since the last run would be counted as elapsed steps.
            mChartWrapper.mStartAngle = 360.0f;
            mChartWrapper.mOldTime = System.currentTimeMillis();
            mChartWrapper.invalidate();
        }

        // The fill sound is skipped while the current fragment is named "MSVDanceFragment".
        // Otherwise it plays 250 ms later on the Timer's background thread.
        if(!MSVBaseActivity.getCurrentFragmentName().equals("MSVDanceFragment"))
        {
            final Timer timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            MSVSoundManager.getInstance().playSound(R.raw.ph_circle_filling01);
                            // Cancelling inside the single task ends the Timer thread once the
                            // sound has been requested.
                            timer.cancel();
                        }
                    },
                    250);
        }
    }

    @Override
    public void onDancerCardUpdated(MSVDancerCardProfile profile)
    {
        // Sorting a shallow clone leaves the profile's own list order unchanged.
        ArrayList<MSVHoroscope> sortedHoroscopes = (ArrayList<MSVHoroscope>) profile.getHoroscopes().clone();
        Collections.sort(sortedHoroscopes, new Comparator<MSVHoroscope>() {
            @Override
            public int compare(MSVHoroscope lhs, MSVHoroscope rhs) {
                // Sorts ascending by type ordinal, so the entries with the highest ordinals end up
                // last.
                return lhs.getType().ordinal() < rhs.getType().ordinal() ? -1 : 1;
            }
        });

        int totalSongCount = profile.getTotalSongCount();

        // Entries after the fourth are dropped, and their songs are taken out of the total, so
        // shares are measured against the four kept types only.
        while(sortedHoroscopes.size() > 4)
        {
            MSVHoroscope horoscope = sortedHoroscopes.get(sortedHoroscopes.size() - 1);
            totalSongCount -= horoscope.getSongCount();
            sortedHoroscopes.remove(sortedHoroscopes.size() - 1);
        }

        mHoroscopePercentages = new ArrayList<Float>(sortedHoroscopes.size());
        for(int i = 0; i < sortedHoroscopes.size(); i++)
        {
            MSVHoroscope horoscope = sortedHoroscopes.get(i);

            // Each share is the type's fraction of 64, truncated. For example, 10 of 40 songs
            // gives 16, and 7 of 40 gives 11.2, which becomes 11. When the total is 0 or less,
            // every type gets 16, giving four equal slices.
            float percentage = totalSongCount > 0 ? (int)(64.0f * ((float) horoscope.getSongCount() / totalSongCount)) : 16;
            mHoroscopePercentages.add(percentage);
        }

        animatePieChart();
    }

    /**
     * Draws the chart into an offscreen bitmap in 25 ms steps while the filler slice shrinks,
     * clears a center circle to form a ring, and blits the result on every frame.
     */
    public class ChartView extends LinearLayout
    {
        /**
         * Holds the current value of the transparent fifth slice, not an angle of the chart
         * itself. It starts at 360 and is multiplied by 0.9 on each step.
         */
        private double mStartAngle = 360.0f;
        private GraphicalView mChartView;
        private Bitmap mOffscreenBitmap;
        private Canvas mOffscreenCanvas;
        private PorterDuffXfermode mClearMode = new PorterDuffXfermode( PorterDuff.Mode.CLEAR);
        private PorterDuffXfermode mCopyWithAlpha = new PorterDuffXfermode( PorterDuff.Mode.SRC_ATOP);
        private Paint mPaint = new Paint();
        /**
         * The step clock only advances in whole 25 ms steps, so leftover milliseconds carry into
         * the next frame.
         */
        private long mOldTime = System.currentTimeMillis();

        public ChartView(Context context, GraphicalView chartView)
        {
            super(context);
            // LinearLayout skips onDraw by default; without this line, the chart would never be
            // drawn.
            setWillNotDraw(false);
            mChartView = chartView;
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            if(mOffscreenBitmap == null)
            {
                // The bitmap is sized from the view at the first draw, when the width and height
                // are known.
                mOffscreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                mOffscreenCanvas = new Canvas(mOffscreenBitmap);
            }

            //if the animation is not complete yet
            if(mStartAngle >= 0.001)
            {
                long currentTime = System.currentTimeMillis();
                // For example, 60 ms since mOldTime gives 2 steps: mOldTime moves ahead 50 ms, and
                // 10 ms carry over.
                long numSteps = (currentTime - mOldTime) / 25;
                if(numSteps > 0)
                {
                    mOldTime += numSteps * 25;
                    while(numSteps > 0)
                    {
                        //set the animation curve
                        mStartAngle *= 0.9f;
                        numSteps--;
                    }

                    //show the data partially drawn
                    mSeries.set(COLORS.length, "", mStartAngle);

                    mChartView.draw(mOffscreenCanvas);

                    mPaint.setColor(Color.WHITE);
                    mPaint.setAntiAlias(true);
                    mPaint.setXfermode(mClearMode);
                    mPaint.setFilterBitmap(true);
                    mPaint.setDither(true);
                    // Erases a disc of radius width/4 at the center, so the hole is half the
                    // view's width across.
                    mOffscreenCanvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 4, mPaint);
                    // The paint keeps this SRC_ATOP mode for the drawBitmap call below.
                    mPaint.setXfermode(mCopyWithAlpha);
                }
                // Redrawing is requested on every frame until the animation ends, even on frames
                // where no 25 ms step has passed.
                invalidate();
            }

            // The last offscreen frame is drawn each time, so the finished ring stays on screen
            // after the animation stops.
            canvas.drawBitmap(mOffscreenBitmap, 0, 0, mPaint);
        }
    }
}
