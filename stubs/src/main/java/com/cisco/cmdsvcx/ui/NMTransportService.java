/*
 * Working replacement for the outside Telnet CLI client library that SDMTelnetService calls, written
 * from its calls, on commons-net's TelnetClient: connect logs in to enable mode on the standard
 * Telnet port, each command runs at the device's prompt, and config commands run between
 * "configure terminal" and "end".
 */
package com.cisco.cmdsvcx.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.apache.commons.net.telnet.TelnetClient;

public class NMTransportService {

    private static final int _TIMEOUT = 15000;

    private final TelnetClient _telnetClient = new TelnetClient();

    /** The prompt that the device printed last. */
    private String _prompt = null;

    public void connect(String protocol, String host, String username, String password, String enablePassword)
            throws IOException {
        _telnetClient.setReaderThread(false);
        _telnetClient.setConnectTimeout(_TIMEOUT);
        _telnetClient.connect(host);
        _telnetClient.setSoTimeout(_TIMEOUT);
        read(text -> text.endsWith(": "));
        write(username);
        read(text -> text.endsWith(": "));
        write(password);
        readPrompt();
        write("enable");
        read(text -> text.endsWith(": "));
        write(enablePassword);
        if (!readPrompt().endsWith("#")) {
            throw new IOException("The device refused the enable password");
        }
    }

    /**
     * What the device printed for each command: its prompt, the command and the output, joined.
     */
    public String doExecCommands(String username, String password, String enablePassword, String host,
            boolean isSecure, String[] commands, int doType) throws IOException {
        StringBuilder responses = new StringBuilder();
        for (String command : commands) {
            responses.append(run(command));
        }
        return responses.toString();
    }

    public String doConfigCommands(String username, String password, String enablePassword, String host,
            boolean isSecure, String[] commands, int doType) throws IOException {
        run("configure terminal");
        String responses = doExecCommands(username, password, enablePassword, host, isSecure, commands, doType);
        run("end");
        return responses;
    }

    public void close() throws IOException {
        write("exit");
        _telnetClient.disconnect();
    }

    private String run(String command) throws IOException {
        String prompt = _prompt;
        write(command);
        String printed = readPrompt();
        return prompt + printed.substring(0, printed.length() - _prompt.length());
    }

    private void write(String line) throws IOException {
        _telnetClient.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        _telnetClient.getOutputStream().flush();
    }

    /**
     * Reads up to and with the next prompt: a last line with no blank in it that ends in > or #.
     */
    private String readPrompt() throws IOException {
        String printed = read(text -> text.substring(text.lastIndexOf('\n') + 1).matches("\\S+[>#]"));
        _prompt = printed.substring(printed.lastIndexOf('\n') + 1);
        return printed;
    }

    private String read(Predicate<String> end) throws IOException {
        StringBuilder printed = new StringBuilder();
        while (!end.test(printed.toString())) {
            int character = _telnetClient.getInputStream().read();
            if (character < 0) {
                throw new IOException("The device closed the session: " + printed.toString().trim());
            }
            printed.append((char) character);
        }
        return printed.toString();
    }
}
