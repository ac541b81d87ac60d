/*
 * Shows one avatar tile in a list, with the avatar image, a selection highlight and a "new" label.
 * It can show a numbered avatar from the shared avatar collection or the player's Facebook
 * picture. While attached to a window, it listens on the local broadcast manager for
 * "avatarDownloaded" intents, so a tile whose image was not yet downloaded attaches it when it
 * arrives. setAvatar and setFacebookAvatar switch between the two modes through the avatar and
 * isFacebookAvatar fields. The Facebook picture arrives later through the MSVAvatarImageUpdate
 * callbacks.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.FloatEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.interfaces.MSVAvatarImageUpdate;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection.MSVAvatar;
import com.calranor.dance.JustDance.utility.MSVLoadImageTask;

public class MSVAvatarListView extends LinearLayout implements MSVAvatarImageUpdate {

    private static final String TAG = MSVAvatarListView.class.getName();

    private ImageView imageView;
    private View selectedImageView;
    /**
     * Null in Facebook mode or when no avatar is set, so the download receiver then matches
     * nothing.
     */
    private MSVAvatar avatar;

    private MSVLoadImageTask myImageTask = null;

    /**
     * Guards onAvatarImageUpdateSuccess, so a Facebook bitmap that arrives after the tile was
     * switched to a numbered avatar does not overwrite it.
     */
    private boolean isFacebookAvatar;
    private LocalBroadcastManager broadcastManager;

    private TextView newTextView;
    private View avatarLayout;

    /**
     * Reads the "avatarId" extra, with -1 when it is absent, and compares it with the current
     * avatar's number. On a match it asks the collection to attach the image again and stops
     * listening, so broadcasts for other avatars are no longer seen.
     */
    private BroadcastReceiver onAvatarDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int avatarId = intent.getIntExtra("avatarId", -1);
            if (avatar != null && avatarId == avatar.avatarNumber) {
                MSVAvatarCollection.getInstance().asyncAttachAvatar(imageView, avatar.avatarNumber);
                broadcastManager.unregisterReceiver(onAvatarDownloaded);
            }
        }
    };

    public MSVAvatarListView(Context context) {
        super(context);
        init(context);
    }

    public MSVAvatarListView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);

    }

    private void init(Context context) {
        inflate(context, R.layout.avatar_item, this);

        // The same manager is used both for registering the receiver and inside it for
        // unregistering.
        broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());

        selectedImageView = findViewById(R.id.selectedImage);
        // Hidden until setSelected(true); startSelectAnimation changes only alpha.
        selectedImageView.setVisibility(View.INVISIBLE);
        imageView = (ImageView) findViewById(R.id.avatarItemImage);
        avatarLayout = findViewById(R.id.avatar_layout);
        newTextView = (TextView) findViewById(R.id.avatar_new_text) ;
        newTextView.setTypeface(MSVViewUtility.getDefaultTypeface());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attachment, so a detached tile gets no download notices;
        // onDetachedFromWindow removes it again.
        broadcastManager.registerReceiver(onAvatarDownloaded, new IntentFilter("avatarDownloaded"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        broadcastManager.unregisterReceiver(onAvatarDownloaded);
    }

    public void startSelectAnimation() {
        // Resets alpha to 0 first, so the 300 ms fade always starts from transparent. Visibility
        // is not touched, so the highlight must already be VISIBLE for the fade to be seen.
        ViewHelper.setAlpha(selectedImageView, 0);
        ValueAnimator selectAlphaUp = ObjectAnimator.ofFloat(selectedImageView, "alpha", 0f,1f);
        selectAlphaUp.setEvaluator(new FloatEvaluator());
        selectAlphaUp.setDuration(300);
        selectAlphaUp.start();
    }

    @Override
    public void setSelected(boolean selected) {
        selectedImageView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Leaves Facebook mode first. A locked avatar is drawn at 0.5 alpha and an unlocked one at
     * 1.0. A null avatar shows the generic drawable.
     */
    public void setAvatar(MSVAvatar avatar) {
        this.isFacebookAvatar = false;
        this.avatar = avatar;
        if (avatar != null) {
            MSVAvatarCollection.getInstance().asyncAttachAvatar(imageView, avatar.avatarNumber);
            float alpha = avatar.locked ? 0.5f : 1.0f;
            ViewHelper.setAlpha(imageView, alpha);
        } else {
            imageView.setImageResource(R.drawable.avatar_generic);
        }
    }

    /**
     * With a Facebook profile, a circular placeholder made from unknown_friend appears at once,
     * and the real picture is then requested for index 0 with this view as the callback. Without a
     * profile, the Facebook button drawable is loaded through Picasso instead.
     */
    public void setFacebookAvatar() {
        isFacebookAvatar = true;
        avatar = null;
        MSVFacebookProfile facebook = MSVPlayerState.getInstance().getFacebookProfile();
        if(facebook != null){
            Bitmap unknownBitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.unknown_friend);
            Bitmap bitmap = MSVFacebookProfile.circularBitmap(unknownBitmap);
            imageView.setImageBitmap(bitmap);
            MSVPlayerState.getInstance().fetchAvatarImage(0, this);
        } else{
            Picasso.with(getContext()).load(R.drawable.fb_square_button).into(imageView);
        }

        // Restores full opacity in both branches, since a locked avatar shown earlier may have
        // left the image at 0.5.
        ViewHelper.setAlpha(imageView, 1.0f);
    }

    @Override
    public void onAvatarImageUpdateSuccess(Bitmap avatar) {
        if (imageView != null && isFacebookAvatar) {
            imageView.setImageBitmap(avatar);
        }
    }

    @Override
    public void onAvatarImageUpdateError(Exception e) {
        // Only logs the failure, so the placeholder stays visible.
        Log.e("avatarError", "Failed to fetch Facebook avatar: " + e);
    }

    /**
     * When true, pulses the whole avatar layout with the scale_in_and_out animation and shows the
     * label. When false, it only hides the label.
     */
    public void setIsNew(boolean isNew){
        if(isNew){
            Animation anim = AnimationUtils.loadAnimation(MSVBaseActivity.getActivity().getApplicationContext(), R.anim.scale_in_and_out);
            avatarLayout.startAnimation(anim);
            newTextView.setVisibility(View.VISIBLE);
        } else {
            newTextView.setVisibility(View.INVISIBLE);
        }
    }
}
