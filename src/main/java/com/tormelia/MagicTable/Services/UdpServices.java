/*
 * Keeps a list of tables on the local network, built from saved addresses, UDP announcements and
 * TCP probes. onCreate loads the saved address and id pairs and then starts threads.
 * discoverTables probes the stored table once and clears setupPending, which the UDP listener and
 * the poller wait for. The listener adds or refreshes tables from announcement packets and saves
 * new ones, and the poller probes every known address every two seconds through updateTable. Each
 * entry carries a timestamp, and TcpClient.host takes the first table found when none is set.
 */
package com.tormelia.MagicTable.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Message;

import app.beacon.HostEntry;
import app.config.FileLogger;
import app.config.TcpClient;
import com.common.app.handler.BackgroundTasks;

import com.tormelia.MagicTable.MainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class UdpServices extends Service {

    public DatagramSocket socket = null;

    public int listenPort = 3395;

    public DatagramPacket packet;

    /**
     * Shared by all threads; an entry's timestamp is refreshed whenever its table answers a probe
     * or announces itself.
     */
    public static List<HostEntry> tables;

    public FileLogger logWriter;

    /**
     * addresses and tableIds run in parallel: the same index holds one host's address and its id
     * as text, as written to and read from the log file.
     */
    public List<String> addresses;

    public List<String> tableIds;

    public static int pollCount;

    public static String localAddress;

    /**
     * The listener and the poll loop spin until discoverTables clears this flag; volatile makes
     * the change visible to their threads.
     */
    public static volatile boolean setupPending = true;

    /**
     * Every six seconds, drops the tables not heard from in the last six seconds; i-- keeps the
     * element that slides into the freed index from being skipped.
     */
    public static void pruneStaleTables() {
        while (true) {
            try {
                Thread.sleep(6000);
                for (int i = 0; i < tables.size(); i++) {
                    if ((System.currentTimeMillis() - tables.get(i).getTimestamp()) > 6000) {
                        tables.remove(i);
                        i--;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs until a socket error ends it. Datagrams are read into a 100-byte buffer, so longer ones
     * are cut off, and a payload is used only if it is over ten characters and starts with
     * tormelia. Example: "tormelia;Hall;12" splits into three fields, with name Hall and id 12,
     * and goes to handlePacket.
     */
    private void listenForBroadcasts() {
        try {
            while (true) {
                if (setupPending) continue;
                if (socket == null) {
                    // The socket is opened only after setup has finished and is then reused for
                    // every packet.
                    socket = new DatagramSocket(this.listenPort);
                }
                byte[] buf = new byte[100];
                packet = new DatagramPacket(buf, 0, buf.length);
                socket.receive(packet);
                String payload = new String(packet.getData(),0,packet.getLength());
                if(payload.length() > 10){
                    String head = payload.substring(0,8);
                    if(head.equals("tormelia")) {
                        if (MainActivity.cameraPaused) {
                            Message udpJson = Message.obtain();
                            udpJson.what = 1;
                            udpJson.obj = payload;
                            MainActivity.handler.sendMessage(udpJson);
                        }
                        List<String> details = new ArrayList<>();
                        for (String string : payload.split(";")) {
                            details.add(string);
                        }

                        if (details.size() >= 3 && details.get(1).length() > 3) {
                            handlePacket(details);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes the address and id saved in preferences, and adds the table only if the reply's
     * tableid equals the saved id; with no saved address, no probe is made. setupPending is
     * cleared in every case, failures included, which releases the listener and poll threads.
     */
    public void discoverTables() {
        SharedPreferences sp = getSharedPreferences("ipaddress", MODE_PRIVATE);
        String ip = sp.getString("ip", "");
        if (!ip.equals("")) {
           String targetId = sp.getString("id", "");
            // The socket is closed however the exchange ends.
            try (Socket socket = new Socket()) {
                List<Byte> tmp =new ArrayList<>();
                socket.connect(new InetSocketAddress(ip, TcpClient.port), 1000);
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                out.println("{\"phonetest\":\"\"}" + "pqend");
                out.flush();
                    tmp.clear();
                    // A stalled read ends after 500 ms with an exception caught below.
                    socket.setSoTimeout(500);
                    InputStream inputStream = socket.getInputStream();
                    int readByte=0;
                    int count = 0;
                    int json_length = 0;
                    // Byte 4 holds the payload length, the JSON payload starts after byte 5
                    while ((readByte = inputStream.read()) != -1) {
                        if(count == 4) {
                            json_length = readByte;
                        }else if(count>5) {
                            tmp.add((byte) readByte);
                        }
                        // The length comes from a single byte, so a reply holds at most 255
                        // payload bytes. If the stream ends early, tmp is short and tmp.get throws
                        // into the catch.
                        if(json_length!=0 && json_length == tmp.size()) break;
                        count++;
                    }
                    byte[] buffer = new byte[json_length];
                    if (json_length != 0){
                        for(int j = 0 ; j< json_length; j++) buffer[j] = tmp.get(j);
                        String receive = new String(buffer);
                        JSONObject resp = new JSONObject(receive);
                        if (targetId.equals(resp.getString("tableid"))) {
                            HostEntry profile = new HostEntry(ip, resp.getString("tablename"), Integer.parseInt(targetId), System.currentTimeMillis());
                            tables.add(profile);
                            TcpClient.host = ip;
                        }
                    }
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setupPending=false;
    }

    /**
     * index selects the host in addresses and tableIds. A reply counts only if its tableid is not
     * "00" and equals the id saved for that host. A known host gets a fresh timestamp, plus a
     * CHANGE_NAME broadcast on a new name if it is the current host; an unknown host is added.
     */
    public void updateTable(int index, JSONObject resp) {
        try {
            if (!resp.getString("tableid").equals("00")) {
                if (resp.getString("tableid").equals(tableIds.get(index))) {
                    boolean found = false;
                    for (int t = 0; t < tables.size(); t++) {
                        if (tables.get(t).getAddress().equals(this.addresses.get(index))) {
                            found = true;
                            tables.get(t).setTimestamp(System.currentTimeMillis());
                            if (!tables.get(t).getLabel().equals(resp.getString("tablename"))) {
                                tables.get(t).setLabel(resp.getString("tablename"));
                                if (tables.get(t).getAddress().equals(TcpClient.host)) {
                                    sendBroadcast(new Intent("com.tormelia.MagicTable.CHANGE_NAME"));
                                }
                            }
                            break;
                        }
                    }
                    if (!found) {
                        HostEntry profile = new HostEntry(this.addresses.get(index), resp.getString("tablename"), Integer.parseInt(tableIds.get(index)), System.currentTimeMillis());
                        tables.add(profile);
                        if (TcpClient.host.equals("")) TcpClient.host = this.addresses.get(index);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Table id 0 and non-numeric ids are ignored. Unlike updateTable, the loop does not stop at
     * the first match, so every entry with the sender's address is refreshed. A sender not yet in
     * addresses is appended with its id and logged as address;name;id, the format loadSavedTables
     * reads back.
     */
    public void handlePacket(List<String> data) {
        int tableId;
        try {
            tableId = Integer.parseInt(data.get(2).trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (tableId != 0) {
            boolean found = false;
            for (int t = 0; t < tables.size(); t++) {
                // substring(1) drops the '/' that InetAddress.toString() puts before the literal
                // address.
                if (tables.get(t).getAddress().equals(packet.getAddress().toString().substring(1))) {
                    found = true;
                    tables.get(t).setTimestamp(System.currentTimeMillis());
                    if (!tables.get(t).getLabel().equals(data.get(1))) {
                        tables.get(t).setLabel(data.get(1));
                        if (tables.get(t).getAddress().equals(TcpClient.host)) {
                            sendBroadcast(new Intent("com.tormelia.MagicTable.CHANGE_NAME"));
                        }
                    }
                }
            }
            if (!found) {
                HostEntry profile = new HostEntry(packet.getAddress().toString().substring(1), data.get(1), tableId, System.currentTimeMillis());
                tables.add(profile);
                if (TcpClient.host.equals(""))
                    TcpClient.host = packet.getAddress().toString().substring(1);
            }


            int i = 0;
            while (i < addresses.size()) {
                if (addresses.get(i).equals(packet.getAddress().toString().substring(1))) {
                    break;
                }
                i++;
            }
            if (i >= addresses.size()) {
                addresses.add(packet.getAddress().toString().substring(1));
                tableIds.add(tableId + "");
                logWriter.append(packet.getAddress().toString().substring(1) + ";" + data.get(1) + ";" + tableId);
            }
        }
    }


    /**
     * Reads the log that handlePacket writes: field 0 of each line is the address and field 2 the
     * id. A line with fewer than three fields throws and ends loading, and the lines read before
     * it are kept.
     */
    public void loadSavedTables() {
        String path = getExternalFilesDir("save").toString() + "/log";
        File file = new File(path);
        if (!file.exists()) return;
        try {
            InputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;
            List<String> details = new ArrayList<>();
            while ((receiveString = bufferedReader.readLine()) != null) {
                details.clear();
                for (String string : receiveString.split(";")) {
                    details.add(string);
                }
                addresses.add(details.get(0));
                tableIds.add(details.get(2));
            }

            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The address saved in preferences is skipped, since discoverTables probes it. Each host gets
     * 100 ms to connect and 100 ms per read, and a failure for one host is caught so the loop goes
     * on.
     */
    public void pollTables() {
        List<Byte> temp = new ArrayList<>();
        SharedPreferences sp = getSharedPreferences("ipaddress", MODE_PRIVATE);
        String currentIp = sp.getString("ip","");
        for (int i = 0; i < addresses.size(); i++) {
            // The socket is closed however the poll ends, a read timeout included.
            try (Socket socket = new Socket()) {
                String addr = addresses.get(i);
                if(!addr.equals(currentIp)){
                    socket.connect(new InetSocketAddress(addr, TcpClient.port), 100);
                    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    out.println("{\"phonetest\":\"\"}" + "pqend");
                    out.flush();
                    temp.clear();
                    socket.setSoTimeout(100);
                    InputStream inputStream = socket.getInputStream();
                    int readByte=0;
                    int count = 0;
                    int json_length = 0;
                    while ((readByte = inputStream.read()) != -1) {
                        if(count == 4) {
                            json_length = readByte;
                        }else if(count>5) {
                            temp.add((byte) readByte);
                        }
                        if(json_length!=0 && json_length == temp.size()) break;
                        count++;
                    }
                    byte[] buffer = new byte[json_length];

                    if (json_length != 0){
                        for(int j = 0 ; j< json_length; j++) buffer[j] = temp.get(j);
                        String receive = new String(buffer);
                        JSONObject json = new JSONObject(receive);
                        updateTable(i, json);
                    }
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener, discovery, poll and prune threads all use these lists.
        addresses = new CopyOnWriteArrayList<>();
        tableIds = new CopyOnWriteArrayList<>();
        tables = new CopyOnWriteArrayList<>();
        logWriter = new FileLogger(getExternalFilesDir("save").toString() + "/log");
        // Saved hosts are loaded before any thread starts, so the first poll already covers them.
        loadSavedTables();
        new Thread(
            ()->{
                discoverTables();
            }
        ).start();
        new Thread(
                ()->{
                    listenForBroadcasts();
                }
        ).start();

        // Polls every two seconds once setupPending is cleared; before that, the loop spins
        // without sleeping.
        new Thread(
                ()->{
                    while(true){
                        if(!setupPending) {
                            try {
                                pollTables();
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        ).start();
        new Thread(BackgroundTasks.task).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
