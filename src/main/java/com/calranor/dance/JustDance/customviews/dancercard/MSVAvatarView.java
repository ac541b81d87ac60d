/*
 * Shows a compact avatar cell with a padlock for locked avatars and a selector for the avatar
 * whose number matches currentAvatarNumber. setAvatar takes the bitmap straight from the shared
 * collection, or the generic drawable when it is not loaded yet. While the cell is attached, an
 * "avatarDownloaded" broadcast for the same number fills in the real image. Taps go to the
 * OnAvatarClickListener passed to the most recent setAvatar call.
 */
package com.calranor.dance.JustDance.customviews.dancercard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection.MSVAvatar;

public class MSVAvatarView extends LinearLayout {


    /**
     * Receives the avatar that was bound when setAvatar set up the click handler.
     */
    public interface OnAvatarClickListener {
        void onAvatarClick(MSVAvatar avatar);
    }

    private LocalBroadcastManager broadcastManager;
    private MSVAvatar avatar;
    private ImageView imageView, padlockView, selectorView;

    /**
     * Stops listening only once the collection actually returns a bitmap. If the lookup still
     * gives null, the receiver stays registered for a later broadcast.
     */
    private BroadcastReceiver onAvatarDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int avatarId = intent.getIntExtra("avatarId", -1);
            if (avatar != null && avatarId == avatar.avatarNumber) {
                Bitmap bmp = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatar.avatarNumber);
                if (bmp != null) {
                    imageView.setImageBitmap(bmp);
                    broadcastManager.unregisterReceiver(onAvatarDownloaded);
                }
            }
        }
    };

    public MSVAvatarView(Context context) {
        super(context);
        init(context);
    }

    public MSVAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.avatar_layout, this);

        broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());

        imageView = (ImageView) findViewById(R.id.avatarItemImage);
        padlockView = (ImageView) findViewById(R.id.avatarItemLock);
        // The padlock and the selector both stay hidden until setAvatar decides their visibility.
        padlockView.setVisibility(View.INVISIBLE);
        selectorView = (ImageView) findViewById(R.id.avatarItemSelector);
        selectorView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        broadcastManager.registerReceiver(onAvatarDownloaded, new IntentFilter("avatarDownloaded"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        broadcastManager.unregisterReceiver(onAvatarDownloaded);
    }

    /**
     * Example: avatar 7, unlocked, with currentAvatarNumber 7 gives no padlock, its bitmap or the
     * generic image, and a visible selector. A null avatar shows the generic image, removes the
     * click handler and hides the selector.
     */
    public void setAvatar(final MSVAvatar avatar, int currentAvatarNumber, final OnAvatarClickListener listener) {
        this.avatar = avatar;

        if (avatar != null) {
            padlockView.setVisibility(avatar.locked ? VISIBLE : INVISIBLE);
            Bitmap bmp = MSVAvatarCollection.getInstance().getBitmapFromAvatarNumber(avatar.avatarNumber);
            imageView.setImageBitmap(bmp);
            // setImageBitmap(null) would leave the view empty, so a missing bitmap is replaced
            // with the generic drawable.
            if (bmp == null)
                imageView.setImageResource(R.drawable.avatar_generic);
            // The handler captures the final avatar parameter, so it reports the avatar bound at
            // this call even if the field changes later.
            if (listener != null)
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onAvatarClick(avatar);
                    }
                });
        } else {
            imageView.setImageResource(R.drawable.avatar_generic);
            setOnClickListener(null);
        }

        if (avatar != null && currentAvatarNumber == avatar.avatarNumber) {
            selectorView.setVisibility(View.VISIBLE);
        } else {
            selectorView.setVisibility(View.INVISIBLE);
        }
    }
}
