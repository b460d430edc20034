/*
 * Lets the user drag a view by changing its RelativeLayout margins, and on each move sends the
 * view's size and that step's movement to TcpServices.client as a P2T_SynImage JSON message.
 * ACTION_DOWN records the starting raw screen point. Each ACTION_MOVE moves the view by the change
 * from that point, reports the change, then makes the current point the new start, so each message
 * carries only that step's delta. Nothing happens unless MainActivity.enabled is true.
 */
package app.display;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.tormelia.MagicTable.MainActivity;
import com.tormelia.MagicTable.Services.TcpServices;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageDragListener implements View.OnTouchListener {
    public final int imageId;
    public float startRawX, startRawY;

    public ImageDragListener(int imageId) {
        this.imageId = imageId;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (MainActivity.enabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float currentRawX = event.getRawX();
                    float currentRawY = event.getRawY();
                    // A fresh LayoutParams keeps the view's current size and places it by margins;
                    // raw coordinates are used because they do not shift when the view itself
                    // moves.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getWidth(), v.getHeight());
                    layoutParams.leftMargin = v.getLeft() + (int) (currentRawX - startRawX);
                    layoutParams.topMargin = v.getTop() + (int) (currentRawY - startRawY);
                    v.setLayoutParams(layoutParams);

                    try {
                        JSONObject syncObj = new JSONObject();
                        JSONObject msgObj = new JSONObject();
                        msgObj.put("imageid", imageId - 1);
                        msgObj.put("width_inch", String.format("%.2f", v.getWidth() / MoveImageFragment.getXdpi()));
                        msgObj.put("height_inch", String.format("%.2f", v.getHeight() / MoveImageFragment.getYdpi()));
                        // Pixel sizes and deltas are divided by MoveImageFragment's X and Y
                        // values; for example, a 16-pixel step right with getXdpi() 160 gives
                        // x_offset "0.1000".
                        msgObj.put("x_offset", String.format("%.4f", (currentRawX - startRawX) / MoveImageFragment.getXdpi()));
                        // The Y delta is start minus current, so a drag upward on screen gives a
                        // positive y_offset.
                        msgObj.put("y_offset", String.format("%.4f", (startRawY - currentRawY) / MoveImageFragment.getYdpi()));
                        syncObj.put("P2T_SynImage", msgObj);
                        TcpServices.client.sendJson(syncObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startRawY = currentRawY;
                    startRawX = currentRawX;
            }
        }
        // Returns true in every case, so the view consumes all touch events, even while
        // MainActivity.enabled is false.
        return true;
    }
}
