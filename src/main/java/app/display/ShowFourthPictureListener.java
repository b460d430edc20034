/*
 * When the third slide ends, makes the fourth picture visible if it was created. It then starts
 * the fourth slide's animator, which was passed in at construction.
 */
package app.display;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public final class ShowFourthPictureListener extends AnimatorListenerAdapter {
    public final ObjectAnimator animator;

    public ShowFourthPictureListener(ObjectAnimator animator) {
        super();
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (StartAnimationFragment.fourthPicture != null) StartAnimationFragment.fourthPicture.setVisibility(View.VISIBLE);
        animator.start();

    }
}
