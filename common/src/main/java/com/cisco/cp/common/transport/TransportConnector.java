package com.cisco.cp.common.transport;

/**
 * What connect gives back and every later call takes: the device's host, the transport's security,
 * protocol and port, and the credentials.
 */
public class TransportConnector {

    private final String _host;

    private final boolean _isSecure;

    private final String _protocol;

    private final int _port;

    private final String _username;

    private final String _password;

    private final String _enablePassword;

    public TransportConnector(String host, boolean isSecure, String protocol, int port, String username,
            String password, String enablePassword) {
        _host = host;
        _isSecure = isSecure;
        _protocol = protocol;
        _port = port;
        _username = username;
        _password = password;
        _enablePassword = enablePassword;
    }

    /**
     * False when there is no host or no positive port.
     */
    public boolean validate() {
        return null != _host && !_host.isEmpty() && _port > 0;
    }

    public String getHost() {
        return _host;
    }

    public boolean getIsSecure() {
        return _isSecure;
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

    public String toString() {
        return "TransportConnector[host=" + _host + ", isSecure=" + _isSecure + ", protocol=" + _protocol
                + ", port=" + _port + ", username=" + _username + "]";
    }
}
