/*
 * Shows the fetched pictures in a ListView and turns horizontal swipes on a row into messages
 * queued on TcpClient.pendingMessages. onCreateView measures the screen, finds the list and starts
 * an asynchronous fetch; the fetch's callback later calls setupAdapter on the UI thread, which
 * attaches the adapter and the touch handler. onListTouch records the touched row on ACTION_DOWN.
 * handleSlideMove scrolls that row with the finger and reports progress. handleSlideEnd either
 * springs the row back or, past a threshold, sends a final event and collapses the row. images and
 * imageIds are kept parallel by row position, and touchEnabled blocks new gestures until a swiped
 * row is dropped from both lists.
 */
package app.display;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.beacon.MediaItem;
import app.config.TcpClient;
import app.ui.adapter.ImageArrayAdapter;

import com.tormelia.MagicTable.AfterCloseActivity;
import com.tormelia.MagicTable.MainActivity;
import com.tormelia.MagicTable.R;
import com.tormelia.MagicTable.Services.TcpServices;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the pictures fetched from the file server. A horizontal swipe on a row is sent as "fapai"
 * events through TcpClient.pendingMessages.
 */
public class ImageListFragment extends Fragment {

    /**
     * Static copy of the full fetched list, shared by all instances; PicListCallback clears and
     * refills it on each response.
     */
    public static List<MediaItem> allImages = new ArrayList<>();
    public View rootView;
    public ListView listView;
    public ImageArrayAdapter adapter;
    /**
     * Gets a "phone" entry wrapping info, which carries TcpServices.defaultId as sendToId; both
     * objects are filled in onCreateView.
     */
    public JSONObject jsonObject = new JSONObject();
    // 是否允许手部在屏幕操作
    public boolean touchEnabled = true;
    public int screenWidth;
    public int screenHeight;
    public int screenWidthDp;
    public int screenHeightDp;
    public JSONObject info = new JSONObject();
    /**
     * Row data and the matching ids, indexed by list position; entries are removed together, so
     * one index refers to the same item in both lists.
     */
    public List<MediaItem> images = new ArrayList<>();
    public List<Integer> imageIds = new ArrayList<>();
    //触摸板绳相关
    public int touchDownX = 0;
    public int touchDownY = 0;
    public int lastX = 0;
    /**
     * Row under the finger as given by pointToPosition, or -1 when the touch missed every row or a
     * move failed; -1 makes the move and up handling do nothing.
     */
    public int touchedPosition;
    /**
     * Half the screen width and half the height less the status bar, in pixels; used to scale a
     * row's vertical position into the offset value.
     */
    public double centerX, centerY;
    /**
     * Starts at the number of entries in the fetched response.
     */
    public int pendingCount = 0;
    public double pixelsPerDp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated root is kept across calls, so a recreated view reuses it instead of
        // inflating again.
        if (null == rootView)
            rootView = inflater.inflate(R.layout.fragment_image_list, container, false);
        try {
            info.put("sendToId", TcpServices.defaultId);
            jsonObject.put("phone", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        computeScreenMetrics();

        initListView();

        // Runs last because its callback calls setupAdapter, which needs listView to have been
        // found already.
        loadPicList();
        return rootView;
    }

    /**
     * 视图初始化
     */
    public void initListView() {

        listView = rootView.findViewById(R.id.listv_image);
    }

    /**
     * 计算屏幕参数
     */
    public void computeScreenMetrics() {
        final DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the system bars, so the status bar height is looked up by
        // resource name and subtracted; if that resource is missing, the full height is kept.
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        int statusBarHeight = 0;
        int resourceId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            statusBarHeight = getContext().getResources().getDimensionPixelSize(resourceId);
        screenHeight -= statusBarHeight;
        centerX = ((double) screenWidth) / 2;
        centerY = ((double) screenHeight) / 2;

        Configuration config = getResources().getConfiguration();
        screenWidthDp = config.screenWidthDp;
        screenHeightDp = config.screenHeightDp;
        // For example, 1080 pixels over 360 dp gives 3.0 pixels per dp.
        pixelsPerDp = screenWidth / (double) screenWidthDp;

    }

    public void loadPicList() {
        Request request;
        try {
            // The request path joins TcpClient.host, TcpServices.defaultId and
            // MainActivity.deviceId; enqueue returns at once, and PicListCallback handles the
            // reply on an OkHttp thread.
            String url = "http://" + TcpClient.host + ":3391/fileServer/getPicList_" + TcpServices.defaultId + "_phone_" + MainActivity.deviceId;
            request = new Request.Builder().url(url).get().build();
            new OkHttpClient().newCall(request).enqueue(new PicListCallback(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setupAdapter() {
        adapter = new ImageArrayAdapter(getContext(), R.layout.item_imagelist, images);
        listView.setAdapter(adapter);
        // onListTouch always returns false, so the ListView still gets every event and keeps its
        // own vertical scrolling.
        listView.setOnTouchListener((v, event) -> onListTouch(event, v, adapter));
    }

    private void animateItemRemoval(View itemView, int position, ImageArrayAdapter adapter) {
        collapseView(itemView, new ItemRemovalListener(this, position, adapter));
    }

    /**
     * 折叠列表用的
     */
    private void collapseView(final View view, final Animation.AnimationListener listener) {

        // The measured height is the start value that CollapseAnimation shrinks from; the 100 ms
        // collapse then reports to ItemRemovalListener.
        final int initialHeight = view.getMeasuredHeight();
        Animation a = new CollapseAnimation(this, view, initialHeight);
        if (listener != null) {
            a.setAnimationListener(listener);
        }
        a.setDuration(100);
        view.startAnimation(a);
    }

    /**
     * 对屏幕上滑上的手势判定
     */
    public void handleSlideMove(MotionEvent event, View view) {
        try {

            int currentX = Math.round(event.getX());
            double horizontalMove;
            View v;
            int position = ((ListView) view).getFirstVisiblePosition();
            v = ((ListView) view).getChildAt(touchedPosition - position);
            // Scrolling the row by the step since lastX makes its content follow the finger; lastX
            // is updated at the end of each move.
            v.scrollBy(lastX - currentX, 0);

            // Moves within 80 pixels of the down point send nothing. Beyond that, the distance is
            // mapped onto the screen width less 160: width 1080, down at 100, now at 400 gives
            // (300 - 80) / 920 ≈ 0.24.
            if (Math.abs(touchDownX - currentX) > 80) {

                horizontalMove = (Math.abs(touchDownX - currentX) - 80) / (double) (screenWidth - 160);
                // A move to the right makes the value negative, and it is negated again when sent,
                // so rightward moves are reported as positive.
                if (touchDownX < currentX)
                    horizontalMove = -horizontalMove;

                if (Math.abs(horizontalMove) != 0) {
                    double offset;
                    // offset compares the row's vertical centre with centerY: a centre at 300 with
                    // centerY 1000 gives (300 - 1000) / 1000 = -0.70.
                    offset = (v.getTop() + (v.getBottom() - v.getTop()) / 2.0 - centerY) / centerY;

                    JSONObject json_fapai = new JSONObject();
                    JSONObject json_head = new JSONObject();
                    try {
                        json_fapai.put("isVideo", images.get(touchedPosition).getName().contains("video"));
                        json_fapai.put("id", imageIds.get(touchedPosition));
                        json_fapai.put("offset", String.format("%.2f", offset));
                        json_fapai.put("horizontalMove", String.format("%.2f", -horizontalMove));
                        json_head.put("fapai_horizontalMove", json_fapai);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TcpClient.pendingMessages.add(json_head);
                }
            }
            lastX = currentX;
        } catch (Exception e) {
            // Any failure here, such as getChildAt returning null for a row that has scrolled out,
            // marks the gesture as having no row, so later events skip it.
            touchedPosition = -1;
            e.printStackTrace();
        }
    }

    /**
     * 对屏幕上滑上的手势结束判定
     */
    public void handleSlideEnd(MotionEvent event, View view, ImageArrayAdapter adapter) {
        int currentX = Math.round(event.getX());
        // Unsigned distance past the 80-pixel dead zone; on a 1080-pixel screen it exceeds 0.3
        // once the finger is more than 80 + 0.3 × 920 = 356 pixels from the down point.
        double horizontalMoveFinal = (Math.abs(touchDownX - currentX) - 80) / (double) (screenWidth - 160);

        // Swipes are sent only while MainActivity.enabled is true; touchEnabled goes false first
        // so no new gesture starts before the row is removed.
        if (Math.abs(horizontalMoveFinal) > 0.3 && MainActivity.enabled) {
            touchEnabled = false;
            sendSwipeEvent(event, view, adapter);
        } else {
            JSONObject json_finish = new JSONObject();
            try {
                json_finish.put("fapai_end", "");
                TcpClient.pendingMessages.add(json_finish);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Scrolling by lastX - touchDownX undoes the total scroll that the moves applied,
            // returning the row to its place.
            int position = ((ListView) view).getFirstVisiblePosition();
            View v = ((ListView) view).getChildAt(touchedPosition - position);
            v.scrollBy(lastX - touchDownX, 0);
        }
    }

    /**
     * 列表触摸事件处理
     */
    public boolean onListTouch(MotionEvent event, View view, ImageArrayAdapter adapter) {
        if (touchEnabled) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = Math.round(event.getX());
                    touchDownY = Math.round(event.getY());
                    lastX = touchDownX;
                    // pointToPosition gives -1 when no row is under the touch; that value makes
                    // the up and move branches do nothing.
                    touchedPosition = ((ListView) view).pointToPosition(lastX, touchDownY);
                    break;

                case MotionEvent.ACTION_UP:
                    if (touchedPosition != -1) {
                        handleSlideEnd(event, view, adapter);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchedPosition != -1) {
                        handleSlideMove(event, view);
                    }
                default:
            }
        }

        return false;
    }

    /**
     * 把发牌事件发送出去
     */
    public void sendSwipeEvent(MotionEvent event, View view, ImageArrayAdapter adapter) {

        int currentX = Math.round(event.getX());
        int currentY = Math.round(event.getY());
        int position = ((ListView) view).getFirstVisiblePosition();
        View v = ((ListView) view).getChildAt(touchedPosition - position);
        double offset = (v.getTop() + (v.getBottom() - v.getTop()) / 2.0 - centerY) / centerY;

        // Multiplying each difference by the length and dividing by the squared length gives a
        // unit direction: dx 300 and dy -400 give norm 500, x_dir 0.60 and y_dir -0.80.
        float mvdiff_x = (currentX - touchDownX);
        float mvdiff_y = (currentY - touchDownY);
        double norm = Math.sqrt((mvdiff_x * mvdiff_x) + (mvdiff_y * mvdiff_y));

        double x_dir = (mvdiff_x * norm) / (mvdiff_x * mvdiff_x + mvdiff_y * mvdiff_y);
        double y_dir = (mvdiff_y * norm) / (mvdiff_x * mvdiff_x + mvdiff_y * mvdiff_y);
        JSONObject json_fapai = new JSONObject();
        JSONObject json_head = new JSONObject();
        try {
            json_fapai.put("isVideo", images.get(touchedPosition).getName().contains("video"));
            json_fapai.put("id", imageIds.get(touchedPosition));
            json_fapai.put("offset", String.format("%.2f", offset));
            json_fapai.put("x_dir", String.format("%.2f", x_dir));
            json_fapai.put("y_dir", String.format("%.2f", y_dir));
            json_head.put("fapai", json_fapai);
            // Each sent swipe lowers pendingCount; the reset button shows when it reaches 3 while
            // MainActivity.animaReady is true.
            pendingCount -= 1;
            if (pendingCount == 3 && MainActivity.animaReady) {
                AfterCloseActivity.showResetButton();
            }
            TcpClient.pendingMessages.add(json_head);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The row collapses whether or not the message was queued.
        animateItemRemoval(v, touchedPosition, adapter);
    }

}
