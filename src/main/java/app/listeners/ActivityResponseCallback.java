/*
 * Handles the file-list HTTP reply for ManageActivity. A body is parsed unless it is the fixed
 * "path not exists" reply. Success and failure alike end with setupRecycler posted to the UI
 * thread, because OkHttp calls back on a worker thread.
 */
package app.listeners;

import com.tormelia.MagicTable.ManageActivity;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ActivityResponseCallback implements Callback {
    public final ManageActivity activity;

    public ActivityResponseCallback(ManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        e.printStackTrace();
        // The list stays empty, but the recycler is set up so the screen's buttons work.
        this.activity.runOnUiThread(new ResponseRunnable(this));
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // string() reads the whole body into memory and closes it.
        String string = response.body().string();
        if (!string.equals("{\"result\": \"path not exists\"}")) {
            this.activity.parseFileList(string);
        }
        this.activity.runOnUiThread(new ResponseRunnable(this));
    }
}
