// Stand-in for the alarm system's Wi-Fi module, a device that can't be had here: the TCP service
// the app reaches on the module's own network (192.168.12.1, port 80, on a device), listening on
// this machine instead. The app sends "POST" and then fields, each ended by '\r'. The module keeps
// the fields it is sent (the home network's name, its hex form and its password), answers
// "return-mac=1" with "MAC:" and its own MAC, and "return-status=1" with what it holds: wifi=1 once
// it has a home network's name, protegus=1 once it has that network's password too (it can then
// join it and reach the portal). See README, "Stand-ins".
package module;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WifiModule {
    public static final String MAC = "02A0B1C2D3E4";

    private final ServerSocket server;
    private final Map<String, String> fields = new ConcurrentHashMap<>();

    /** Listens on a free port of this machine's loopback address, one connection at a time. */
    public WifiModule() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "wifi-module");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** A field the app sent, e.g. "ssid-sw7i", or null. */
    public String field(String name) {
        return fields.get(name);
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket app = server.accept()) {
                talk(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8),
                        new OutputStreamWriter(app.getOutputStream(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // The app closed the connection, or the module was closed.
            }
        }
    }

    private void talk(Reader in, Writer out) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            String field = line.toString();
            line.setLength(0);
            int eq = field.indexOf('=');
            if (eq < 0)
                continue; // "POST", or the end of a line
            String name = field.substring(0, eq);
            if (name.equals("return-mac")) {
                out.write("MAC:" + MAC + "\r\n");
            } else if (name.equals("return-status")) {
                boolean wifi = fields.containsKey("ssid-sw7i") && !fields.get("ssid-sw7i").isEmpty();
                boolean portal = wifi && fields.containsKey("ssid-sw7p");
                out.write("Status:wifi=" + (wifi ? 1 : 0) + ",protegus=" + (portal ? 1 : 0) + ",\r\n");
            } else {
                fields.put(name, field.substring(eq + 1));
            }
            out.flush();
        }
    }
}
