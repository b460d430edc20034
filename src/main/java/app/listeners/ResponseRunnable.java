/*
 * Calls setupRecycler on the activity held by its ActivityResponseCallback; it is posted with
 * runOnUiThread so the view work runs on the UI thread.
 */
package app.listeners;

public class ResponseRunnable implements Runnable {
    public final ActivityResponseCallback owner;

    public ResponseRunnable(ActivityResponseCallback activityResponseCallback) {
        this.owner = activityResponseCallback;
    }

    @Override
    public void run() {
        this.owner.activity.setupRecycler();
    }
}
