/*
 * Adds the JMX calls to the common transport ones. Host calls all three with the connector from
 * connect.
 */
package com.cisco.cp.common.transport;

/**
 * The calls that only the JMX transport offers.
 */
public interface JMXTransportFunctions extends TransportFunctions {

    TransportResult getAllConfigs(TransportConnector transportConnector) throws TransportException;

    TransportResult get(TransportConnector transportConnector, JMXTransportContent transportContent)
            throws TransportException;

    TransportResult set(TransportConnector transportConnector, JMXTransportContent transportContent)
            throws TransportException;
}
