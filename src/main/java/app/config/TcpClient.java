/*
 * Keeps a TCP link to a table host on port 3392 and passes each received framed payload to a
 * listener as a string. connectLoop never returns, so it needs a thread of its own; after any
 * failure it advances through UdpServices.tables to pick the next host. The constructor starts a
 * MessageSender thread, which drains the static pendingMessages through writer. sendRaw and
 * sendJson each spawn a thread that writes directly, and every outgoing line ends with the "pqend"
 * marker.
 */
package app.config;

import com.tormelia.MagicTable.Services.TcpServices;
import com.tormelia.MagicTable.Services.UdpServices;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpClient {
    /**
     * Replaced on every connect and read by sender threads, hence volatile.
     */
    public volatile PrintWriter writer;
    public volatile boolean running = false, connected = false;
    public MessageListener listener;
    public String received;
    /**
     * Static, so it is shared by every TcpClient; the copy-on-write list lets the sender thread
     * read and remove while other threads add.
     */
    public static List<JSONObject> pendingMessages = new CopyOnWriteArrayList<>();
    public static volatile String host = "";
    public String currentHost;
    public final static int port = 3392;

    public TcpClient(MessageListener listener) {
        this.listener = listener;
        startSender();
    }

    /**
     * Index into UdpServices.tables of the host in use; it advances on failures and wraps to 0.
     */
    public int hostIndex = 1;

    public void connectLoop(){
        // Reused across frames, so it is cleared after each delivered payload and on every error.
        List<Byte> byteList = new ArrayList<>();
        running = true;
        while (true) {
            try {
                running = true;
                currentHost = host;
                Socket socket = new Socket();
                SocketAddress socketAddress = new InetSocketAddress(host, port);
                // Waits up to 5000 ms; a failure skips the inner try and goes to the outer catch,
                // which moves on to the next host.
                socket.connect(socketAddress, 5000);
                int readByte = 0;
                try {
                    connected = true;
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                    writer.println("{\"phoneup\":\"\"}"+"pqend");
                    writer.flush();

                    // Finds the connected host in tables by address; if no entry matches,
                    // hostIndex keeps its previous value.
                    for (int i = 0; i < UdpServices.tables.size(); i++)
                    {
                        if (UdpServices.tables.get(i).getAddress().equals(host))
                        {
                            hostIndex = i;
                            break;
                        }
                    }
                    // This id becomes the sendToId that sendJson and MessageSender put into every
                    // wrapped message.
                    TcpServices.defaultId = UdpServices.tables.get(hostIndex).getId();

                    // Before any frame, the listener receives the table index as a decimal string,
                    // e.g. "2".
                    listener.onMessage(hostIndex+"");

                    InputStream inputStream = socket.getInputStream();

                    while (running) {
                        int counter = 0;
                        int size = 0;
                        // byte 4 holds the payload length, the payload starts at byte 6
                        while ((readByte = inputStream.read()) != -1) {
                            // Example frame with size byte 3: bytes 0 to 3 and 5 are skipped, byte
                            // 4 gives size = 3, and bytes 6, 7 and 8 are collected.
                            if (counter == 4) {
                                size = readByte;
                            }
                            else if (counter > 5) {
                                byteList.add((byte) readByte);
                            }

                            // Stops as soon as the collected payload reaches the announced length;
                            // one size byte limits payloads to 255 bytes.
                            if (size != 0 && size == byteList.size())
                            {
                                break;
                            }
                            counter++;
                        }
                        // The table closed the link, between frames or mid-payload: the inner catch
                        // drops the partial frame and the next pass reconnects.
                        if (readByte == -1) throw new EOFException();

                        byte[] byteArray = new byte[size];
                        if (size != 0) {
                            for (int i = 0; i < size; i++) {
                                byteArray[i] = byteList.get(i);
                            }
                            received = new String(byteArray);

                            // This payload closes the socket and leaves the read loop without an
                            // exception, so the outer loop reconnects to the same host without
                            // rotating.
                            if (received.equals("{\"test\": \"test\"}")) {
                                socket.close();
                                inputStream.close();

                                byteList.clear();
                                break;
                            }
                            if (received != null && listener != null) {
                                listener.onMessage(received);
                            }
                            byteList.clear();
                        }
                    }
                } catch (Exception e) {
                    // Resets the link state; running is set back to true at the top of the next
                    // pass. If socket.close throws, the outer catch also runs and rotates the
                    // host.
                    e.printStackTrace();
                    byteList.clear();
                    connected = false;
                    socket.close();
                    running = false;
                }
            } catch (Exception e) {
                // Rotation example: with 3 tables and hostIndex 2, the index becomes 3 and wraps
                // to 0.
                hostIndex++;
                if (hostIndex >= UdpServices.tables.size())
                {
                    hostIndex = 0;
                }

                // With an empty table list, host stays unchanged and the next pass retries it.
                if (UdpServices.tables.size() > 0) host = UdpServices.tables.get(hostIndex).getAddress();

                e.printStackTrace();
            }
        }
    }

    /**
     * Called from the constructor, so each TcpClient gets one MessageSender thread.
     */
    public void startSender() {
        Thread senderThread = new Thread(new MessageSender(this));
        senderThread.start();
    }

    /**
     * One thread per call; if no writer exists yet, the text is dropped rather than queued.
     */
    public void sendRaw(String message) {
        Runnable sendRawThread = () -> {
            if (writer != null) {
                writer.println(message + "pqend");
                writer.flush();
            }
        };

        new Thread(sendRawThread).start();
    }

    /**
     * Builds the same {"phone": {"sendToId", "message"}} wrapper as MessageSender, but the message
     * is sent once and never queued.
     */
    public void sendJson(JSONObject message) {
        Runnable sendJsonThread = () -> {
            if (writer != null) {
                JSONObject phone = new JSONObject();
                JSONObject jsonmessage = new JSONObject();
                try {
                    jsonmessage.put("sendToId", TcpServices.defaultId);
                    jsonmessage.put("message", message);
                    phone.put("phone", jsonmessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                writer.println(phone.toString() + "pqend");
                writer.flush();
            }
        };

        new Thread(sendJsonThread).start();
    }

    /**
     * Closing writer closes the socket's output stream. Nulling listener stops later payloads from
     * being delivered, since delivery checks listener != null. With writer null, sendRaw and
     * sendJson skip their writes.
     */
    public void disconnect(){
        running = false;
        connected = false;
        if(writer != null){
            writer.flush();
            writer.close();
        }
        writer = null;
        listener = null;
        received = null;
    }

    public interface MessageListener {
        void onMessage(String message);
    }

}
