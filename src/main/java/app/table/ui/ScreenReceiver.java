/*
 * Finishes the one AfterCloseActivity it was built with on every broadcast it receives, without
 * reading the intent. Which actions reach it is set by the filter it is registered with.
 */
package app.table.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormelia.MagicTable.AfterCloseActivity;

/**
 * Closes the after-close screen when the screen goes off or the phone is unlocked.
 */
public class ScreenReceiver extends BroadcastReceiver {
    public final AfterCloseActivity activity;

    public ScreenReceiver(AfterCloseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
