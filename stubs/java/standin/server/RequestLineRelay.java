/*
 * Part of the stand-in server: the port clients connect to. The SDK's signed GET requests carry raw
 * JSON ({, }) in their query, which the JDK's HttpServer refuses; this relay percent-encodes such
 * characters in each request line and hands the connection, one request at a time, to the
 * HttpServer behind it.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class RequestLineRelay {

    private static final String REFUSED_BY_URI = "{}|\\^`[]\"<> ";

    private final ServerSocket socket;
    private final int target;

    RequestLineRelay(int port, int target) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.target = target;
        Thread accept = new Thread(this::accept, "stand-in relay");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread relay = new Thread(() -> relay(client), "stand-in relay connection");
                relay.setDaemon(true);
                relay.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Relays one request: its head rewritten and marked "Connection: close", then both streams. */
    private void relay(Socket client) {
        try (Socket clientSocket = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), target)) {
            InputStream in = clientSocket.getInputStream();
            String head = readHead(in);
            if (head == null) {
                return;
            }
            String[] lines = head.split("\r\n", -1);
            StringBuilder rewritten = new StringBuilder(encode(lines[0])).append("\r\n");
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].isEmpty() && !lines[i].regionMatches(true, 0, "Connection:", 0, 11)) {
                    rewritten.append(lines[i]).append("\r\n");
                }
            }
            rewritten.append("Connection: close\r\n\r\n");
            OutputStream toServer = server.getOutputStream();
            toServer.write(rewritten.toString().getBytes(StandardCharsets.ISO_8859_1));
            toServer.flush();
            Thread upload = new Thread(() -> pump(in, toServer), "stand-in relay body");
            upload.setDaemon(true);
            upload.start();
            pump(server.getInputStream(), clientSocket.getOutputStream());
        } catch (IOException ignored) {
            // the client or the server went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
            if (matched == 4) {
                String text = head.toString(StandardCharsets.ISO_8859_1);
                return text.substring(0, text.length() - 4);
            }
        }
        return null;
    }

    private static String encode(String requestLine) {
        int first = requestLine.indexOf(' ');
        int last = requestLine.lastIndexOf(' ');
        if (first < 0 || last <= first) {
            return requestLine;
        }
        StringBuilder target = new StringBuilder();
        for (char c : requestLine.substring(first + 1, last).toCharArray()) {
            if (REFUSED_BY_URI.indexOf(c) >= 0 || c > 0x7e) {
                target.append(String.format("%%%02X", (int) c));
            } else {
                target.append(c);
            }
        }
        return requestLine.substring(0, first + 1) + target + requestLine.substring(last);
    }

    private static void pump(InputStream from, OutputStream to) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = from.read(buffer)) != -1) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } catch (IOException ignored) {
            // the other side closed
        }
    }
}
