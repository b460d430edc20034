/*
 * Runnable posted to the UI thread so that setupAdapter touches the ListView only there.
 */
package app.display;

public class SetupAdapterTask implements Runnable {
    public final PicListCallback callback;

    public SetupAdapterTask(PicListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.fragment.setupAdapter();
    }
}
