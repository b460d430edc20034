/*
 * Lets the user drag MainActivity's relativeInfo panel up and down, and tap it to toggle the
 * function and info panels. DOWN records the press point. Each MOVE shifts the panel's top margin
 * by the vertical distance since the previous event. UP treats a release within 5 pixels of the
 * press point as a tap.
 */
package app.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tormelia.MagicTable.MainActivity;
import com.tormelia.MagicTable.R;

public class FloatingButtonTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    /**
     * Raw screen position of the press, compared on release to tell a tap from a drag.
     */
    public float downRawX;
    public float downRawY;
    /**
     * Raw position of the previous event, from which each MOVE measures its delta.
     */
    public float lastRawX;
    public float lastRawY;
    public boolean pressed;

    public FloatingButtonTouchListener(MainActivity activity) {
        this.activity = activity;
        downRawX = 0f;
        downRawY = 0f;
        pressed = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        float currentRawX;
        float currentRawY;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentRawX = motionEvent.getRawX();
                currentRawY = motionEvent.getRawY();
                lastRawX = currentRawX;
                lastRawY = currentRawY;
                downRawX = currentRawX;
                downRawY = currentRawY;
                pressed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                currentRawX = motionEvent.getRawX();
                currentRawY = motionEvent.getRawY();

                // New params on every move: full width, a fixed height of 720 and only the top
                // margin set, so any other margin on relativeInfo is dropped.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 720);
                params.topMargin = activity.relativeInfo.getTop() + (int) (currentRawY - lastRawY);
                // Applied only when the margin is strictly between 60 and screenHeight - 800. With
                // top 200, a 30-pixel drag down gives 230, which is accepted on a 1920-pixel
                // screen whose limit is 1120.
                if (params.topMargin > 60 && params.topMargin < activity.screenHeight - 800) {
                    this.activity.relativeInfo.setLayoutParams(params);
                }
                // Updated even when the move was rejected, so a rejected delta is discarded rather
                // than carried into the next move.
                lastRawY = currentRawY;
                lastRawX = currentRawX;
                break;
            case MotionEvent.ACTION_UP:
                // A release close to the press point counts as a tap and toggles the panels.
                if (Math.abs(motionEvent.getRawX() - downRawX) < 5f &&
                        Math.abs(motionEvent.getRawY() - downRawY) < 5f && pressed) {
                    // A true flag hides both panels and shows the plain menu icon; a false flag
                    // shows them. The flag is flipped after either branch.
                    if (MainActivity.uiHidden) {
                        this.activity.imgMenu.setImageResource(R.drawable.icon_float_menu);
                        this.activity.linearFunction.setVisibility(View.GONE);
                        this.activity.linearInfo.setVisibility(View.GONE);
                    } else {
                        this.activity.imgMenu.setImageResource(R.drawable.icon_float_menu_change);
                        this.activity.linearInfo.setVisibility(View.VISIBLE);
                        this.activity.linearFunction.setVisibility(View.VISIBLE);
                    }
                    MainActivity.uiHidden = !MainActivity.uiHidden;
                }
                break;
        }
        // Returning true consumes every event, which keeps MOVE and UP coming to this listener
        // after DOWN.
        return true;
    };
}
