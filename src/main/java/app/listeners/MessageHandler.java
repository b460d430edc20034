/*
 * Shows text sent from other threads in MainActivity's static fields. A what of 1 goes to
 * editUdpReceive and 2 to editTcpError; any other code is ignored.
 */
package app.listeners;

import android.os.Handler;
import android.os.Message;

import com.tormelia.MagicTable.MainActivity;

public final class MessageHandler extends Handler {
    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 1:
                // obj must be non-null, since toString is called on it.
                MainActivity.editUdpReceive.setText(message.obj.toString());
                break;
            case 2:
                MainActivity.editTcpError.setText(message.obj.toString());
                break;
        }
    }
}
