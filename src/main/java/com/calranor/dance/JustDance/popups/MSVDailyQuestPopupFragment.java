/*
 * Shows the player's daily quest in a popup. onStart binds every view field from the inflated
 * dialog, builds one cover-image transformation from two dp sizes, then passes the quest from the
 * player-state singleton to update. update shows either a completed panel, a single-song panel for
 * step 0, or a dual-song panel for steps 1 and 2. It also sets the three step progress images, and
 * setTextForStep fills the header texts. Covers load asynchronously through Picasso, and tapping a
 * cover starts its track only when this device may control the dance room.
 */
package com.calranor.dance.JustDance.popups;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVOasisTextView;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.carousel.MSVCarouselItemView;
import com.calranor.dance.JustDance.data.MSVDailyQuest;
import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.io.File;

public class MSVDailyQuestPopupFragment extends MSVPopupFragment
{
    /**
     * Each branch of update makes one of these three panels VISIBLE and the other two INVISIBLE,
     * so the hidden panels still keep their space in the layout.
     */
    private View layoutSingleSong;
    private View layoutDualSong;
    private View layoutQuestCompleted;
    private MSVOasisTextView textStep;
    private MSVOasisTextView textStepTitle;
    private MSVOasisTextView textStepDesc;

    private TextView textSingleSong;
    private ImageView imageSingleSong;
    private View playSingleSong;
    private TextView textDualSong1;
    private ImageView imageDualSong1;
    private View playDualSong1;
    private TextView textDualSong2;
    private ImageView imageDualSong2;
    private View playDualSong2;

    /**
     * Progress markers for the three quest steps: finished steps get progress_done, the active
     * step gets its numbered current image, and later steps are cleared.
     */
    private ImageView imageStep1;
    private ImageView imageStep2;
    private ImageView imageStep3;

    /**
     * Cover sizes in pixels, converted in onStart from 88dp (inner) and 96dp (outer) and used only
     * to build the shared cover transformation.
     */
    private int sizeInner;
    private int sizeOuter;

