/*
 * Shows one track's artist, title and thumbnail, plus the track's three avatars from slots 0, 1
 * and 2. Callers must pass the track through setTrackInfo before the fragment starts, or it backs
 * out at once. setCreateDancerCard and setCurrentAvatarNumber are optional. Tapping a locked
 * avatar opens an unlock popup on top. Tapping an unlocked one reports its number to the dancer
 * card fragment, if set, and closes this popup. transform masks a thumbnail into a centred square
 * and reads the thumb view, so it only works after onStart has run.
 */
package com.calranor.dance.JustDance.popups;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.MSVViewUtility;
import com.calranor.dance.JustDance.customviews.dancercard.MSVAvatarView;
import com.calranor.dance.JustDance.data.MSVTrackInfo;
import com.calranor.dance.JustDance.utility.MSVAvatarCollection;
import com.calranor.dance.JustDance.utility.MSVThumbImageTransformation;

import java.io.File;

public class MSVShowTrackAvatarsFragment extends MSVPopupFragment implements MSVAvatarView.OnAvatarClickListener {

    /**
     * Passed unchanged to each avatar view's setAvatar; defaults to 0.
     */
    private int currentAvatarNumber = 0;
    private MSVTrackInfo trackInfo;
    private MSVCreateDancerCardFragment createDancerCardFragment;
    private ProgressBar spinner;
    private ImageView thumb;


    public MSVShowTrackAvatarsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_show_track_avatars, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    public void setTrackInfo(MSVTrackInfo track) {
        trackInfo = track;
    }

    public void setCreateDancerCard(MSVCreateDancerCardFragment frag) {
        createDancerCardFragment = frag;
    }

    public void setCurrentAvatarNumber(int anAvatarNumber) {
        currentAvatarNumber = anAvatarNumber;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropped on destroy so a later click cannot reach the dancer card fragment. onAvatarClick
        // checks for null before using it.
        createDancerCardFragment = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a track nothing can be shown, so the popup goes back and no views are touched.
        if(trackInfo == null) {
            onBackAction();
            return;
        }

        View view = getView();

        TextView artist = (TextView)view.findViewById(R.id.artist_text);
        artist.setText(trackInfo.getSongArtist());

        TextView songName = (TextView)view.findViewById(R.id.song_text);
        songName.setText(trackInfo.getSongName());

        spinner = (ProgressBar)view.findViewById(R.id.progress);

        thumb = (ImageView)view.findViewById(R.id.song_image);
        // Clearing the image first keeps a previous thumbnail from showing while Picasso loads the
        // new one from disk in the background.
        thumb.setImageBitmap(null);
        spinner.setVisibility(View.INVISIBLE);

        File image = new File(trackInfo.getThumbImagePath());
        // Picasso applies MSVThumbImageTransformation, not this class's transform method.
        Picasso.with(getActivity()).load(image).transform(new MSVThumbImageTransformation()).into(thumb);

        MSVAvatarCollection avatarCollection = MSVAvatarCollection.getInstance();

        MSVAvatarView normalAvatarView = (MSVAvatarView)view.findViewById(R.id.avatar_normal);
        // Slot indices 0, 1 and 2 fill the three avatar views in that order.
        normalAvatarView.setAvatar(avatarCollection.getAvatarFromNumber(trackInfo.getAvatarNumber(0)), currentAvatarNumber, this);

        MSVAvatarView goldAvatarView = (MSVAvatarView)view.findViewById(R.id.avatar_gold);
        goldAvatarView.setAvatar(avatarCollection.getAvatarFromNumber(trackInfo.getAvatarNumber(1)), currentAvatarNumber, this);

        MSVAvatarView diamondAvatarView = (MSVAvatarView)view.findViewById(R.id.avatar_diamond);
        diamondAvatarView.setAvatar(avatarCollection.getAvatarFromNumber(trackInfo.getAvatarNumber(2)), currentAvatarNumber, this);

    }

    /**
     * Scales the thumbnail to cover a size-by-size square, centred, and keeps only its pixels
     * where the mask is opaque. Size falls back to 128 dp when the view is not laid out yet. For a
     * 200x300 thumbnail and size 128, height = 300*128/200 = 192 and offset = 32. The target rect
     * is (0,-32,128,160), trimming 32 px off the top and bottom.
     */
    public Bitmap transform(Bitmap thumbBitmap) {
        Bitmap mask = BitmapFactory.decodeResource(MSVApplication.getContext().getResources(), R.drawable.album_art_mask);


        int size = thumb.getWidth();
        if(size == 0)
            size = MSVViewUtility.dpToPixels(128, getActivity());

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Rect r = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
        RectF rF;

        if(thumbBitmap.getHeight() > thumbBitmap.getWidth()) {
            int height = thumbBitmap.getHeight() * size / thumbBitmap.getWidth();
            int offset = (height - size)/2;
            rF = new RectF(0.f, -offset, size, height - offset);
        } else if(thumbBitmap.getHeight() < thumbBitmap.getWidth()) {
            int width = thumbBitmap.getWidth() * size / thumbBitmap.getHeight();
            int offset = (width - size)/2;
            rF = new RectF(-offset, 0.f, width - offset, size);
        } else {
            rF = new RectF(0.f, 0.f, size, size);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas so areas outside the mask stay clear.
        canvas.drawARGB(0, 0, 0, 0);

        // Draw mask
        canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect(0, 0, size, size), paint);

        // SRC_IN keeps source pixels only where the destination, the mask drawn above, has alpha,
        // scaled by that alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(thumbBitmap, r, rF, paint);

        return bitmap;
    }

    @Override
    public void onAvatarClick(MSVAvatarCollection.MSVAvatar avatar) {
        if(avatar.locked) {
            MSVSongToUnlockAvatarFragment frag = new MSVSongToUnlockAvatarFragment();
            frag.setTrackInfo(trackInfo, avatar.avatarNumber);
            // The unlock popup is pushed as a child, leaving this popup beneath it.
            MSVBaseActivity.pushPopupChildFragment(frag);
        } else {
            // Null when no dancer card fragment was set, and after onDestroy.
            if(createDancerCardFragment != null) {
                createDancerCardFragment.setAvatarNrFromShowTrack(avatar.avatarNumber);
            }

            // Closes this popup after the choice is reported.
            popFragment();
        }
    }
}
