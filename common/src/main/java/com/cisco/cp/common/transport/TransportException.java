package com.cisco.cp.common.transport;

/**
 * The one exception type that a transport's callers handle.
 */
public class TransportException extends Exception {

    public TransportException(String message) {
        super(message);
    }

    public TransportException(Throwable cause) {
        super(cause);
    }
}