    /**
     * Built in onStart before update runs, so every cover loaded from update gets the same
     * transformation.
     */
    private MSVCarouselItemView.CarouselTransformation transformation;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment manager attaches the returned view, so it is not attached to the container
        // here.
        View layout = inflater.inflate(R.layout.dialog_daily_quest, container, false);
        return layout;
    }

    @Override
    public void onStart() {
        // Views are bound here rather than in onCreateView, so each start rebinds the fields to
        // the current view and refreshes the quest display.
        super.onStart();

        MSVPlayerState ownPlayer = MSVPlayerState.getInstance();
        MSVDailyQuest quest = ownPlayer.getDailyQuest();

        View view = getView();

        View icon = view.findViewById(R.id.quest_icon);

        textStep = (MSVOasisTextView) view.findViewById(R.id.text_step);
        textStepTitle = (MSVOasisTextView) view.findViewById(R.id.text_step_title);
        textStepDesc = (MSVOasisTextView) view.findViewById(R.id.text_step_desc);


        layoutSingleSong = view.findViewById(R.id.single_song_layout);
        imageSingleSong = (ImageView) view.findViewById(R.id.single_song_image);
        imageSingleSong.setImageBitmap(null); // make sure image is reloaded.
        textSingleSong = (TextView) view.findViewById(R.id.text_single_song_title);
        playSingleSong = view.findViewById(R.id.single_song_play);

        layoutDualSong = view.findViewById(R.id.dual_song_layout);
        imageDualSong1 = (ImageView) view.findViewById(R.id.dual_song_image1);
        imageDualSong1.setImageBitmap(null); // make sure image is reloaded.
        textDualSong1 = (TextView) view.findViewById(R.id.text_dual_song_title1);
        playDualSong1 = view.findViewById(R.id.dual_song_play1);

        imageDualSong2 = (ImageView) view.findViewById(R.id.dual_song_image2);
        imageDualSong2.setImageBitmap(null); // make sure image is reloaded.
        textDualSong2 = (TextView) view.findViewById(R.id.text_dual_song_title2);
        playDualSong2 = view.findViewById(R.id.dual_song_play2);

        layoutQuestCompleted = view.findViewById(R.id.completed_quest_layout);

        imageStep1 = (ImageView) view.findViewById(R.id.step_1_image);
        imageStep2 = (ImageView) view.findViewById(R.id.step_2_image);
        imageStep3 = (ImageView) view.findViewById(R.id.step_3_image);


        Context context = MSVApplication.getContext();

        sizeInner = MSVViewUtility.dpToPixels(88, context);
        sizeOuter = MSVViewUtility.dpToPixels(96, context);

        // The outer size is passed first and the inner second; both fields must be set before this
        // line.
        this.transformation = new MSVCarouselItemView.CarouselTransformation(sizeOuter, sizeInner);


        // update returns at once on a null quest, leaving the views as they were inflated.
        update(quest);
    }




    /**
     * Chooses the display from the quest state. A completed quest shows the completed panel with
     * all markers done. Otherwise the active step index selects the single-song panel for 0 or the
     * dual-song panel for 1 and 2. Any other index matches no case and changes nothing. Steps 0, 1
     * and 2 read one, two and two song ids, so the step's song list must hold at least that many
     * entries or get throws.
     */
    private void update(MSVDailyQuest quest)
    {
        if (quest == null)
            return;


        if (quest.isCompleted())
        {
            textStep.setOasisTextId("Quest_Completed");
            // Title and description are blanked so text from an earlier step does not remain.
            textStepTitle.setText("");
            textStepDesc.setText("");

            layoutSingleSong.setVisibility(View.INVISIBLE);
            layoutDualSong.setVisibility(View.INVISIBLE);
            layoutQuestCompleted.setVisibility(View.VISIBLE);

            imageStep1.setImageResource(R.drawable.progress_done);
            imageStep2.setImageResource(R.drawable.progress_done);
            imageStep3.setImageResource(R.drawable.progress_done);
        }
        else
        {

            MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();

            // Songs may be started when the device has not onboarded into a dance room, or when it
            // is the room's controller. For example, onboarded but not controller gives false, so
            // play icons are hidden and no click listener is set.
            boolean playable = !danceRoom.hasOnBoarded() || danceRoom.isController();


            int stepIndex = quest.getActiveStepIndex();

            // quest is not yet completed...
            MSVDailyQuest.MSVDailyQuestStep step = quest.getActiveStep();

            switch (stepIndex)
            {
                case 0:
                {
                    MSVSongCollection collection = MSVSongCollection.getInstance();
                    // Only the first song id of the step is used in the single-song layout.
                    String songId = step.getSongs().get(0);
                    MSVTrackInfo trackInfo = collection.getTrackInfo(songId);

                    // On a null track the else branch clears the icon, title, image and listener,
                    // so nothing from an earlier display remains in the slot.
                    if (trackInfo != null)
                    {
                        textSingleSong.setText(trackInfo.getSongName());
                        createDrawableForTrack(trackInfo, imageSingleSong);

                        setPlayable(playable, imageSingleSong, playSingleSong, trackInfo);
                    }
                    else
                    {
                        // if no trackinfo was found, there is no point to show this.
                        playSingleSong.setVisibility(View.INVISIBLE);
                        textSingleSong.setText("");
                        imageSingleSong.setImageBitmap(null);
                        imageSingleSong.setOnClickListener(null);
                    }

                    setTextForStep(step);
                    layoutSingleSong.setVisibility(View.VISIBLE);
                    layoutDualSong.setVisibility(View.INVISIBLE);
                    layoutQuestCompleted.setVisibility(View.INVISIBLE);

                    // Step 1 is current and steps 2 and 3 are not yet reached, so their markers
                    // are emptied.
                    imageStep1.setImageResource(R.drawable.progress_current_1);
                    imageStep2.setImageBitmap(null);
                    imageStep3.setImageBitmap(null);
                    break;
                }
                // Steps 1 and 2 share the dual-song layout and differ only in the progress
                // markers. Each slot is filled on its own, so one missing track still leaves the
                // other slot playable.
                case 1:
                {
                    MSVSongCollection collection = MSVSongCollection.getInstance();
                    String songId1 = step.getSongs().get(0);
                    String songId2 = step.getSongs().get(1);

                    MSVTrackInfo trackInfo1 = collection.getTrackInfo(songId1);
                    if (trackInfo1 != null)
                    {
                        createDrawableForTrack(trackInfo1, imageDualSong1);
                        textDualSong1.setText(trackInfo1.getSongName());

                        setPlayable(playable, imageDualSong1, playDualSong1, trackInfo1);
                    }
                    else
                    {
                        playDualSong1.setVisibility(View.INVISIBLE);
                        imageDualSong1.setImageBitmap(null);
                        imageDualSong1.setOnClickListener(null);
                        textDualSong1.setText("");
                    }

                    MSVTrackInfo trackInfo2 = collection.getTrackInfo(songId2);
                    if (trackInfo2 != null)
                    {
                        createDrawableForTrack(trackInfo2, imageDualSong2);
                        textDualSong2.setText(trackInfo2.getSongName());

                        setPlayable(playable, imageDualSong2, playDualSong2, trackInfo2);
                    }
                    else
                    {
                        playDualSong2.setVisibility(View.INVISIBLE);
                        imageDualSong2.setImageBitmap(null);
                        imageDualSong2.setOnClickListener(null);
                        textDualSong2.setText("");
                    }


                    setTextForStep(step);
                    layoutSingleSong.setVisibility(View.INVISIBLE);
                    layoutDualSong.setVisibility(View.VISIBLE);
                    layoutQuestCompleted.setVisibility(View.INVISIBLE);

                    imageStep1.setImageResource(R.drawable.progress_done);
                    imageStep2.setImageResource(R.drawable.progress_current_2);
                    imageStep3.setImageBitmap(null);
                    break;
                }
                // Same filling as step 1, except markers 1 and 2 show done and marker 3 is
                // current.
                case 2:
                {
                    MSVSongCollection collection = MSVSongCollection.getInstance();
                    String songId1 = step.getSongs().get(0);
                    String songId2 = step.getSongs().get(1);

                    MSVTrackInfo trackInfo1 = collection.getTrackInfo(songId1);
                    if (trackInfo1 != null) {
                        createDrawableForTrack(trackInfo1, imageDualSong1);
                        textDualSong1.setText(trackInfo1.getSongName());

                        setPlayable(playable, imageDualSong1, playDualSong1, trackInfo1);
                    }
                    else
                    {
                        playDualSong1.setVisibility(View.INVISIBLE);
                        imageDualSong1.setImageBitmap(null);
                        imageDualSong1.setOnClickListener(null);
                        textDualSong1.setText("");
                    }

                    MSVTrackInfo trackInfo2 = collection.getTrackInfo(songId2);
                    if (trackInfo2 != null) {
                        createDrawableForTrack(trackInfo2, imageDualSong2);
                        textDualSong2.setText(trackInfo2.getSongName());

                        setPlayable(playable, imageDualSong2, playDualSong2, trackInfo2);
                    } else {
                        playDualSong2.setVisibility(View.INVISIBLE);
                        imageDualSong2.setImageBitmap(null);
                        imageDualSong2.setOnClickListener(null);
                        textDualSong2.setText("");
                    }


                    setTextForStep(step);
                    layoutSingleSong.setVisibility(View.INVISIBLE);
                    layoutDualSong.setVisibility(View.VISIBLE);
                    layoutQuestCompleted.setVisibility(View.INVISIBLE);

                    imageStep1.setImageResource(R.drawable.progress_done);
                    imageStep2.setImageResource(R.drawable.progress_done);
                    imageStep3.setImageResource(R.drawable.progress_current_3);
                    break;
                }
            }
        }
    }

    /**
     * When playable, shows the play overlay and makes the cover start the track. Otherwise the
     * overlay is only hidden, and the cover's click listener is not touched.
     */
    private void setPlayable(boolean playable, View imageView, View playView, final MSVTrackInfo track)
    {
        if (playable)
        {
            playView.setVisibility(View.VISIBLE);
            // The listener captures the final track parameter, so each cover starts its own song.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playTrack(track);
                }
            });
        }
        else
        {
            playView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies the same rule as update's playable flag, but reads the room state again at tap time.
     * An onboarded non-controller device gets no action.
     */
    private void playTrack(MSVTrackInfo trackInfo)
    {
        MSVDanceRoom danceRoom = MSVDanceRoom.getInstance();
        if (danceRoom.hasOnBoarded() && !danceRoom.isController())
            return;

        // The popup is removed first; then the confirm sound plays and the activity moves to the
        // dance room with the chosen track.
        popFragment();

        MSVSoundManager.getInstance().playMainValidation();
        MSVBaseActivity.getActivity().gotoDanceRoom(trackInfo);
    }


    /**
     * Fills the three header texts from the step type: "songs", "stars" or "players", and any
     * other type leaves them unchanged. For the counted types the count phrase is substituted into
     * a localized template and highlighted.
     */
    private void setTextForStep(MSVDailyQuest.MSVDailyQuestStep step)
    {
        String type = step.getType();

        if(type.equals("songs"))
        {
            textStep.setOasisTextId("Quest_Step_PlaySong");
            textStepTitle.setOasisTextId("Quest_Step_PlaySongDesc");
            textStepDesc.setText("");
        }
        else if (type.equals("stars"))
        {
            MSVOasis conf = MSVOasis.getInstance();
            // The word form depends on the total: a total of 1 uses "Quest_Star", and a total of 3
            // uses "Quest_Stars".
            String starsId = step.getTotal() > 1 ? "Quest_Stars" : "Quest_Star";
            String stars = conf.getStringFromId(starsId);

            // For a total of 3 this gives "3 " followed by the plural word; the phrase replaces
            // [STARS] in the template.
            String totalAndStars = "" + step.getTotal() + " " + stars;
            String desc = conf.getStringFromId("Quest_Step_CollectStarsDesc").replace("[STARS]", totalAndStars);

            int yellow = getResources().getColor(R.color.yellow);

            Spannable spannable = new SpannableString(desc);
            // The spans are placed by finding the phrase in the result. For example, if the
            // template gave "Collect 3 stars", index is 8 and the spans cover 8 to 15. The
            // template must contain [STARS] so the phrase is found.
            int index = desc.indexOf(totalAndStars);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour and italics from spreading to text
            // inserted at the span's edges.
            spannable.setSpan(new ForegroundColorSpan(yellow), index, index + totalAndStars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.ITALIC), index, index + totalAndStars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textStep.setOasisTextId("Quest_Step_CollectStars");
            textStepTitle.setText(spannable);

            // The status line appears only once some progress exists; a progress of 0 blanks it.
            if (step.getProgress() > 0)
            {
                // A progress of 2 with a total of 5 gives "2/5 " plus the word. It is coloured
                // yellow but, unlike the title phrase, not italic.
                String progressAndStars = "" + step.getProgress() + "/" + step.getTotal() + " " + stars;
                String progressDesc = conf.getStringFromId("Quest_Step_CollectStarsStatus").replace("[STARS]", progressAndStars);

                Spannable spannable2 = new SpannableString(progressDesc);
                index = progressDesc.indexOf(progressAndStars);
                spannable2.setSpan(new ForegroundColorSpan(yellow), index, index + progressAndStars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textStepDesc.setText(spannable2);
            }
            else
            {
                textStepDesc.setText("");
            }
        }
        else if (type.equals("players"))
        {
            MSVOasis conf = MSVOasis.getInstance();
            String playersId = step.getTotal() > 1 ? "Quest_Players" : "Quest_Player";
            String players = conf.getStringFromId(playersId);

            String totalAndStars = "" + step.getTotal() + " " + players;
            String desc = conf.getStringFromId("Quest_Step_BeatPlayersDesc").replace("[PLAYERS]", totalAndStars);

            int yellow = getResources().getColor(R.color.yellow);

            Spannable spannable = new SpannableString(desc);
            int index = desc.indexOf(totalAndStars);
            spannable.setSpan(new ForegroundColorSpan(yellow), index, index + totalAndStars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.ITALIC), index, index + totalAndStars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textStep.setOasisTextId("Quest_Step_BeatPlayers");
            textStepTitle.setText(spannable);

            if (step.getProgress() > 0)
            {
                String progressAndStars = "" + step.getProgress() + "/" + step.getTotal() + " " + players;
                String progressDesc = conf.getStringFromId("Quest_Step_BeatPlayersStatus").replace("[PLAYERS]", progressAndStars);

                Spannable spannable2 = new SpannableString(progressDesc);
                index = progressDesc.indexOf(progressAndStars);
                spannable2.setSpan(new ForegroundColorSpan(yellow), index, index + progressAndStars.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textStepDesc.setText(spannable2);
            }
            else
            {
                textStepDesc.setText("");
            }
        }
    }



    /**
     * Loads the track's thumbnail file asynchronously through Picasso, applying the shared
     * carousel transformation. The image appears in imageView when loading finishes. Relies on
     * transformation already being set, which onStart does before update.
     */
    void createDrawableForTrack(MSVTrackInfo trackInfo, ImageView imageView)
    {
        File coverFile = new File(trackInfo.getThumbImagePath());


        Picasso.with(imageView.getContext())
                .load(coverFile)
                .transform(this.transformation)
                .into(imageView);
    }

}
