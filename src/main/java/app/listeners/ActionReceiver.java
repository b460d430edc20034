/*
 * Handles screen and custom broadcasts for MainActivity in two steps. The action string is first
 * mapped to a code from 0 to 7, and the code then selects what to change on the activity and on
 * static fields of MainActivity, SensorServices and MoveImageFragment. Codes 0 and 1 push the task
 * to the back on screen off and unlock. Codes 2 to 5 update the table-connection views, and 6 and
 * 7 restart or release the camera.
 */
package app.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.config.TcpClient;
import app.display.MoveImageFragment;

import com.tormelia.MagicTable.MainActivity;
import com.tormelia.MagicTable.Services.SensorServices;
import com.tormelia.MagicTable.Services.UdpServices;

public class ActionReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public ActionReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Stays -1 for any action not listed, so the second switch falls to its default and does
        // nothing. A null action throws NullPointerException from the string switch.
        int actionType = -1;
        switch (action) {
            case Intent.ACTION_SCREEN_OFF:
                actionType = 0;
                break;

            case Intent.ACTION_USER_PRESENT:
                actionType = 1;
                break;

            case "com.tormelia.MagicTable.CHANGE_NAME":
                actionType = 2;
                break;

            case "com.pqlab.MagicTable.CONNECT":
                actionType = 3;
                break;

            case "com.tormelia.MagicTable.CHANGE_CONNECT":
                actionType = 4;
                break;

            case "com.tormelia.MagicTable.REMOVE_LIST":
                actionType = 5;
                break;

            case "com.pqlab.MagicTable.CAMERA_INIT":
                actionType = 6;
                break;

            case "com.pqlab.MagicTable.CAMERA_RELEASE":
                actionType = 7;
                break;

            default:
                break;
        }
        switch (actionType) {
            case 0:
                this.activity.moveTaskToBack(true);
                MainActivity.sentToAfterClose = false;
                MainActivity.interval = 100L;
                SensorServices.screenOn = false;
                MoveImageFragment.lineAdded = false;
                return;

            case 1:
                SensorServices.screenOn = false;
                this.activity.moveTaskToBack(true);
                // The reset click runs only while sentToAfterClose is true, and screen off sets it
                // false.
                if (MainActivity.sentToAfterClose) {
                    MainActivity.imgReset.performClick();
                }
                return;

            case 2:
                MainActivity.editTcpError.setText("change name" + System.currentTimeMillis());
                MainActivity.txtName.setText(UdpServices.tables.get(this.activity.sceneIndex).getLabel());
                return;

            case 3:
                // The "id" extra must be a decimal string, or parseInt throws
                // NumberFormatException. It becomes the index into UdpServices.tables for every
                // lookup below, so an out-of-range value fails at the first get.
                this.activity.sceneIndex = Integer.parseInt(intent.getExtras().getString("id"));
                this.activity.relativeInfo.setVisibility(View.VISIBLE);
                MainActivity.txtName.setText(UdpServices.tables.get(this.activity.sceneIndex).getLabel());
                MainActivity.txtIp.setText(TcpClient.host);
                // The first connection builds the fragments. Later ones keep them and reset the
                // view through the reset button's click handler.
                if (this.activity.firstStart) {
                    this.activity.initFragments();
                    this.activity.firstStart = false;
                } else {
                    MainActivity.imgReset.performClick();
                }
                // Name, address and id of the chosen table go to the "ipaddress" preferences, and
                // commit writes them before returning.
                SharedPreferences.Editor editor = this.activity.getSharedPreferences("ipaddress", Context.MODE_PRIVATE).edit();
                editor.putString("name", UdpServices.tables.get(this.activity.sceneIndex).getLabel());
                editor.putString("ip", UdpServices.tables.get(this.activity.sceneIndex).getAddress());
                editor.putString("id", UdpServices.tables.get(this.activity.sceneIndex).getId() + "");
                editor.commit();
                return;

            case 4:
                this.activity.relativeInfo.setVisibility(View.GONE);
                return;

            case 5:
                MainActivity.frameImgList.setVisibility(View.GONE);
                MainActivity.frameImgMove.setVisibility(View.GONE);
                return;

            case 6:
                MainActivity.restartPreview(this.activity);
                return;

            case 7:
                this.activity.releaseCamera();
                return;

            default:
                return;
        }
    }
}
