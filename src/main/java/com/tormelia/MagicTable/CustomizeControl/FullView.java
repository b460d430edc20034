/*
 * A VideoView that sizes itself from the parent's measure specs alone, never from the video's own
 * dimensions, so the player stretches to fill whatever space the layout offers.
 */
package com.tormelia.MagicTable.CustomizeControl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FullView extends VideoView {
    public FullView(Context context) {
        super(context);
    }

    public FullView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec,
                          int heightMeasureSpec) {

        // getDefaultSize returns the spec size for EXACTLY and AT_MOST, and the given 0 for
        // UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

}
