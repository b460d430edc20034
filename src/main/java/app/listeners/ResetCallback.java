/*
 * Continues ManageActivity's reset after the HTTP reset request succeeds. It sends JSON with
 * "reset" set to MainActivity.deviceId over the TCP client. With no groups it finishes at once;
 * otherwise it starts one upload per group in order, waiting on selectedIndex between them. A
 * failed request is only printed.
 */
package app.listeners;

import com.tormelia.MagicTable.MainActivity;
import com.tormelia.MagicTable.ManageActivity;
import com.tormelia.MagicTable.Services.TcpServices;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetCallback implements Callback {
    public final ManageActivity activity;

    public ResetCallback(ManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Only the arrival of a response matters here, so the body is closed unread.
        response.close();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("reset", MainActivity.deviceId);
            TcpServices.client.sendJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no groups no upload ever runs, so the finish and the reset click happen here on the
        // UI thread.
        if (this.activity.groups.size() == 0) {
            this.activity.runOnUiThread(() -> {
                activity.finish();
                MainActivity.imgReset.performClick();
            });
        } else {
            // Runs on OkHttp's callback thread, so the waiting below does not hold up the UI
            // thread.
            for (int i=0;i<this.activity.groups.size();i++) {
                ManageActivity.startUpload(this.activity, this.activity.groups.get(i));
                // Wait until the upload for this group has been counted.
                while (i==this.activity.selectedIndex){}
            }
        }
    }
}
