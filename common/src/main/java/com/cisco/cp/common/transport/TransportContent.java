package com.cisco.cp.common.transport;

/**
 * What a transport sends or receives: CLI commands or JMX attributes.
 */
public interface TransportContent {
}
