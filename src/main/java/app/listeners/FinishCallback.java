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
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Each response adds one; only the one that makes selectedIndex equal to the group count
        // finishes and resets, on the UI thread. Failures add nothing.
        this.activity.selectedIndex += 1;
        if (this.activity.selectedIndex == this.activity.groups.size()) {
            this.activity.runOnUiThread(() -> {
                activity.finish();
                MainActivity.imgReset.performClick();
            });
        }
    }
}
