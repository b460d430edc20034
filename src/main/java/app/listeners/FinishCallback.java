package app.listeners;

import com.tormelia.MagicTable.MainActivity;
import com.tormelia.MagicTable.ManageActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FinishCallback implements Callback{
    public final ManageActivity activity;

    public FinishCallback(ManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        // A failed upload is counted too, so ResetCallback's wait for it ends.
        onResponse(call, null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response != null) response.close();
        // Each response or failure adds one; only the one that makes selectedIndex equal to the
        // group count finishes and resets, on the UI thread.
        this.activity.selectedIndex += 1;
        if (this.activity.selectedIndex == this.activity.groups.size()) {
            this.activity.runOnUiThread(() -> {
                activity.finish();
                MainActivity.imgReset.performClick();
            });
        }
    }
}
