/*
 * Adds the command-line calls to the common transport ones. Each takes the connector from connect
 * and a CLITransportContent, answers a TransportResult, and reports failure as a
 * TransportException.
 */
package com.cisco.cp.common.transport;

/**
 * The calls that only the CLI transports offer.
 */
public interface CLITransportFunctions extends TransportFunctions {

    /**
     * The tests and Host pass true with exec commands and get back, as the responses, a map of
     * each command to its reply.
     */
    TransportResult getRawResponses(TransportConnector transportConnector, CLITransportContent transportContent,
            boolean isExec) throws TransportException;

    TransportResult doExec(TransportConnector transportConnector, CLITransportContent transportContent)
            throws TransportException;

    TransportResult doConfig(TransportConnector transportConnector, CLITransportContent transportContent)
            throws TransportException;

    TransportResult doInteractive(TransportConnector transportConnector, CLITransportContent transportContent)
            throws TransportException;

    TransportResult doIOSInteractive(TransportConnector transportConnector, CLITransportContent transportContent)
            throws TransportException;

    TransportResult doFTP(TransportConnector transportConnector, CLITransportContent transportContent)
            throws TransportException;

    TransportResult doModuleFTP(TransportConnector transportConnector, CLITransportContent transportContent)
            throws TransportException;

    /**
     * Takes the same isExec flag as getRawResponses.
     */
    TransportResult doExecAndConfigUsingSameSession(TransportConnector transportConnector,
            CLITransportContent transportContent, boolean isExec) throws TransportException;

    void setSocketTimeout(int msecs) throws TransportException;

    int getSocketTimeout() throws TransportException;
}
