/*
 * Hosts the screen shown after a close event: a background image, a reset button and four fragment
 * frames (image list, video player, moving images, start animation). onCreate must run first,
 * because bindViews fills the static view and window fields that the static layout methods rely
 * on. Other code can then toggle what is visible by calling those static methods, without holding
 * a reference to the activity. The resetPending flag links showResetButton, updateLayoutState and
 * ClickRest, so that a requested reset button survives a status change.
 */
package com.tormelia.MagicTable;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.display.ImageListFragment;
import app.display.MoveImageFragment;
import app.display.StartAnimationFragment;
import app.display.VideoPlayFragment;
import app.table.ui.ScreenReceiver;

import com.tormelia.MagicTable.Services.TcpServices;

import org.json.JSONObject;

public class AfterCloseActivity extends AppCompatActivity {
    /**
     * Static so the static methods below can reach them; they stay null until bindViews has run in
     * onCreate.
     */
    public static FrameLayout frameImgListClose, framePlayer, frameImgMoveClose, frameAnimeStart;
    public static Button btnResetClose;
    /**
     * Set by showResetButton and cleared by ClickRest; while true, status 1 in updateLayoutState
     * leaves the reset button visible.
     */
    public static boolean resetPending;
    public static ImageView imgBgClose, imgLogo;
    public static Window window;
    public static PowerManager powerManager;
    public Fragment listFragment;
    /**
     * Built with this activity; onCreate registers it for screen-off and user-present, and
     * onDestroy unregisters it.
     */
    public BroadcastReceiver screenReceiver = new ScreenReceiver(this);

    /**
     * Replaces the start animation frame with the image list frame and the close background.
     */
    public static void showCloseLayout() {
        imgBgClose.setVisibility(View.VISIBLE);
        frameAnimeStart.setVisibility(View.GONE);
        frameImgListClose.setVisibility(View.VISIBLE);
    }

    /**
     * Status 1 shows the list and move frames and hides the reset button unless a reset is
     * pending; status 2 hides both frames and shows the button and background. Any other value
     * changes nothing. Example: showResetButton then status 1 leaves the button shown.
     */
    public static void updateLayoutState(int videoStatus) {
        switch (videoStatus) {
            case 1:
                if (!resetPending) {
                    btnResetClose.setVisibility(View.GONE);
                }
                frameImgListClose.setVisibility(View.VISIBLE);
                frameImgMoveClose.setVisibility(View.VISIBLE);

                break;
            case 2:
                btnResetClose.setVisibility(View.VISIBLE);
                imgBgClose.setVisibility(View.VISIBLE);
                frameImgListClose.setVisibility(View.GONE);
                frameImgMoveClose.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Hides the player frame and shows the start animation frame in its place.
     */
    public static void hidePlayer() {
        framePlayer.setVisibility(View.GONE);
        frameAnimeStart.setVisibility(View.VISIBLE);
    }

    /**
     * Goes beyond the flags set in onCreate by also dismissing the keyguard and turning the screen
     * on; it uses the static window, so bindViews must have run.
     */
    public static void keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    public static void showResetButton() {
        btnResetClose.setVisibility(View.VISIBLE);
        resetPending = true;
    }

    /**
     * Drops the current list fragment and adds a fresh one to the same frame, resets the move
     * fragment's static state, then sends {"reset": deviceId} over TCP. Any exception from
     * building or sending the message, including an absent client, is caught and printed.
     */
    public void ClickRest(View view) {
        resetPending = false;
        getSupportFragmentManager().beginTransaction().remove(listFragment).commit();
        listFragment = new ImageListFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.frame_img_list_close, listFragment).commit();
        btnResetClose.setVisibility(View.GONE);
        MoveImageFragment.reset();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("reset", MainActivity.deviceId);
            TcpServices.client.sendJson(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindViews() {
        frameImgListClose = findViewById(R.id.frame_img_list_close);
        framePlayer = findViewById(R.id.frame_player);
        frameImgMoveClose = findViewById(R.id.frame_img_move_close);
        frameAnimeStart = findViewById(R.id.frame_anime_start);
        btnResetClose = findViewById(R.id.btn_reset_close);
        imgLogo = findViewById(R.id.img_logo);
        imgBgClose = findViewById(R.id.img_bg_close);
        window = getWindow();
    }

    /**
     * Each fragment is added to its frame in its own transaction; listFragment is kept so
     * ClickRest can remove it later.
     */
    public void initFragments() {
        listFragment = new ImageListFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.frame_img_list_close, listFragment).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.frame_player, new VideoPlayFragment()).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.frame_img_move_close, new MoveImageFragment()).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.frame_anime_start, new StartAnimationFragment()).commit();
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_after_close);
        bindViews();
        initFragments();
        // One receiver is registered with two separate filters; the single unregister in onDestroy
        // removes both.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        // On API 28 and above, content is laid out into the short-edge display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        window.getAttributes().screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        // Tells MainActivity that this screen's views and fragments now exist.
        MainActivity.animaReady = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenReceiver);
    }
}
