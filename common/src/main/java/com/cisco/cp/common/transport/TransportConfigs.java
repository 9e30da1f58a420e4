/*
 * Describes one way to reach a device; TransportConfList picks the first config whose protocol
 * matches. One constructor takes a separate naming host and no enable password, as Host does for
 * rmi. The other copies the host into the naming host and sets an enable password, as Host does
 * for http and telnet.
 */
package com.cisco.cp.common.transport;

/**
 * How to reach one device with one protocol: host, naming host (where the JMX registry is),
 * security, protocol, port and credentials.
 */
public class TransportConfigs {

    private final String _host;

    private final String _namingHost;

    private final boolean _isSecure;

    private final String _protocol;

    private final int _port;

    private final String _username;

    private final String _password;

    /**
     * Not final because only the second constructor sets it; it stays null for a config built with
     * a naming host.
     */
    private String _enablePassword;

    public TransportConfigs(String host, String namingHost, boolean isSecure, String protocol, int port,
            String username, String password) {
        _host = host;
        _namingHost = namingHost;
        _isSecure = isSecure;
        _protocol = protocol;
        _port = port;
        _username = username;
        _password = password;
    }

    public TransportConfigs(String host, boolean isSecure, String protocol, int port, String username,
            String password, String enablePassword) {
        this(host, host, isSecure, protocol, port, username, password);
        _enablePassword = enablePassword;
    }

    public String getHost() {
        return _host;
    }

    public String getNamingHost() {
        return _namingHost;
    }

    public String getProtocol() {
        return _protocol;
    }

    public int getPort() {
        return _port;
    }

    public String getUsername() {
        return _username;
    }

    public String getPassword() {
        return _password;
    }

    public String getEnablePassword() {
        return _enablePassword;
    }

    /**
     * Both passwords are left out, so a printed config does not show them.
     */
    public String toString() {
        return "TransportConfigs[host=" + _host + ", namingHost=" + _namingHost + ", isSecure=" + _isSecure
                + ", protocol=" + _protocol + ", port=" + _port + ", username=" + _username + "]";
    }
}
