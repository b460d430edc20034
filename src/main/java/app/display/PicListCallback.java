/*
 * Handles the picture-list reply: it rebuilds the fragment's images list and the shared allImages
 * list from the JSON body, then hands off to the UI thread to attach the adapter. onResponse runs
 * on an OkHttp background thread, so it only fills lists there and posts SetupAdapterTask for the
 * view work. Failures are only printed, and the lists are left as they were.
 */
package app.display;

import app.beacon.MediaItem;

import com.tormelia.MagicTable.Services.TcpServices;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.TcpClient;

public class PicListCallback implements Callback {
    public final ImageListFragment fragment;

    public PicListCallback(ImageListFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        e.printStackTrace();
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        String responseResult = response.body().string();
        fragment.images.clear();
        ImageListFragment.allImages.clear();
        // A body exactly equal to the path-not-exists reply skips parsing and leaves both lists
        // empty; the adapter is still set up below.
        if (!responseResult.equals("{\"result\": \"path not exists\"}")) {
            JSONObject response_json_obj, name_obj;
            try {
                response_json_obj = new JSONObject(responseResult);
                // The body is read as an object keyed "0", "1", …, with one entry per item; a
                // missing key throws and stops the loop, keeping the items added so far.
                fragment.pendingCount = response_json_obj.length();
                for (int i = 0; i < response_json_obj.length(); i++) {
                    name_obj = response_json_obj.getJSONObject("" + i);
                    String url = "http://" + TcpClient.host + ":3393/" + TcpServices.defaultId + "/" + name_obj.getString("name");
                    MediaItem imageModel;
                    // Names containing "video" are flagged as videos, which makes the row show its
                    // video badge.
                    if (name_obj.getString("name").contains("video"))
                        imageModel = new MediaItem(url, name_obj.getString("name"), true);
                    else
                        imageModel = new MediaItem(url, name_obj.getString("name"), false);
                    fragment.images.add(imageModel);
                    ImageListFragment.allImages.add(imageModel);
                    fragment.imageIds.add(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // If the fragment is no longer attached, getActivity() returns null, and the resulting
            // exception is caught here.
            fragment.getActivity().runOnUiThread(new SetupAdapterTask(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
