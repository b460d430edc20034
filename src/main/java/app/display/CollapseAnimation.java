/*
 * Shrinks a view's layout height to zero over the animation's run and then hides it, so a list row
 * can collapse before it is removed.
 */
package app.display;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CollapseAnimation extends Animation {
    public final View view;
    public final ImageListFragment fragment;
    public final int targetHeight;

    public CollapseAnimation(ImageListFragment fragment, View view, int targetHeight) {
        this.fragment = fragment;
        this.view = view;
        this.targetHeight = targetHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // The last frame sets the view to GONE rather than setting its height to zero.
        if (interpolatedTime == 1) {
            view.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Height falls linearly with time: with targetHeight 200 and interpolatedTime 0.25,
            // 200 - 50 = 150 pixels.
            layoutParams.height = targetHeight - (int) (targetHeight * interpolatedTime);
            view.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
