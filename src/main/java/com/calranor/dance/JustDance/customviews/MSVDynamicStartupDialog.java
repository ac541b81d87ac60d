/*
 * Steps through a list of startup bitmaps in one dialog that neither back nor an outside touch can
 * cancel: each close-button tap shows the next image, and the tap on the last image dismisses it.
 * addImage can run on any thread: images go into a synchronized list, and only the first image
 * added is pushed to the screen on the UI thread, which also reveals the close button. Later
 * images are appended and reached by tapping.
 */
package com.calranor.dance.JustDance.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.popups.MSVDialog;
import com.calranor.dance.JustDance.popups.MSVNavigationDialogFragment;
import com.calranor.dance.JustDance.utility.MSVSoundManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog that shows a sequence of startup images.
 */
public class MSVDynamicStartupDialog {

    private MSVNavigationDialogFragment nav;

    final private ImageView imageView;
    final private View closeButtonView;
    private List<Bitmap> images;
    private int imageIndex;
    private Dialog dialog;

    private final Activity activity;

    /**
     * Default constructor.
     * 
     * @param activity
     *            The activity.
     */
    public MSVDynamicStartupDialog(Activity activity) {
        dialog = new MSVDialog(activity, R.style.DialogStyle);
        this.activity = activity;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_dynamic_startup);

        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        // Back cannot dismiss the dialog; only tapping through to the last image does.
        dialog.setCancelable(false);

        imageView = (ImageView) dialog.findViewById(R.id.image);
        closeButtonView = dialog.findViewById(R.id.close_button);
        // Hidden until the first image arrives, so an empty dialog cannot be stepped through.
        closeButtonView.setVisibility(View.INVISIBLE);
        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MSVSoundManager.getInstance().playSound(R.raw.ph_popup_yes01);

                // Show the next image, or close the dialog after the last one.
                if (imageIndex < images.size() - 1) {
                    imageIndex++;
                    imageView.setImageBitmap(images.get(imageIndex));
                } else {
                    dialog.dismiss();
                }
            }
        });

        // Synchronized because addImage may be called from a thread other than the UI thread.
        images = Collections.synchronizedList(new ArrayList<Bitmap>());
        imageIndex = 0;
    }

    /**
     * Show the dialog.
     */
    public void show() {
        // Skips show when the dialog is already showing.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Sets the listener that is called when the dialog is dismissed.
     * 
     * @param listener
     *            The listener.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    /**
     * Adds an image to the dynamic startup dialog.
     * 
     * @param image
     *            the image to add.
     */
    public void addImage(Bitmap image) {
        if (image != null) {
            images.add(image);

            // Only the first image added is displayed here; later images wait for close-button
            // taps.
            if (images.size() == 1) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(images.get(0));
                        closeButtonView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
