/*
 * Every transport call answers with one of these. Code 0 means success; the HTTP tests show code 1
 * with a message when a connector fails validation. The public constructors fill in either a
 * message or returned content, never both; only the private one takes all four fields.
 */
package com.cisco.cp.common.transport;

/**
 * The outcome of a transport call: a code (0 for success), a message, the content that was asked
 * for and the content that came back.
 */
public class TransportResult {

    private final int _code;

    private final String _message;

    private final TransportContent _content;

    private final TransportContent _returnedContent;

    public TransportResult(int code) {
        this(code, null, null, null);
    }

    public TransportResult(int code, String message, TransportContent content) {
        this(code, message, content, null);
    }

    /**
     * Used for successful replies, so the message stays null, which is the "message=null" that
     * HostTest looks for.
     */
    public TransportResult(int code, TransportContent content, TransportContent returnedContent) {
        this(code, null, content, returnedContent);
    }

    private TransportResult(int code, String message, TransportContent content, TransportContent returnedContent) {
        _code = code;
        _message = message;
        _content = content;
        _returnedContent = returnedContent;
    }

    public int getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }

    public TransportContent getReturnedContent() {
        return _returnedContent;
    }

    /**
     * Prints all four fields; the tests search this text for the code and the returned content.
     */
    public String toString() {
        return "TransportResult[code=" + _code + ", message=" + _message + ", content=" + _content
                + ", returned=" + _returnedContent + "]";
    }
}
