package app.listeners;

import com.tormelia.MagicTable.ManageActivity;

import f.b.a.d_2;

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
    public void onFailure(@d_2 Call call, @d_2 IOException e) {
        e.printStackTrace();
    }

    @Override
    public void onResponse(@d_2 Call call, @d_2 Response response) throws IOException {
        // Read only once. An exact "path not exists" reply skips parsing, but the recycler is
        // still set up on the UI thread.
        String string = response.body().string();
        if (!string.equals("{\"result\": \"path not exists\"}")) {
            this.activity.parseFileList(string);
        }
        this.activity.runOnUiThread(new ResponseRunnable(this));
    }
}
