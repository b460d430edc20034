/*
 * Runs a TCP client on an AsyncTask and acts on the text the client publishes, which reaches
 * onProgressUpdate on the main thread. Start messages open the SensorServices screenOn window for
 * two seconds, with camera broadcasts around it. A videostatus 4 message resets the layout after a
 * reported touch, and other messages trigger a reset, an image layout or a connect broadcast. The
 * client and the touch id sit in static fields so that SensorServices can report touches over the
 * same connection.
 */
package com.tormelia.MagicTable.Services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import app.config.TcpClient;
import app.display.MoveImageFragment;
import com.common.app.handler.TcpMessageHandler;

import com.tormelia.MagicTable.AfterCloseActivity;
import com.tormelia.MagicTable.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpServices extends Service {

   public ClientTask task;

    public static TcpClient client;

    public static boolean connected;

    public static int touchId;

    public static int defaultId = 106588900;

    public class ClientTask extends AsyncTask<String, String, TcpClient> {
        public String lastMessage = "";
        /**
         * Lets code outside the task call the protected publishProgress; the values then reach
         * onProgressUpdate on the main thread.
         */
        public static void publishMessage(ClientTask task, String[] progress){
            task.publishProgress(progress);
        }

        @Override
        public TcpClient doInBackground(String... message) {
            // The client is kept in the static field, not returned; doInBackground always returns
            // null.
            client = new TcpClient(new TcpMessageHandler(this));
            client.connectLoop();
            return null;
        }

        @Override
        public void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String text = values[0];
            if(MainActivity.cameraPaused){
                MainActivity.editTcp.setText(text);
            }
            connected = true;
                // Example: a videostatus of "2+17" sets touchId to 17, the digits after the last
                // '+'. A repeat of the exact same text is ignored through lastMessage.
                if (text.contains("2+")) {
                     if(!text.equals(lastMessage)){
                         lastMessage = text;
                         try {
                             JSONObject js = new JSONObject(text);
                             String touchIdStr =  js.getString("videostatus");
                             touchId = Integer.parseInt(touchIdStr.substring(touchIdStr.lastIndexOf("+")+1));
                         } catch (JSONException e) {
                             e.printStackTrace();
                         }
                         MainActivity.enabled = true;
                         SensorServices.screenOn = true;
                         Intent intent = new Intent();
                         intent.setAction("com.pqlab.MagicTable.CAMERA_INIT");
                         sendBroadcast(intent);
                         // After two seconds the same intent is resent as CAMERA_RELEASE, and the
                         // window closes unless SensorServices has locked a touch in the meantime.
                         new Thread(()->{
                             try {
                                 Thread.sleep(2000);
                                 intent.setAction("com.pqlab.MagicTable.CAMERA_RELEASE");
                                 sendBroadcast(intent);
                                 if(!SensorServices.touchLocked) SensorServices.screenOn = false;
                             } catch (InterruptedException e) {
                                 e.printStackTrace();
                             }

                         }).start();
                     }
                } else if(text.equals("{\"videostatus\": 4}")){
                    // Acts only after SensorServices has reported a touch and set pendingWake.
                    if(MainActivity.pendingWake){
                        SensorServices.screenOn =false;
                        MainActivity.enabled=false;
                        MoveImageFragment.reset();
                        MainActivity.updateLayoutState(2);
                        if(MainActivity.animaReady) AfterCloseActivity.updateLayoutState(2);
                    }
                }else if(text.contains("reset")){
                    MainActivity.imgReset.performClick();
                }else if(text.contains("imagesyn") && SensorServices.touchLocked){
                    try {
                        JSONObject json = new JSONObject(text);
                        JSONObject info = json.getJSONObject("imagesyn");
                        int id = info.getInt("imageid");
                        String x = info.getString("offset_x");
                        String y = info.getString("offset_y");
                        String width = info.getString("width");
                        String height = info.getString("height");
                        int state = info.getInt("image_state");
                        MoveImageFragment.layoutView(id,width,height,x,y,state);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if (text.length() < 5) {
                    Intent intent = new Intent();
                    intent.putExtra("id",text);
                    intent.setAction("com.pqlab.MagicTable.CONNECT");
                    sendBroadcast(intent);
                }
            }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        task = new ClientTask();
        task.execute("");
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

}
