/*
 * Plays the app's raw anime video in the layout's player view as soon as the view is created. When
 * playback completes, it calls AfterCloseActivity.hidePlayer.
 */
package app.display;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tormelia.MagicTable.AfterCloseActivity;
import com.tormelia.MagicTable.CustomizeControl.FullView;
import com.tormelia.MagicTable.R;

public class VideoPlayFragment extends Fragment {

    public static View rootView;
    public static FullView player;
    public static String videoPath;

    public static void playVideo() {
        // An android.resource URI with the package name refers to the raw resource anime. rootView
        // and player must already be set, so this works only after onCreateView has found them.
        String videoUri = "android.resource://" + rootView.getContext().getPackageName() + "/raw/anime";
        player.setVideoURI(Uri.parse(videoUri));
        player.setVisibility(View.VISIBLE);
        player.setOnCompletionListener(mp -> AfterCloseActivity.hidePlayer());
        player.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_play, container, false);
        player = rootView.findViewById(R.id.player);
        playVideo();
        return rootView;
    }


}
