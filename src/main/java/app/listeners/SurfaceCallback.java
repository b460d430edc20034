/*
 * Restarts MainActivity's camera preview each time the preview surface is created. Size and format
 * changes and surface destruction are ignored here.
 */
package app.listeners;

import android.view.SurfaceHolder;

import com.tormelia.MagicTable.MainActivity;

public class SurfaceCallback implements SurfaceHolder.Callback {
    public final MainActivity activity;

    public SurfaceCallback(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        MainActivity.restartPreview(this.activity);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
