package app.config;

import com.tormelia.MagicTable.Services.TcpServices;

import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends TcpClient's shared pendingMessages queue one message at a time, oldest first, in an
 * endless loop on its own thread.
 */
public class MessageSender implements Runnable{
    public final TcpClient tcpClient;
    public MessageSender(TcpClient tcpClient)
    {
        this.tcpClient = tcpClient;
    }
    @Override
    public void run()
    {
        while (true) {
            // Polls continuously, with no wait, while the queue is empty.
            if (tcpClient.pendingMessages.size() == 0) continue;

            if (tcpClient.connected)
            {
                // Read once, as a reconnect may swap the writer while this message goes out.
                PrintWriter writer = tcpClient.writer;
                if (writer != null) {
                    JSONObject phone = new JSONObject();
                    JSONObject message = new JSONObject();

                    try {
                        message.put("sendToId", TcpServices.defaultId);
                        message.put("message", tcpClient.pendingMessages.get(0));
                        phone.put("phone", message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each frame is the wrapped JSON, then "pqend", then println's line separator.
                    writer.println(phone.toString() + "pqend");
                    writer.flush();
                    // The head is dropped only once it went out; while there is no live writer or
                    // link, messages stay queued.
                    if (!writer.checkError()) tcpClient.pendingMessages.remove(0);
                }
            }
        }
    }
}
