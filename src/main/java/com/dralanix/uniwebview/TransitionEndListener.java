/*
 * Finishes a show or hide transition on a web view controller when its animation ends. It clears
 * the controller's current animation, then either reports ShowTransitionFinished, or first hides
 * the content view and reports HideTransitionFinished; each event goes out under the container's
 * name with the stored message.
 */
package com.dralanix.uniwebview;

import android.view.animation.Animation;

public final class TransitionEndListener implements Animation.AnimationListener {

    public final UniWebViewController owner;
    public final boolean show;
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
        UnityMessageSender sender;
        String objName;
        UnityEventKey event;
        if (this.show) {
            sender = this.owner.messageSender;
            objName = this.owner.webViewContainer.getName();
            event = UnityEventKey.ShowTransitionFinished;
            sender.sendEventWithMessage(objName, event, this.message);
        } else {
            // Value 4 is View.INVISIBLE, so the view keeps its layout space but is not drawn, and
            // this happens before Unity hears the hide finished.
            this.owner.contentView.setVisibility(4);
            sender = this.owner.messageSender;
            objName = this.owner.webViewContainer.getName();
            event = UnityEventKey.HideTransitionFinished;
            sender.sendEventWithMessage(objName, event, this.message);
        }
    }

    public TransitionEndListener(UniWebViewController owner, boolean show, String message) {
        this.owner = owner;
        this.show = show;
        this.message = message;
    }
}
