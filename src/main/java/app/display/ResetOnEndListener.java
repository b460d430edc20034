/*
 * When the last slide ends, shows the close layout and re-arms MoveImageFragment's intro trigger.
 */
package app.display;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.tormelia.MagicTable.AfterCloseActivity;

public final class ResetOnEndListener extends AnimatorListenerAdapter {
    @Override
    public void onAnimationEnd(Animator animation) {
        AfterCloseActivity.showCloseLayout();
        MoveImageFragment.animationReady = true;
    }
}
