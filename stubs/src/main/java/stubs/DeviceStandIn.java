/*
 * Stand-in for one network device, so that the transports can be run and tested on this machine. It
 * is not a device: it keeps a running configuration, entries keyed by the first word of a config
 * line, and answers on 127.0.0.1 only over HTTP (port 80).
 * Start: java stubs.DeviceStandIn USERNAME PASSWORD ENABLE_PASSWORD
 */
package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceStandIn {

    private static final String _EXEC = "#";

    private static final String _CONFIG = "(config)#";

    private final String _username;

    private final String _password;

    private final String _enablePassword;

    private final Map<String, String> _runningConfig = new LinkedHashMap<>();

    public DeviceStandIn(String username, String password, String enablePassword) {
        _username = username;
        _password = password;
        _enablePassword = enablePassword;
        output(_CONFIG, "hostname Router");
    }

    public static void main(String[] args) throws IOException {
        new DeviceStandIn(args[0], args[1], args[2]).start();
    }

    /**
     * Starts listening; the sides answer on their own threads.
     */
    public void start() throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        httpServer.createContext("/", exchange -> {
            // GET /exec/WORDS[/CR] runs an exec command, GET /config/WORDS a config line.
            String path = exchange.getRequestURI().getPath();
            String line = path.replaceFirst("^/(exec|config)/", "").replaceFirst("/CR$", "").replace('/', ' ').trim();
            byte[] body = console(path.startsWith("/config/") ? _CONFIG : _EXEC, line)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }).setAuthenticator(new BasicAuthenticator("device") {
            public boolean checkCredentials(String username, String password) {
                return _username.equals(username) && _password.equals(password);
            }
        });
        httpServer.start();
    }

    /**
     * What a console shows for a line typed in that mode: the prompt, the line, then its output.
     */
    synchronized String console(String mode, String line) {
        return prompt(mode) + line + "\r\n" + output(mode, line);
    }

    synchronized String prompt(String mode) {
        return _runningConfig.get("hostname") + mode;
    }

    /**
     * A config line replaces the entry of its first word; show running-config lists the entries;
     * any other exec command prints nothing more.
     */
    synchronized String output(String mode, String line) {
        StringBuilder output = new StringBuilder();
        if (_CONFIG.equals(mode)) {
            String[] words = line.split(" ", 2);
            _runningConfig.put(words[0], words.length > 1 ? words[1] : "");
        } else if ("show running-config".equals(line)) {
            _runningConfig.forEach((key, value) -> output.append(key).append(' ').append(value).append("\r\n"));
        }
        return output.toString();
    }
}
