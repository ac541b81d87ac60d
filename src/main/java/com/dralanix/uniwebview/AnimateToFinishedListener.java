/*
 * Applies a target frame to a web view controller once its animation ends, then reports completion
 * to Unity. It clears the controller's current animation first, passes the stored left, top, right
 * and bottom edges to setFrame, and sends an AnimateToFinished event carrying the stored message
 * under the container's name.
 */
package com.dralanix.uniwebview;

import android.view.animation.Animation;

public final class AnimateToFinishedListener implements Animation.AnimationListener {

    public final UniWebViewController owner;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final String message;

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.owner.currentAnimation = null;
        this.owner.setFrame(this.left, this.top, this.right, this.bottom);
        owner.messageSender.sendEventWithMessage(
                this.owner.webViewContainer.getName(),
                UnityEventKey.AnimateToFinished,
                this.message);
    }

    public AnimateToFinishedListener(UniWebViewController owner, int left, int top, int right, int bottom, String message) {
        this.owner = owner;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.message = message;
    }
}
