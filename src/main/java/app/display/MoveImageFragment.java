/*
 * Places images, a looping video and a line image on one large container, driven by commands that
 * give sizes in inches and positions in inches from the screen centre. It also starts the intro
 * slide once a trigger position falls within the screen. onCreateView must run first: it clears
 * the slot flags, takes the container, measures the screen into the static fields and stores the
 * context that layoutView and reset depend on. layoutView creates each view once, recording images
 * in loadedSlots, and on every call recomputes that view's size and margins.
 */
package app.display;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import app.config.TcpClient;

import com.tormelia.MagicTable.CustomizeControl.FullView;
import com.tormelia.MagicTable.MainActivity;
import com.tormelia.MagicTable.R;
import com.tormelia.MagicTable.Services.TcpServices;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveImageFragment extends Fragment {
    public View rootView;
    /**
     * Flag per view id, set to 1 once an image view with that id has been added. Index 0 is never
     * used, so image views take ids 1 to 254.
     */
    public static int[] loadedSlots = new int[255];
    /**
     * Filled by setupScreenMetrics with the device id and the screen and picture sizes in inches,
     * each as a two-decimal string.
     */
    public static JSONObject deviceInfo = new JSONObject();


    public static RelativeLayout screenContainer;
    public static Context appContext;
    public static int screenWidthPixels, screenHeightPixels;
    public static double screenWidthInch, screenHeightInch;
    public static float xdpi, ydpi;

    /**
     * Height from getMetrics, which can be smaller than the real height from getRealMetrics kept
     * in screenHeightPixels. It is used only to decide when the intro starts.
     */
    public static double screenHeightRaw;

    public static boolean lineAdded = false;
    /**
     * Cleared when the intro starts and set again by ResetOnEndListener when the last slide ends,
     * so the trigger fires once per run.
     */
    public static boolean animationReady = true;
    public static boolean videoPending = true;

    /**
     * Removes every view and lets the next 8888 and -9999 commands create the video and line views
     * again.
     */
    public static void reset(){
        screenContainer.removeAllViews();
        videoPending = true;
        lineAdded = false;
        for (int i = 0; i < loadedSlots.length; i++) {
            if (loadedSlots[i] != 0) {
                loadedSlots[i] = 0;
            }
        }
    }

    public static float getXdpi() {
        return xdpi;
    }

    public static float getYdpi() {
        return ydpi;
    }

    /**
     * Call only after layoutView has handled 8888, since that adds the view with id 0 found here.
     */
    public static void startVideo() {
        FullView videoView = screenContainer.findViewById(0);
        videoView.start();
    }


    // Image id 8888 is the looping video, -9999 the line image and -10000 the intro trigger.
    // Sizes are given in inches, locations in inches from the screen centre.
    public static void layoutView(int imageId, String w, String h, String lx, String ly, int bringToFront) {
        // Float.valueOf throws NumberFormatException for text that is not a number. For the video,
        // h is not used, because its height follows from w.
        float width = Float.valueOf(w);
        float height = Float.valueOf(h);
        float locationX = Float.valueOf(lx);
        float locationY = Float.valueOf(ly);


        if(imageId == 8888) {
            if (videoPending) {
                videoPending = false;
                FullView videoView = new FullView(appContext);
                videoView.setVideoPath("/storage/emulated/0/Download/2.mp4");
                videoView.setId(0);
                // Restarting on completion makes playback loop.
                videoView.setOnCompletionListener(mp -> videoView.start());
                screenContainer.addView(videoView);
            }
            VideoView videoView = screenContainer.findViewById(0);

            // Inches become pixels as a share of the screen size. Example: a 1080 px wide screen
            // at xdpi 400 is 2.7 in, so w = 1.35 gives 540 px, and the 16:9 height is 1.35/16*9 ≈
            // 0.76 in.
            double videoWidth = (width / screenWidthInch) * screenWidthPixels;
            double videoHeight = ((width/16*9) / screenHeightInch) * screenHeightPixels;
            RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams((int) videoWidth, (int) videoHeight);
            double videoLeftOffset = locationX * getXdpi();

            // Puts the view's centre at the screen centre plus the offset. Example: with a 1080 px
            // screen, a 540 px video and lx = 0, the margin is 540 − 270 = 270.
            parameter.leftMargin = (int) (videoLeftOffset + screenWidthPixels/2.0 - videoWidth/2.0);
            double videoTopOffset  = locationY * getYdpi();
            parameter.topMargin = (int) (videoTopOffset + screenHeightPixels/2.0 - videoHeight/2.0);

            // Only the value 1 raises the view. Any other value keeps its drawing order.
            if (bringToFront == 1)
                videoView.bringToFront();
            videoView.setLayoutParams(parameter);
            return;
        }

        // View ids are one above the incoming image id. For example, imageId 0 lays out view 1,
        // which shows allImages[0].
        int slotToLayout = imageId+1;
        // Reached when imageId is -9999. The line image takes id -9998, apart from the video's 0,
        // and is then sized like any image.
        if (slotToLayout == -9998) {
            if (!lineAdded) {
                lineAdded = true;
                ImageView imgSlot = new ImageView(appContext);
                imgSlot.setImageResource(R.drawable.line);
                imgSlot.setId(slotToLayout);
                screenContainer.addView(imgSlot);
            }
        } else if (slotToLayout == -9999) {
            locationY *= getYdpi();
            // Example: ly = −1 at ydpi 400 on a 2400 px screen gives −400 + 1200 − 0.5, truncated
            // to 799. That is within a usable height of 2200, so the intro starts.
            double yLoc = (int) (locationY + screenHeightPixels / 2.0 - (1 / 2.0));
            if (yLoc <= screenHeightRaw && animationReady) {
                StartAnimationFragment.animateIn();
                animationReady = false;
            }
            // The trigger has no view of its own to lay out.
            return;
        } else if (slotToLayout < 1 || slotToLayout >= loadedSlots.length) {
            // Ids outside 1..254 have no flag in loadedSlots, so imageId must lie from 0 to 253.
            // Any other id is ignored.
            return;
        } else if (loadedSlots[slotToLayout] == 0) {
            // A new image needs the entry allImages[slotToLayout−1]; without it nothing is added
            // or laid out.
            if (slotToLayout > ImageListFragment.allImages.size()) {
                return;
            }
            loadedSlots[slotToLayout] = 1;
            ImageView imgSlot = new ImageView(appContext);
            // Image files come from port 3393 under the current defaultId folder. The placeholder
            // shows until Picasso has loaded them.
            String url = "http://" + TcpClient.host + ":3393/" + TcpServices.defaultId + "/" + ImageListFragment.allImages.get(slotToLayout-1).getName();
            Picasso.get().load(url)
                    .placeholder(R.drawable.load)
                    .into(imgSlot);
            imgSlot.setId(slotToLayout);
            imgSlot.setOnTouchListener(new ImageDragListener(slotToLayout));
            screenContainer.addView(imgSlot);
        }

        // New images, already added images and the line image all reach here, so each call resizes
        // and moves them.
        ImageView imgSlot = screenContainer.findViewById(slotToLayout);

        double imgWidthLoc = (width / screenWidthInch) * screenWidthPixels;
        // Unlike the video, images take their height from h.
        double imgHeightLoc = (height / screenHeightInch) * screenHeightPixels;
        RelativeLayout.LayoutParams parameter = new RelativeLayout.LayoutParams((int) imgWidthLoc, (int) imgHeightLoc);
        double imgLeftOffset = locationX * getXdpi();

        parameter.leftMargin = (int) (imgLeftOffset + screenWidthPixels / 2.0 - imgWidthLoc / 2.0);
        double imgTopOffset = locationY * getYdpi();
        parameter.topMargin = (int) (imgTopOffset + screenHeightPixels / 2.0 - imgHeightLoc / 2.0);

        if (bringToFront == 1)
            imgSlot.bringToFront();
        imgSlot.setLayoutParams(parameter);
    }

    /**
     * Must run after screenContainer is set, because it resizes it.
     */
    public void setupScreenMetrics() {
        xdpi =  getResources().getDisplayMetrics().xdpi;
        ydpi = getResources().getDisplayMetrics().ydpi;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeightRaw = displayMetrics.heightPixels;
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        screenHeightPixels = displayMetrics.heightPixels;
        screenWidthPixels = displayMetrics.widthPixels;

        screenWidthInch = screenWidthPixels / xdpi;
        screenHeightInch = screenHeightPixels / ydpi;

        // A container ten screens wide and high keeps views placed far right of or below the
        // screen inside its bounds.
        screenContainer.getLayoutParams().width = screenWidthPixels*10;
        screenContainer.getLayoutParams().height = screenHeightPixels*10;

        // Screen width less 160 px (80 px each side), in inches, with a 16:9 height. This matches
        // the pictures StartAnimationFragment lays out.
        float imgWidth = (float) (screenWidthInch - 160.0f/xdpi);
        float imgHeight = (float) (imgWidth / 16.0 * 9.0);

        try {
            deviceInfo.put("imei", MainActivity.deviceId);
            deviceInfo.put("screen_height_inch", String.format("%.2f", screenHeightInch));
            deviceInfo.put("screen_width_inch", String.format("%.2f", screenWidthInch));
            deviceInfo.put("image_width_inch", String.format("%.2f", imgWidth));
            deviceInfo.put("image_height_inch", String.format("%.2f", imgHeight));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_move_image, container, false);
        // A new view starts with no images recorded, so each one is created again.
        for (int i = 0; i < loadedSlots.length; i++) {
            loadedSlots[i] = 0;
        }
        screenContainer = rootView.findViewById(R.id.relative_top);
        setupScreenMetrics();
        // Set last, but before any layoutView call, which needs it to create views.
        appContext = this.getContext();

        return rootView;
    }


}
