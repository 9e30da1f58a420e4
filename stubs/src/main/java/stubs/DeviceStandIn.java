/*
 * Stand-in for one network device, so that the transports can be run and tested on this machine. It
 * is not a device: it keeps a running configuration, entries keyed by the first word of a config
 * line, and answers on 127.0.0.1 only over HTTP (port 80), Telnet (port 23) and JMX on RMI
 * (registry on port 1099, connector at /jmxrmi, one configuration MBean whose attributes are the
 * running configuration).
 * Start: java stubs.DeviceStandIn USERNAME PASSWORD ENABLE_PASSWORD
 */
package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public class DeviceStandIn {

    private static final String _USER = ">";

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

    public static void main(String[] args) throws IOException, JMException {
        new DeviceStandIn(args[0], args[1], args[2]).start();
    }

    /**
     * Starts listening; the sides answer on their own threads.
     */
    public void start() throws IOException, JMException {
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

        ServerSocket telnetServer = new ServerSocket(23, 0, InetAddress.getLoopbackAddress());
        Thread telnetAcceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = telnetServer.accept();
                    new Thread(() -> telnet(socket)).start();
                } catch (IOException exp) {
                    exp.printStackTrace();
                }
            }
        });
        telnetAcceptor.setDaemon(true);
        telnetAcceptor.start();

        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(1099, null, loopback);
        MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
        mbeanServer.registerMBean(new RunningConfig(), new ObjectName("device:type=Configuration"));
        JMXAuthenticator authenticator = credentials -> {
            if (credentials instanceof String[] given && 2 == given.length && _username.equals(given[0])
                    && _password.equals(given[1])) {
                return new Subject();
            }
            throw new SecurityException("Authentication failed");
        };
        JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:1099/jmxrmi"),
                Map.of(JMXConnectorServer.AUTHENTICATOR, authenticator,
                        RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback),
                mbeanServer).start();
    }

    /**
     * One Telnet session: login, then each line at the prompt of its mode; the device echoes the
     * line, then prints its output and the next prompt. exit closes the session.
     */
    private void telnet(Socket socket) {
        try (socket) {
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
            if (!_username.equals(ask(in, out, "Username: ")) | !_password.equals(ask(in, out, "Password: "))) {
                out.write("% Login invalid\r\n");
                out.flush();
                return;
            }
            String mode = _USER;
            for (String line; null != (line = ask(in, out, prompt(mode))) && !"exit".equals(line); ) {
                out.write(line + "\r\n");
                if (_USER.equals(mode) && "enable".equals(line)) {
                    if (_enablePassword.equals(ask(in, out, "Password: "))) {
                        mode = _EXEC;
                    } else {
                        out.write("% Access denied\r\n");
                    }
                } else if (_EXEC.equals(mode) && "configure terminal".equals(line)) {
                    mode = _CONFIG;
                } else if (_CONFIG.equals(mode) && "end".equals(line)) {
                    mode = _EXEC;
                } else {
                    out.write(output(mode, line));
                }
            }
        } catch (IOException exp) {
            // The client went away.
        }
    }

    /**
     * Prints the prompt and reads the line typed at it.
     */
    private static String ask(BufferedReader in, Writer out, String prompt) throws IOException {
        out.write(prompt);
        out.flush();
        return in.readLine();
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

    /**
     * The configuration MBean: one String attribute per running-configuration entry, readable and
     * writable; writing one is the config line "NAME VALUE".
     */
    private class RunningConfig implements DynamicMBean {

        public Object getAttribute(String attribute) throws AttributeNotFoundException {
            synchronized (DeviceStandIn.this) {
                if (!_runningConfig.containsKey(attribute)) {
                    throw new AttributeNotFoundException(attribute);
                }
                return _runningConfig.get(attribute);
            }
        }

        public void setAttribute(Attribute attribute) {
            output(_CONFIG, attribute.getName() + " " + attribute.getValue());
        }

        public MBeanInfo getMBeanInfo() {
            synchronized (DeviceStandIn.this) {
                return new MBeanInfo(getClass().getName(), "running configuration",
                        _runningConfig.keySet().stream()
                                .map(key -> new MBeanAttributeInfo(key, "java.lang.String", key, true, true, false))
                                .toArray(MBeanAttributeInfo[]::new),
                        null, null, null);
            }
        }

        public AttributeList getAttributes(String[] attributes) {
            throw new UnsupportedOperationException("the transports read one attribute at a time");
        }

        public AttributeList setAttributes(AttributeList attributes) {
            throw new UnsupportedOperationException("the transports write one attribute at a time");
        }

        public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
            throw new ReflectionException(new NoSuchMethodException(actionName));
        }
    }
}
