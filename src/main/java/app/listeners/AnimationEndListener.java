/*
 * Counts finished animations for ManageActivity. Each end increments spinTurns before calling
 * spinLoading, so spinLoading sees a count that already includes the animation just ended. Start,
 * cancel and repeat are ignored.
 */
package app.listeners;

import android.animation.Animator;

import com.tormelia.MagicTable.ManageActivity;

public class AnimationEndListener implements Animator.AnimatorListener {
    public final ManageActivity activity;

    public AnimationEndListener(ManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.activity.spinTurns++;
        this.activity.spinLoading();
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
