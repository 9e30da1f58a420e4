/*
 * Working replacement for the outside HTTP CLI client library that CNAHttpService calls, written from
 * its calls: each command is one GET of protocol://host + command with Basic authentication, on the
 * protocol's standard port.
 */
package com.cisco.cpnm.ui;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class CNAHttpCliService {

    private static final Duration _TIMEOUT = Duration.ofSeconds(15);

    private final HttpClient _httpClient =
            HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(_TIMEOUT).build();

    private String _protocol;

    /**
     * Checks that the device answers with these credentials: one GET of its root.
     */
    public void connect(String protocol, String host, String username, String password, String enablePassword)
            throws IOException, InterruptedException {
        _protocol = protocol;
        get(username, password, host, "/");
    }

    /**
     * The device's replies to the commands, joined in order.
     */
    public String doExecCommands(String username, String password, String enablePassword, String host,
            boolean isSecure, String[] commands, int doType) throws IOException, InterruptedException {
        StringBuilder replies = new StringBuilder();
        for (String command : commands) {
            replies.append(get(username, password, host, command));
        }
        return replies.toString();
    }

    /**
     * A config command's path names it (/config/...), so it goes the same way as an exec command.
     */
    public String doConfigCommands(String username, String password, String enablePassword, String host,
            boolean isSecure, String[] commands, int doType) throws IOException, InterruptedException {
        return doExecCommands(username, password, enablePassword, host, isSecure, commands, doType);
    }

    /**
     * Each command and the device's reply to it, in order.
     */
    public Map<String, String> getRawResponses(String username, String password, String enablePassword, String host,
            boolean isSecure, String[] commands, boolean isExec) throws IOException, InterruptedException {
        Map<String, String> responses = new LinkedHashMap<>();
        for (String command : commands) {
            responses.put(command, get(username, password, host, command));
        }
        return responses;
    }

    /**
     * Each command is a request of its own, so no session stays open.
     */
    public void close() {
        _protocol = null;
    }

    private String get(String username, String password, String host, String command)
            throws IOException, InterruptedException {
        String credentials = Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(_protocol + "://" + host + command))
                .header("Authorization", "Basic " + credentials).timeout(_TIMEOUT).build();
        HttpResponse<String> response = _httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (200 != response.statusCode()) {
            throw new IOException("HTTP " + response.statusCode() + " for " + command + " on " + host);
        }
        return response.body();
    }
}
