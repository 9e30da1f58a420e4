/*
 * Provides a plugin transport that opens a JMX connection over RMI and forwards get, set, send,
 * receive and close calls to a JMXRmiTransportService held by the instance. connect takes the
 * first "rmi" entry from a config list, builds a TransportConnector and caches it, so later
 * connect calls return the cached one until close clears it. setInitializationData supplies the
 * protocol and port defaults from extension attributes, and these should be set before connect.
 * The plugin connector from load is static and shared by all instances, while the connection state
 * is kept per instance. invalidate closes whatever connectors are still held.
 */
package com.cisco.cp.transport.ext.jmxrmi;

import com.cisco.cp.common.cpplugin.CPPluginConfigs;
import com.cisco.cp.common.cpplugin.CPPluginConnector;
import com.cisco.cp.common.exception.ExceptionUtil;
import com.cisco.cp.common.transport.JMXTransportContent;
import com.cisco.cp.common.transport.JMXTransportFunctions;
import com.cisco.cp.common.transport.TransportConfList;
import com.cisco.cp.common.transport.TransportConfigs;
import com.cisco.cp.common.transport.TransportConnector;
import com.cisco.cp.common.transport.TransportContent;
import com.cisco.cp.common.transport.TransportException;
import com.cisco.cp.common.transport.TransportResult;
import com.cisco.cp.logger.CPPLogger;
import com.cisco.cp.logger.CPPMonitor;
import com.cisco.cp.transport.libs.connector.jmxrmi.JMXRmiTransportService;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.ui.WorkbenchException;

/**
 * TransportService implementation for accessing JMX data from a server using extention.
 * 
 */
public class JMXRmiService implements JMXTransportFunctions {

    /**
     * Used for paired start/stop/abort markers around connect and invalidate, as well as error and
     * debug messages.
     */
    private static final CPPLogger _cpLogger = new CPPLogger("com.cisco.cp.transport.ext.jmxrmi.JMXRmiService");

    /**
     * Shared by every instance; load sets it once and shutdown clears it only when handed this
     * same object.
     */
    private static CPPluginConnector _cppluginConnector = null;

    private static CPPMonitor _transportCPPMonitor = null;

    /**
     * setInitializationData resets the three fields below to these defaults before it reads any
     * attribute.
     */
    private static final boolean _DEFAULT_ISSECURE = true;

    private static final String _DEFAULT_PROTOCOL = "rmi";

    private static final int _DEFAULT_PORT = 2099;

    /**
     * Passed into the TransportConnector only; the JMX connect call does not receive it.
     */
    private boolean _isSecure = _DEFAULT_ISSECURE;

    private String _protocol = _DEFAULT_PROTOCOL;

    /**
     * Ends up in the TransportConnector only; the JMX connect call takes no port.
     */
    private int _port = _DEFAULT_PORT;

    /**
     * Replaced on each connect attempt that passes the config check; send, receive, close, get,
     * set and getAllConfigs all go through it, so connect must run first.
     */
    private JMXRmiTransportService _jmxRmiTransportService = null;

    /**
     * Non-null means connected: connect returns it unchanged, and close and invalidate reset it to
     * null.
     */
    private TransportConnector _mainTransportConnector = null;

    /**
     * invalidate closes this connector first when it is non-null.
     */
    private TransportConnector _serviceModuleTransportConnector = null;

    /*
     * (non-Javadoc)
     * @see com.cisco.cp.common.transport.TransportFunctions#load(com.cisco.cp.common.cpplugin.CPPluginConfigs)
     */
    public CPPluginConnector load(CPPluginConfigs cppluginConfigs) throws TransportException {
        // Only the first call builds the connector; later calls return that same object and ignore
        // their configs until shutdown clears it. The lock is the class's, as the connector is static.
        synchronized (JMXRmiService.class) {
            if (_cppluginConnector == null) {
                _cppluginConnector = new CPPluginConnector(cppluginConfigs.getName(), cppluginConfigs.getAlias());
            }
        }
        return _cppluginConnector;
    }

