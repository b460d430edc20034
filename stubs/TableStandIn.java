/*
 * Stand-in for the multitouch table, the PC program the phone app links to. It is not the table:
 * it does only what the app's code sends and reads, with the JDK alone, on this machine.
 *
 *   java stubs/TableStandIn.java [--phone 127.0.0.1] [--name "Stand-in table"] [--id 42] [--files table-files]
 *
 * - announces "tormelia;<name>;<id>" by UDP to the phone's port 3395 every second;
 * - TCP 3392: reads the phone's messages (each ends with "pqend"), answers {"phonetest":""} with
 *   {"tableid", "tablename"} and {"keytest":""} (the phone's Connect) with {"test": "test"}, on
 *   which the phone relinks to the table it chose; prints every other message, and sends each line
 *   typed on standard input to the linked phones as one frame (4 bytes, the payload length, one
 *   more byte, payload);
 * - file server on 3391 over the folder given by --files (one folder per table id):
 *   getPicList_<tableId>_phone_<phoneId>, delFile_<tableId>, uploadFile_<tableId>_<phoneId>;
 * - serves those files on 3393 at /<tableId>/<name>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableStandIn {
    static String phone = "127.0.0.1", name = "Stand-in table", id = "42";
    static File files = new File("table-files");
    static final List<OutputStream> linked = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--phone": phone = args[i + 1]; break;
                case "--name": name = args[i + 1]; break;
                case "--id": id = args[i + 1]; break;
                case "--files": files = new File(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new File(files, id).mkdirs();
        start(TableStandIn::announce);
        start(TableStandIn::link);
        HttpServer fileServer = HttpServer.create(new InetSocketAddress(3391), 0);
        fileServer.createContext("/fileServer/", TableStandIn::fileServer);
        fileServer.start();
        HttpServer pictures = HttpServer.create(new InetSocketAddress(3393), 0);
        pictures.createContext("/", TableStandIn::picture);
        pictures.start();
        System.out.println("table \"" + name + "\" (id " + id + ") over " + files.getAbsolutePath()
                + "; announcing to " + phone + ":3395; type a JSON line to send it to the phone");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                sendToPhones(line.trim());
            }
        }
    }

    interface Job {
        void run() throws Exception;
    }

    static void start(Job job) {
        new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    static void announce() throws Exception {
        byte[] data = ("tormelia;" + name + ";" + id).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            while (true) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(phone), 3395));
                Thread.sleep(1000);
            }
        }
    }

    static void link() throws Exception {
        try (ServerSocket server = new ServerSocket(3392)) {
            while (true) {
                Socket socket = server.accept();
                start(() -> readPhone(socket));
            }
        }
    }

    /** Splits what the phone writes into messages at each "pqend". */
    static void readPhone(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            for (int b; (b = in.read()) != -1; ) {
                text.write(b);
                String soFar = b == 'd' ? text.toString(StandardCharsets.UTF_8) : "";
                if (soFar.endsWith("pqend")) {
                    text.reset();
                    String message = soFar.substring(0, soFar.length() - 5).trim();
                    if (message.equals("{\"phonetest\":\"\"}")) {
                        out.write(frame("{\"tableid\": \"" + id + "\", \"tablename\": \"" + name + "\"}"));
                        out.flush();
                    } else {
                        if (message.equals("{\"phoneup\":\"\"}")) {
                            linked.add(out);
                        } else if (message.equals("{\"keytest\":\"\"}")) {
                            // the phone's Connect: this frame makes it relink to the table it chose
                            out.write(frame("{\"test\": \"test\"}"));
                            out.flush();
                        }
                        System.out.println("phone " + socket.getInetAddress().getHostAddress() + ": " + message);
                    }
                }
            }
        } finally {
            linked.remove(out);
            socket.close();
        }
    }

    static byte[] frame(String payload) {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        if (body.length < 1 || body.length > 255) {
            throw new IllegalArgumentException("a frame holds 1 to 255 bytes, not " + body.length);
        }
        byte[] frame = new byte[body.length + 6];
        frame[4] = (byte) body.length;
        System.arraycopy(body, 0, frame, 6, body.length);
        return frame;
    }

    static void sendToPhones(String payload) {
        try {
            byte[] frame = frame(payload);
            for (OutputStream out : linked) {
                try {
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    linked.remove(out);
                }
            }
            System.out.println("sent to " + linked.size() + " phone(s): " + payload);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
    }

    static void fileServer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/fileServer/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher list = Pattern.compile("getPicList_([^_/]+)_phone_(.*)").matcher(path);
        Matcher delete = Pattern.compile("delFile_([^_/]+)").matcher(path);
        Matcher upload = Pattern.compile("uploadFile_([^_/]+)_(.*)").matcher(path);
        String answer = "{\"result\": \"ok\"}";
        if (list.matches()) {
            answer = pictureList(new File(files, list.group(1)), list.group(2));
        } else if (delete.matches()) {
            Matcher names = Pattern.compile("\"(\\d+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(new String(body, StandardCharsets.UTF_8));
            while (names.find()) {
                String fileName = names.group(2).replace("\\\\", "\\");
                File file = inside(new File(files, delete.group(1)), fileName);
                file.delete();
                inside(file.getParentFile(), fileName.replaceAll("\\.[^.]*$", ".mp4")).delete();
                System.out.println("deleted " + fileName);
            }
        } else if (upload.matches()) {
            storeUpload(new File(files, upload.group(1)), upload.group(2),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } else {
            answer = "{\"result\": \"unknown request\"}";
        }
        reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Shared files and this phone's own uploads ("<phone>\<name>"), keyed "0", "1", ... */
    static String pictureList(File folder, String phoneId) {
        if (!folder.isDirectory()) {
            return "{\"result\": \"path not exists\"}";
        }
        String[] names = folder.list();
        Arrays.sort(names);
        StringBuilder json = new StringBuilder("{");
        int n = 0;
        for (String fileName : names) {
            boolean own = fileName.startsWith(phoneId + "\\");
            if (fileName.endsWith(".mp4") || (fileName.contains("\\") && !own)) {
                continue;
            }
            json.append(n == 0 ? "" : ", ").append("\"").append(n++).append("\": {\"name\": \"")
                    .append(fileName.replace("\\", "\\\\")).append("\"}");
        }
        return json.append("}").toString();
    }

    /** Pictures keep their names; a video and its thumbnail get a "video_" prefix. */
    static void storeUpload(File folder, String phoneId, String contentType, byte[] body) throws IOException {
        folder.mkdirs();
        byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            int next = indexOf(body, boundary, at + boundary.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, at, headersEnd - at, StandardCharsets.UTF_8);
            Matcher part = Pattern.compile("name=\"([^\"]*)\"; filename=\"([^\"]*)\"").matcher(headers);
            if (part.find()) {
                String fileName = new File(part.group(2)).getName();
                String stored = phoneId + "\\" + (part.group(1).equals("picture") ? "" : "video_") + fileName;
                Files.write(inside(folder, stored).toPath(), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                System.out.println("stored " + stored);
            }
            at = next;
        }
    }

    static void picture(HttpExchange exchange) throws IOException {
        // The app's HTTP client reads a backslash in a URL as "/", so "/" stands for "\\" here.
        String[] path = exchange.getRequestURI().getPath().split("/", 3);
        File file = path.length < 3 ? null : inside(new File(files, path[1]), path[2].replace("/", "\\"));
        if (file == null || !file.isFile()) {
            reply(exchange, 404, new byte[0]);
        } else {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    /** A file directly in folder: names with a path in them are refused. */
    static File inside(File folder, String fileName) {
        File file = new File(folder, fileName);
        if (fileName.contains("/") || fileName.equals("..") || !file.getParentFile().equals(folder)) {
            throw new IllegalArgumentException("not a file name: " + fileName);
        }
        return file;
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
