/*
 * Shows the tables found by `UdpServices`, marks the one whose address matches `TcpClient.host`,
 * and switches the connection to the one the user picks. A background thread rebuilds the list
 * from `UdpServices.tables` every three seconds. It stops once the user taps an entry or the
 * activity is destroyed. `ConnectServer` sends a reset over the current client, repoints the host
 * and sets the default id. It also saves name, ip and id in the "ipaddress" preferences.
 */
package com.tormelia.MagicTable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.ListItemClickListener;
import app.beacon.DeviceInfo;
import app.config.TcpClient;
import app.ui.adapter.TableArrayAdapter;

import com.tormelia.MagicTable.Services.TcpServices;
import com.tormelia.MagicTable.Services.UdpServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TableListActivity extends AppCompatActivity {
    /**
     * Built by index from `UdpServices.tables`, so positions line up. `ConnectServer` relies on
     * this when it reads the id.
     */
    public List<DeviceInfo> tables;
    public TableArrayAdapter adapter;
    public ListView listView;
    public ImageView refreshIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_list);

        listView=findViewById(R.id.listv_table);
        tables=new ArrayList<DeviceInfo>();
        refreshIcon=findViewById(R.id.img_refrest);

        int flag= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS|WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().addFlags(flag);

        populateTables();

        // Sleeps before each check, so the first auto-reload comes three seconds after the list is
        // first built. The rebuild runs on the UI thread because it notifies the adapter.
        refreshThread=new Thread(()->{
            try{
                while(running){
                    Thread.sleep(3000);
                    if (!userSelected){
                        runOnUiThread(()->{
                            reloadTables();
                        });
                    }
                }
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        });
        refreshThread.start();
    }

    public Thread refreshThread;
    /**
     * Volatile so the thread sees writes from the main thread. After `onDestroy` the loop ends
     * within one more sleep.
     */
    public volatile boolean running=true;
    /**
     * Once set, auto-reload stops, because each reload rebuilds the enabled flags from the current
     * host and would overwrite the user's pick.
     */
    public volatile boolean userSelected=false;
    public void populateTables(){
        for(int i=0;i<UdpServices.tables.size();i++){
            DeviceInfo tableInfo=null;
            // Only the entry whose address equals the current host starts enabled, which marks it
            // as the present connection.
            if(TcpClient.host.equals(UdpServices.tables.get(i).getAddress())){
                tableInfo=new DeviceInfo(true,UdpServices.tables.get(i).getLabel(),UdpServices.tables.get(i).getAddress());
            }else {
                tableInfo=new DeviceInfo(false,UdpServices.tables.get(i).getLabel(),UdpServices.tables.get(i).getAddress());
            }
            tables.add(tableInfo);
        }
        adapter=new TableArrayAdapter(this,R.layout.item_tablelist, tables);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListItemClickListener(TableListActivity.this));
    }

    public int refreshCount=1;
    public void ListRefresh(View v){
        // The angle is absolute, so `refreshCount` grows to add a turn each tap: 360 on the first
        // tap, then 720.
        refreshIcon.animate().rotation(refreshCount*360).setDuration(600)
                .setInterpolator(new LinearInterpolator());
        refreshCount++;
        // A manual reload still runs after a user pick and resets the marks to the current host.
        reloadTables();
    }

    public void CloseList(View v){
        finish();
    }

    /**
     * 连接所选的服务器，保存其地址后关闭弹窗
     */
    public void ConnectServer(View v){
        // With no table found there is nothing to connect to.
        if (tables.isEmpty()) return;
        sendBroadcast(new Intent("com.tormelia.MagicTable.CHANGE_CONNECT"));
        sendBroadcast(new Intent("com.tormelia.MagicTable.REMOVE_LIST"));
        int tableLen = tables.size();
        int selectedIndex = 0;
        // first selected table, or the last one if none of the others is selected
        while (selectedIndex < tableLen - 1 && !tables.get(selectedIndex).isEnabled()) {
            selectedIndex++;
        }
        JSONObject object=new JSONObject();
        try{
            // The reset goes out on the existing connection before the host is changed.
            object.put("reset",MainActivity.deviceId);
        }catch (JSONException e){
            e.printStackTrace();
        }

        TcpServices.client.sendJson(object);
        TcpClient.host = tables.get(selectedIndex).getAddress();
        String tablename=tables.get(selectedIndex).getName();
        // The raw message carries its own "pqend" terminator, which `sendJson` is not shown
        // adding.
        TcpServices.client.sendRaw("{\"keytest\":\"\"}" + "pqend");
        UdpServices.pollCount=selectedIndex;
        // `selectedIndex` indexes `UdpServices.tables` directly, which assumes it still matches
        // the order of `tables`.
        TcpServices.defaultId=UdpServices.tables.get(selectedIndex).getId();
        SharedPreferences sharedPreferences = getSharedPreferences("ipaddress", Context.MODE_PRIVATE);
        SharedPreferences.Editor ipEditor = sharedPreferences.edit();
        ipEditor.putString("name",tablename);
        ipEditor.putString("ip", TcpClient.host);
        ipEditor.putString("id", TcpServices.defaultId+"");
        // `commit` writes synchronously, so the values are stored before the activity finishes.
        ipEditor.commit();
        finish();
    }

    public void CloseActivity(View v){
        finish();
    }

    public void onTableClicked(AdapterView<?> parent,View v,int pos,long i){
        userSelected=true;
        // Positions outside the list are ignored, and otherwise exactly one entry is left enabled.
        if(pos<tables.size()) {
            for (int j = 0; j < tables.size(); j++) {
                tables.get(j).setEnabled(false);
            }
            tables.get(pos).setEnabled(true);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds `tables` in place so the existing adapter, which holds this list, can just be
     * notified.
     */
    public void reloadTables(){
        tables.clear();
        for(int i=0;i<UdpServices.tables.size();i++){
            DeviceInfo tableInfo=null;
            if(TcpClient.host.equals(UdpServices.tables.get(i).getAddress())){
                tableInfo=new DeviceInfo(true,UdpServices.tables.get(i).getLabel(),UdpServices.tables.get(i).getAddress());
            }else {
                tableInfo=new DeviceInfo(false,UdpServices.tables.get(i).getLabel(),UdpServices.tables.get(i).getAddress());
            }
            tables.add(tableInfo);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running=false;
    }
}