    /*
     * (non-Javadoc)
     * @see com.cisco.cp.common.transport.TransportFunctions#shutdown(com.cisco.cp.common.cpplugin.CPPluginConnector)
     */
    public boolean shutdown(CPPluginConnector cppluginConnector) throws TransportException {
        // This is a reference comparison, so a different connector object leaves the shared one in
        // place and returns false.
        if (_cppluginConnector == cppluginConnector) {
            _cppluginConnector = null;
            return true;
        }
        return false;
    }

    /**
     * Get the first transport configuration for the RMI protocol
     * @param transportConfList
     * @return
     */
    private TransportConfigs getTransportConfigs(TransportConfList transportConfList) {
        // A null list gives null, which connect treats as having no usable config.
        if (null == transportConfList) {
            return null;
        }
        // The lookup is fixed to "rmi" whatever _protocol holds.
        return transportConfList.getFirstConfByProtocol("rmi");
    }

    /*
     * (non-Javadoc)
     * @see com.cisco.cp.common.transport.TransportFunctions#connect(com.cisco.cp.common.transport.TransportConfList)
     */
    public TransportConnector connect(TransportConfList transportConfList) throws TransportException {
        // Every normal return below ends this marker with either abort or stop.
        _cpLogger.start("JMXRmiService.connect");
        // The cached connection is reused, and the given config list is ignored.
        if (null != _mainTransportConnector) {
            _cpLogger.abort("JMXRmiService.connect");
            return _mainTransportConnector;
        }
        TransportConfigs transportConfigs = getTransportConfigs(transportConfList);
        if (null == transportConfigs) {
            _cpLogger.abort("JMXRmiService.connect");
            return null;
        }
        // A port of zero or less keeps the current _port; for example, a config port of 0 keeps
        // 2099 (or the attribute value), while 1099 replaces it.
        if (transportConfigs.getPort() > 0) {
            _port = transportConfigs.getPort();
        }
        // The enable password is recorded here only and is not used for the JMX connection.
        TransportConnector transportConnector =
                new TransportConnector(transportConfigs.getHost(), _isSecure, _protocol, _port, transportConfigs.getUsername(),
                        transportConfigs.getPassword(), transportConfigs.getEnablePassword());

        try {
            if (transportConnector != null) {
                _jmxRmiTransportService = new JMXRmiTransportService();
                // The JMX link uses the host, the naming host, the credentials and _protocol.
                _jmxRmiTransportService.connect(_protocol, transportConfigs.getHost(), transportConfigs.getNamingHost(),
                        transportConfigs.getUsername(), transportConfigs.getPassword());
            }
        } catch (Exception exp) {
            // Any failure is wrapped; _mainTransportConnector stays null, so the next connect
            // tries again.
            throw new TransportException(exp);
        }
        // The connector is cached only after the JMX connect succeeded.
        _mainTransportConnector = transportConnector;
        _cpLogger.stop("JMXRmiService.connect");
        return transportConnector;
    }

    /*
     * 
     * (non-Javadoc)
     * @see com.cisco.cp.common.transport.TransportFunctions#send(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.TransportContent)
     */
    public TransportResult send(TransportConnector transportConnector, TransportContent transportContent)
            throws TransportException {
        // The connector argument is not used; the call goes to the service made by the last
        // connect.
        return _jmxRmiTransportService.send(transportContent);
    }

    /*
     * 
     * (non-Javadoc)
     * @see com.cisco.cp.common.transport.TransportFunctions#receive(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.TransportContent)
     */
    public TransportResult receive(TransportConnector transportConnector, TransportContent transportContent)
            throws TransportException {
        return _jmxRmiTransportService.receive(transportContent);
    }

    /*
     * 
     * (non-Javadoc)
     * @see com.cisco.cp.common.transport.TransportFunctions#close(com.cisco.cp.common.transport.TransportConnector)
     */
    public TransportResult close(TransportConnector transportConnector) throws TransportException {
        // This is cleared before delegating, so a close that throws still lets the next connect
        // build a new connection.
        _mainTransportConnector = null;
        return _jmxRmiTransportService.close();
    }

