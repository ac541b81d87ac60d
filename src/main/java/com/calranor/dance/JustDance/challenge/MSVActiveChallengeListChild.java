/*
 * Builds the list row for a challenge that is still in progress: it inflates the layout, fills in
 * the artist, song and opponent fields, and wires a decline button. Pressing decline marks the
 * challenge declined locally, creates a named callback block for the reply and sends a decline
 * message for the song and opponent. When that block completes, the player's challenges are
 * refreshed and the adapter reloads the list on the UI thread. The collapsible detail panel comes
 * from the base class and is set up here with the detail layout; release clears the view and the
 * challenge after the base release.
 */
package com.calranor.dance.JustDance.challenge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.AutoResizeTextView;
import com.calranor.dance.JustDance.customviews.AutoResizeTintableButton;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVDancerCardProfile;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.data.MSVSongCollection;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.network.MSVFuncBlock;
import com.calranor.dance.JustDance.network.MSVFuncFactory;
import com.calranor.dance.JustDance.network.MSVGameConnection;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVThumbImageTransformation;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

public class MSVActiveChallengeListChild extends MSVBaseChallengeListChild
{
    public static final String NOTIF_SEND_CHECKED_CHALLENGE = "sendCheckedChallenge";

    private MSVChallenge mChallenge;
    private View mRootView;
    /**
     * Keeps the pending decline block reachable until its own completion clears it.
     */
    private MSVFuncBlock mDeclineBlock;

    /**
     * Constructor
     * @param context Context
     * @param challenge Related challenge object
     * @param adapter MSVChallengeListAdapter
     */
    public MSVActiveChallengeListChild(Context context, final MSVChallenge challenge, final MSVChallengeListAdapter adapter)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the list adapter decides how the view is attached.
        View rootView = inflater.inflate(R.layout.challenge_list_active_item, null);

        mChallenge = challenge;
        Typeface font = MSVViewUtility.getDefaultTypeface();
        mRootView = rootView;
        // The track is looked up by the challenge's song id, and the artist, name and thumbnail
        // below all read from it.
        MSVTrackInfo info = MSVSongCollection.getInstance().getTrackInfo(challenge.getSongId());

        MSVDancerCardProfile profile = challenge.getOtherProfile();
        TextView artist = (TextView) mRootView.findViewById(R.id.challenge_list_active_artist);
        TextView song = (TextView) mRootView.findViewById(R.id.challenge_list_active_song);
        AutoResizeTextView desc = (AutoResizeTextView) mRootView.findViewById(R.id.challenge_list_detail_desc);
        TextView avatarName = (TextView) mRootView.findViewById(R.id.challenge_list_active_avatar_name);

        // Hands the detail panel to the base class, which starts it collapsed at zero height.
        super.setup((LinearLayout) mRootView.findViewById(R.id.challenge_list_entydetail_layout));

        artist.setTypeface(font);
        song.setTypeface(font);
        avatarName.setTypeface(font);
        desc.setTypeface(font);

        artist.setText(info.getSongArtist());
        song.setText(info.getSongName());
        // The description text comes from a string id lookup rather than from app resources.
        desc.setText(MSVOasis.getInstance().getStringFromId("Chall_Decline_Desc"));

        // Setup the avatar ImageView
        final ImageView avatarImageView = (ImageView) mRootView.findViewById(R.id.challenge_list_active_avatar_image);

        // A circular placeholder is shown first so the avatar is never blank while the real image
        // is fetched.
        Bitmap placeHolderImage = MSVFacebookProfile.circularBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_friend));
        avatarImageView.setImageBitmap(placeHolderImage); // Image displayed while fetching

        if (profile != null)
        {
            // The callback replaces the placeholder only on success; errors are ignored, which
            // leaves the placeholder in place.
            profile.fetchAvatarImage(new MSVAvatarImageUpdate()
            {
                @Override
                public void onAvatarImageUpdateSuccess(Bitmap bitmap)
                {
                    avatarImageView.setImageBitmap(bitmap);
                }

                @Override
                public void onAvatarImageUpdateError(Exception exception) {}
            });
            avatarName.setText(profile.getPlayerName());
        }
        else
        {
            // With no opponent profile the name is blanked and the placeholder avatar stays.
            avatarName.setText("");
        }

        //Song thumbnail image
        ImageView songImage = (ImageView) mRootView.findViewById(R.id.challenge_list_active_song_image);
        // The thumbnail is 45 dp square, for example 90 by 90 pixels at 2 pixels per dp.
        int imageSize = MSVViewUtility.dpToPixels(45, MSVApplication.getContext());
        File path = new File(info.getThumbImagePath());
        Picasso.with(context).load(path).transform(new MSVThumbImageTransformation()).resize(imageSize, imageSize).into(songImage);

        // Setup the decline button
        AutoResizeTintableButton declineButton = (AutoResizeTintableButton) mRootView.findViewById(R.id.challenge_list_active_decline_button);
        declineButton.setTypeface(font);
        declineButton.setText(MSVOasis.getInstance().getStringFromId("Chall_Decline"));
        declineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Blocks a second decline from repeated taps, and blocks the case with no
                // opponent, whose unique id the message needs.
                if (!mChallenge.getHasDeclined() && mChallenge.getOtherProfile() != null)
                {
                    // The flag is set before sending, so later taps are ignored even while the
                    // reply is still pending.
                    mChallenge.setHasDeclined(true);

                    // Send message to decline the challenge
                    mDeclineBlock = new MSVFuncBlock("declineChallenge", true, new MSVFuncBlock.MSVFuncBlockCallback()
                    {
                        @Override
                        public void onFuncBlockCompletion(Intent response)
                        {
                            // When the decline FuncBlock is complete, then we refresh the challenges
                            MSVPlayerState.getInstance().updateChallenges(new MSVPlayerState.UpdateChallengesCompletionHandler()
                            {
                                @Override
                                public void onChallengesUpdated()
                                {
                                    // The completion is not guaranteed to run on the UI thread, so
                                    // the reload is posted to the current activity.
                                    MSVBaseActivity.getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // And finally we refresh the list, which will factor the challenges that we now
                                            // have declined.
                                            adapter.reload();
                                        }
                                    });
                                }

                            }, false);

                            // Release the FuncBlock instance so it can be garbage collected.
                            mDeclineBlock = null;
                        }
                    });

                    // The decline message is built from the song id and the opponent's unique id.
                    JSONObject response = MSVFuncFactory.createDeclineChallengeObjectWithSong(
                            mChallenge.getSongId(),
                            mChallenge.getOtherProfile().getUniqueId());

                    MSVGameConnection.getInstance().send(response);
                }
            }
        });
    }

    /**
     * Gets the date.
     * @return Date
     */
    public Date getDate()
    {
        return mChallenge.getDate();
    }

    /**
     * Releases the class resources.
     */
    @Override
    public void release()
    {
        super.release();

        // After release, getStatsView returns null, and getDate must not be called because it
        // reads the cleared challenge.
        mRootView = null;

        mChallenge = null;
    }

    /**
     * Gets the root view of the item.
     * @return View
     */
    public View getStatsView()
    {
        return mRootView;
    }

}
