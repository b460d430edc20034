/*
 * Handles the asynchronous reply to StartAnimationFragment's picture-list request by rebuilding
 * the fragment's pictureItems from the JSON. It then asks the fragment to show them. OkHttp calls
 * these methods off the UI thread, so only showPictures is moved onto it.
 */
package app.display;

import android.app.Activity;

import app.beacon.MediaItem;

import app.config.TcpClient;

import com.tormelia.MagicTable.Services.TcpServices;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureListCallback implements Callback {

    public final StartAnimationFragment parent;

    public PictureListCallback(StartAnimationFragment startAnimationFragment) {
        parent = startAnimationFragment;
    }

    // Failures are ignored; no pictures are shown then.
    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        String result = response.body().string();
        // Cleared first so a repeated reply replaces earlier items instead of adding to them.
        parent.pictureItems.clear();
        // This exact reply text leaves the list empty and shows nothing.
        if (!result.equals("{\"result\": \"path not exists\"}")) {
            JSONObject json = null;
            try {
                json = new JSONObject(result);
                int count = json.length();
                // Entries are keyed "0", "1" and so on up to the object's size. A missing key or
                // name throws JSONException, which stops the loop and skips showPictures.
                for(int i = 0; i<count; i++){
                    JSONObject item = json.getJSONObject(""+i);
                    String url = "http://" + TcpClient.host + ":3393/" + TcpServices.defaultId + "/" + item.getString("name");
                    MediaItem pictureItem;
                    if(item.getString("name").contains("video"))
                         pictureItem = new MediaItem(url, item.getString("name"),true);
                    else
                        pictureItem = new MediaItem(url, item.getString("name"),false);
                    parent.pictureItems.add(pictureItem);
                }
                // No activity once the user has left the screen; nothing is shown then.
                Activity activity = parent.getActivity();
                if (activity != null) activity.runOnUiThread(() -> parent.showPictures());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