    /**
     * Get configurations 
     * @param transportConnector
     * @return
     * @throws TransportException
     */
    public TransportResult getAllConfigs(TransportConnector transportConnector) throws TransportException {
        TransportResult transportResult = null;
        // When validation fails, a result built with code 2 comes back without touching the JMX
        // service.
        if (!transportConnector.validate()) {
            return new TransportResult(2);
        }
        try {
            // The full configuration fetch is delegated to getCUEAllConfig, and any exception is
            // wrapped into a TransportException.
            transportResult = _jmxRmiTransportService.getCUEAllConfig();
        } catch (Exception exp) {
            throw new TransportException(exp);
        }
        return transportResult;
    }
    
    /*
     * 
     * (non-Javadoc)
     * @see com.cisco.cp.common.transport.JMXTransportFunctions#get(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.JMXTransportContent)
     */
    public TransportResult get(TransportConnector transportConnector, JMXTransportContent transportContent)
            throws TransportException {
        TransportResult transportResult = null;
        // Same check and wrapping as getAllConfigs, applied to reading the attributes described by
        // the content.
        if (!transportConnector.validate()) {
            return new TransportResult(2);
        }
        try {
            transportResult = _jmxRmiTransportService.get(transportContent);
        } catch (Exception exp) {
            throw new TransportException(exp);
        }
        return transportResult;
    }

    /**
     * Set configuration
     * @param transportConnector
     * @param transportContent
     * @return
     * @throws TransportException
     */
    public TransportResult set(TransportConnector transportConnector, JMXTransportContent transportContent)
            throws TransportException {
        TransportResult transportResult = null;
        // Same check and wrapping as get, applied to writing values through the JMX service.
        if (!transportConnector.validate()) {
            return new TransportResult(2);
        }
        try {
            transportResult = _jmxRmiTransportService.set(transportContent);
        } catch (Exception exp) {
            throw new TransportException(exp);
        }
        return transportResult;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement,
     *      java.lang.String, java.lang.Object)
     */
    public void setInitializationData(IConfigurationElement member, String propertyName, Object data)
            throws CoreException {
        String attr;

        // Resetting first means repeated calls never keep values read from an earlier
        // configuration element.
        _isSecure = _DEFAULT_ISSECURE;
        attr = member.getAttribute("isSecure");
        if (attr != null) {
            if (attr.equals("true")) {
                _isSecure = true;
            }
        }

        _protocol = _DEFAULT_PROTOCOL;
        attr = member.getAttribute("protocol");
        if (attr != null) {
            // Any non-null string is taken as is, with no check of its value.
            _protocol = attr;
        }

        _port = _DEFAULT_PORT;
        attr = member.getAttribute("port");
        try {
            if (attr != null) {
                // For example, "2099" gives 2099, while "abc" is logged and rethrown as
                // WorkbenchException, a CoreException, so initialization fails.
                _port = Integer.parseInt(attr);
            }
        } catch (NumberFormatException ex) {
            _cpLogger.error("JMXRmiService: unable to convert 'port' attribute '" + attr + "' to an integer.");
            throw new WorkbenchException("JMXRmiService: unable to convert 'port' attribute '" + attr
                    + "' to an integer.", ex);
        }

    }

    /**
     * Perform performance test for the service
     * @param transportConfigs
     * @param executions
     * @param closeFirst
     * @return
     */
    public String doPerformanceTest(TransportConfigs transportConfigs, int executions, boolean closeFirst) {
        TransportResult transportResult = null;
        TransportConnector transportConnector = null;
        try {
            // The single config is wrapped into a list; if connect returns null, getAllConfigs
            // throws, and the catch logs it with nothing to close.
            transportConnector = connect(new TransportConfList(transportConfigs));
            _cpLogger.debug("-. " + transportConnector);
            transportResult = getAllConfigs(transportConnector);
            _cpLogger.debug("-. " + transportResult);
            // When connect succeeded and getAllConfigs throws, the catch closes the connection.
            close(transportConnector);
        } catch (Exception exp) {
            // The error is only logged; the method still returns normally.
            _cpLogger.error("JMXRmiService.doPerformanceTest.Exception=" + exp);
            if (null != transportConnector) {
                try {
                    // A failure while closing is logged separately so it cannot hide the first
                    // error.
                    close(transportConnector);
                } catch (Exception closeExp) {
                    _cpLogger.error("JMXRmiService.doPerformanceTest.Exception=" + closeExp);
                }
            }
        }
        // Returns null when nothing was fetched, otherwise the result's string form.
        return transportResult == null ? null : transportResult.toString();
    }

