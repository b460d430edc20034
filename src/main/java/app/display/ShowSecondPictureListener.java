/*
 * When the first slide ends, makes the second picture visible if it was created. It then starts
 * the second slide's animator, which was passed in at construction.
 */
package app.display;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public final class ShowSecondPictureListener extends AnimatorListenerAdapter {
    public final ObjectAnimator animator;

    public ShowSecondPictureListener(ObjectAnimator animator) {
        super();
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (StartAnimationFragment.secondPicture != null) StartAnimationFragment.secondPicture.setVisibility(View.VISIBLE);
        animator.start();
    }
}
