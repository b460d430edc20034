/*
 * Builds the intro screen. On creation it requests the picture list from the server and measures
 * the screen. When the list arrives, showPictures stacks up to four hidden picture views over a
 * hidden background. animateIn, called by MoveImageFragment when its trigger enters the screen,
 * slides them up in a chain: the background and first picture together, then each
 * Show…PictureListener reveals the next picture and starts its slide, and ResetOnEndListener runs
 * last. The views and screen sizes are static so that static animateIn and the listeners can reach
 * them.
 */
package app.display;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.beacon.MediaItem;

import app.config.TcpClient;

import com.tormelia.MagicTable.MainActivity;
import com.tormelia.MagicTable.R;
import com.tormelia.MagicTable.Services.TcpServices;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class StartAnimationFragment extends Fragment {

    public View rootView;

    /**
     * Filled by PictureListCallback off the UI thread and read by showPictures on it.
     */
    public List<MediaItem> pictureItems = new ArrayList<MediaItem>();

    public RelativeLayout showLayout;
    /**
     * Set by showPictures. A picture stays null when the list has fewer items than its position.
     */
    public static ImageView backgroundImage, firstPicture, secondPicture, thirdPicture, fourthPicture;
    /**
     * Real display size in pixels, set by setupLayout.
     */
    public static int screenHeight, screenWidth;

    // Slides the background and the pictures up one after another.
    public static void animateIn() {
        // backgroundImage must already exist, so showPictures has to run before this.
        backgroundImage.setVisibility(View.VISIBLE);
        // The background and first picture start together. Each later picture starts when the one
        // before ends; a picture view never made is null, and then only its slide's time passes.
        ObjectAnimator backgroundAnimation = ObjectAnimator.ofFloat(backgroundImage, "translationY", screenHeight, 0);
        backgroundAnimation.setDuration(600);
        backgroundAnimation.start();

        if (firstPicture != null) firstPicture.setVisibility(View.VISIBLE);
        ObjectAnimator animatorFirst = ObjectAnimator.ofFloat(firstPicture, "translationY", screenHeight, 0);
        animatorFirst.setDuration(600);
        ObjectAnimator animatorSecond = ObjectAnimator.ofFloat(secondPicture, "translationY", screenHeight, 0);
        animatorSecond.setDuration(600);
        // The third and fourth pictures start only half a screen below their place, not a full
        // screen. The whole chain takes four slides of 600 ms, about 2.4 s.
        ObjectAnimator animatorThird = ObjectAnimator.ofFloat(thirdPicture, "translationY", screenHeight / 2, 0);
        animatorThird.setDuration(600);
        ObjectAnimator animatorFourth = ObjectAnimator.ofFloat(fourthPicture, "translationY", screenHeight / 2, 0);
        animatorFourth.setDuration(600);

        animatorSecond.addListener(new ShowThirdPictureListener(animatorThird));
        animatorThird.addListener(new ShowFourthPictureListener(animatorFourth));
        animatorFourth.addListener(new ResetOnEndListener());
        // Every listener is attached before the first start, so the chain is complete when it
        // begins.
        animatorFirst.addListener(new ShowSecondPictureListener(animatorSecond));
        animatorFirst.start();
    }

    public void loadPictureList() {
        // The list comes from port 3391 and is keyed by the current defaultId and this device's
        // id.
        String url = "http://" + TcpClient.host + ":3391/fileServer/getPicList_" + TcpServices.defaultId + "_phone_" + MainActivity.deviceId;
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        // Returns at once. The callback fills pictureItems when the reply arrives.
        call.enqueue(new PictureListCallback(this));
    }

    public void setupLayout() {
        showLayout = rootView.findViewById(R.id.relative_show);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        // Leaves 1000 px below the screen for the stacked pictures. Example: at 1080×2400 each
        // picture is 517 px high, and the fourth ends at 280 + 3·517 + 517 = 2348 px.
        showLayout.getLayoutParams().height = screenHeight + 1000;
    }

    public void showPictures() {
        backgroundImage = new ImageView(rootView.getContext());
        backgroundImage.setImageResource(R.drawable.bg);
        // Hidden until animateIn. FIT_XY stretches the drawable to the view's size.
        backgroundImage.setVisibility(View.GONE);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        showLayout.addView(backgroundImage);

        // Pictures are 160 px narrower than the screen with a 16:9 height. Example: 1080 px wide
        // gives 920 × 517 px.
        int pictureHeight = (int) ((((double) screenWidth - 160) / 16) * 9);
        RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(screenWidth - 160, pictureHeight);
        RelativeLayout.LayoutParams pictureParams2 = new RelativeLayout.LayoutParams(screenWidth - 160, pictureHeight);
        RelativeLayout.LayoutParams pictureParams3 = new RelativeLayout.LayoutParams(screenWidth - 160, pictureHeight);
        RelativeLayout.LayoutParams pictureParams4 = new RelativeLayout.LayoutParams(screenWidth - 160, pictureHeight);
        // An 80 px left margin centres each picture, leaving 80 px on each side.
        pictureParams.leftMargin = 80;
        pictureParams2.leftMargin = 80;
        pictureParams3.leftMargin = 80;
        pictureParams4.leftMargin = 80;

        // Falls through so that every picture up to the list size, at most four, is added.
        switch (Math.min(pictureItems.size(), 4)) {
            // Views are added from fourth to first, so the first picture is the last child and is
            // drawn above the others.
            case 4:
                fourthPicture = new ImageView(rootView.getContext());
                Picasso.get().load(pictureItems.get(3).getUrl())
                        .placeholder(R.drawable.load)
                        .into(fourthPicture);
                // Each picture's top is 80 px below the bottom of the one above: 40, 120 + h, 200
                // + 2h, 280 + 3h.
                pictureParams4.topMargin = 280 + pictureHeight * 3;
                fourthPicture.setLayoutParams(pictureParams4);
                showLayout.addView(fourthPicture);
            case 3:
                thirdPicture = new ImageView(rootView.getContext());
                Picasso.get().load(pictureItems.get(2).getUrl())
                        .placeholder(R.drawable.load)
                        .into(thirdPicture);
                pictureParams3.topMargin = 200 + pictureHeight * 2;
                thirdPicture.setLayoutParams(pictureParams3);
                showLayout.addView(thirdPicture);
            case 2:
                secondPicture = new ImageView(rootView.getContext());
                Picasso.get().load(pictureItems.get(1).getUrl())
                        .placeholder(R.drawable.load)
                        .into(secondPicture);
                pictureParams2.topMargin = 120 + pictureHeight;
                secondPicture.setLayoutParams(pictureParams2);
                showLayout.addView(secondPicture);
            case 1:
                firstPicture = new ImageView(rootView.getContext());
                Picasso.get().load(pictureItems.get(0).getUrl())
                        .placeholder(R.drawable.load)
                        .into(firstPicture);
                pictureParams.topMargin = 40;
                firstPicture.setLayoutParams(pictureParams);
                showLayout.addView(firstPicture);
        }
        // Every created picture is hidden until animateIn reveals it in turn.
        if (firstPicture != null) firstPicture.setVisibility(View.GONE);
        if (secondPicture != null) secondPicture.setVisibility(View.GONE);
        if (thirdPicture != null) thirdPicture.setVisibility(View.GONE);
        if (fourthPicture != null) fourthPicture.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_start_animation, container, false);
        // The reply's showPictures is posted to the UI thread, so it runs only after this method
        // returns. By then setupLayout has set showLayout and the screen size.
        loadPictureList();
        setupLayout();
        return rootView;
    }


}