    /**
     * Manual entry point that runs doPerformanceTest once against fixed settings and the host setting.
     */
    public static void main(String[] args) {
        _cpLogger.debug("JMXRmiService.start");
        String responses = null;
        boolean showResponse = false;

        // The device's address comes from a setting: -Dhost=...
        String host = System.getProperty("host");
        String username = "testuser";
        String password = "PASSWORD";
        String enable = "PASSWORD";
        boolean isSecure = true;

        int executions = 100;
        boolean closeFirst = false;

        JMXRmiService jmxRmiService = new JMXRmiService();

        TransportConfigs transportConfigs =
                new TransportConfigs(host, host, isSecure, "rmi", _DEFAULT_PORT, username, password);
        _cpLogger.debug("-. " + transportConfigs);
        // Returns the fetched configuration as text, or null on any failure.
        responses = jmxRmiService.doPerformanceTest(transportConfigs, executions, closeFirst);

        // The text is logged only when showResponse is set to true.
        if (showResponse && responses != null) {
            _cpLogger.debug("-. JMXRmiService.doPerformanceTest.responses=" + responses);
        }

        _cpLogger.debug("JMXRmiService.end");
    }

    /*
     * (non-Javadoc)
     * @see com.cisco.cp.common.transport.TransportFunctions#connectServiceModule(com.cisco.cp.common.transport.TransportConfList)
     */
    public TransportConnector connectServiceModule(TransportConfList transportConfList) throws TransportException {
        // Service-module connections are not supported here, so this always returns null.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.cisco.cp.common.transport.TransportFunctions#closeServiceModule(com.cisco.cp.common.transport.TransportConnector)
     */
    public TransportResult closeServiceModule(TransportConnector transportConnector) throws TransportException {
        // Always returns a result built with code 1, whatever connector is given.
        return new TransportResult(1);
    }

    /* (non-Javadoc)
     * @see com.cisco.cp.common.transport.TransportFunctions#invalidate()
     */
    public TransportResult invalidate() throws TransportException {
        // The service-module connector is closed first, then the main one, and a failure in the
        // first does not skip the second. If both fail, the later exception is thrown; otherwise
        // the result of the last close is returned, or null when neither was open.
        _cpLogger.start("JMXRmiService.invalidate");
        TransportException expFound = null;
        TransportResult transportResult = null;
        try {
            if (null != _serviceModuleTransportConnector) {
                transportResult = closeServiceModule(_serviceModuleTransportConnector);
            }
        } catch (TransportException exp) {
            expFound = exp;
            _cpLogger.error(ExceptionUtil.exGetStackTrace(exp, "JMXRmiService.invalidate.exception"));
        }
        try {
            if (null != _mainTransportConnector) {
                transportResult = close(_mainTransportConnector);
            }
        } catch (TransportException exp) {
            expFound = exp;
            _cpLogger.error(ExceptionUtil.exGetStackTrace(exp, "JMXRmiService.invalidate.exception"));
        }
        if (null != expFound) {
            _cpLogger.abort("JMXRmiService.invalidate");
            throw expFound;
        }
        _cpLogger.stop("JMXRmiService.invalidate");
        return transportResult;
    }

    /* (non-Javadoc)
     * @see com.cisco.cp.common.transport.TransportFunctions#connectServiceModuleForconsoleStatus(com.cisco.cp.common.transport.TransportConfList, java.lang.String[], int)
     */
    public boolean connectServiceModuleForconsoleStatus(TransportConfList transportConfList, String[] prompts,
            int initialWaitTimeout) throws TransportException {
        // No console connection is made; the method always reports false.
        return false;
    }

    /**
     * No console output is kept, so the method returns null.
     */
    public StringBuffer getConsoleBuffer() {
        return null;
    }
}
