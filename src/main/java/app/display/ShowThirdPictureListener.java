/*
 * When the second slide ends, makes the third picture visible if it was created. It then starts
 * the third slide's animator, which was passed in at construction.
 */
package app.display;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public final class ShowThirdPictureListener extends AnimatorListenerAdapter {
    public final ObjectAnimator animator;

    public ShowThirdPictureListener(ObjectAnimator animator) {
        super();
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (StartAnimationFragment.thirdPicture != null) StartAnimationFragment.thirdPicture.setVisibility(View.VISIBLE);
        animator.start();
    }
}
