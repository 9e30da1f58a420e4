/*
 * Every transport meets this contract, and Host and the tests call it in this order: load, then
 * connect with a TransportConfList, then calls that take the returned connector, then close,
 * invalidate, and shutdown with the connector that load returned. As an IExecutableExtension, a
 * transport receives its plugin.xml attributes through setInitializationData when Eclipse creates
 * it, before any of these calls.
 */
package com.cisco.cp.common.transport;

import com.cisco.cp.common.cpplugin.CPPluginConfigs;
import com.cisco.cp.common.cpplugin.CPPluginConnector;

import org.eclipse.core.runtime.IExecutableExtension;

/**
 * The calls that the application makes on every transport. A transport is an Eclipse extension:
 * the application creates it from its plugin.xml, which hands it its attributes.
 */
public interface TransportFunctions extends IExecutableExtension {

    CPPluginConnector load(CPPluginConfigs cppluginConfigs) throws TransportException;

    boolean shutdown(CPPluginConnector cppluginConnector) throws TransportException;

    /**
     * Each transport takes the first config of its own protocol from the list; the HTTP transport
     * returns null when there is none.
     */
    TransportConnector connect(TransportConfList transportConfList) throws TransportException;

    TransportResult send(TransportConnector transportConnector, TransportContent transportContent)
            throws TransportException;

    TransportResult receive(TransportConnector transportConnector, TransportContent transportContent)
            throws TransportException;

    TransportResult close(TransportConnector transportConnector) throws TransportException;

    TransportConnector connectServiceModule(TransportConfList transportConfList) throws TransportException;

    TransportResult closeServiceModule(TransportConnector transportConnector) throws TransportException;

    TransportResult invalidate() throws TransportException;

    boolean connectServiceModuleForconsoleStatus(TransportConfList transportConfList, String[] prompts,
            int initialWaitTimeout) throws TransportException;

    StringBuffer getConsoleBuffer();

    /**
     * Answers with text instead of throwing; the HTTP transport answers "null" when it cannot
     * reach the device.
     */
    String doPerformanceTest(TransportConfigs transportConfigs, int executions, boolean closeFirst);
}
