/*
 * Adapts a CLI-over-HTTP session object to the CLI transport interface. connect takes the first
 * "http" entry from a configuration list, builds a TransportConnector from its host and
 * credentials plus this instance's secure flag, protocol and port, and opens a CNAHttpCliService
 * session; the exec, config and raw-response methods then reuse that session. Each of those
 * methods validates the connector, normalises the commands, passes the connector's credentials and
 * host to the session and wraps the answer in a new CLITransportContent. close and invalidate end
 * the session and clear the cached connector so the next connect builds a new one. load and
 * shutdown manage one plugin connector shared by every instance, and several other interface
 * methods only return a result with code 1.
 */
package com.cisco.cp.transport.ext.cnahttp;

import com.cisco.cp.common.cpplugin.CPPluginConfigs;
import com.cisco.cp.common.cpplugin.CPPluginConnector;
import com.cisco.cp.common.exception.ExceptionUtil;
import com.cisco.cp.common.transport.CLITransportContent;
import com.cisco.cp.common.transport.CLITransportFunctions;
import com.cisco.cp.common.transport.TransportConfList;
import com.cisco.cp.common.transport.TransportConfigs;
import com.cisco.cp.common.transport.TransportConnector;
import com.cisco.cp.common.transport.TransportContent;
import com.cisco.cp.common.transport.TransportException;
import com.cisco.cp.common.transport.TransportResult;
import com.cisco.cp.logger.CPPLogger;
import com.cisco.cp.logger.CPPMonitor;
import com.cisco.cpnm.ui.CNAHttpCliService;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.ui.WorkbenchException;

public class CNAHttpService implements CLITransportFunctions, IExecutableExtension
{
    /**
     * Each public method brackets its work with start and stop on this logger, and calls abort
     * instead of stop on an early return or a failing path.
     */
    private static final CPPLogger _cpLogger = 
        new CPPLogger("com.cisco.cp.transport.ext.cnahttp.CNAHttpService");
    /**
     * Shared by every instance; load creates it once, and shutdown clears it only when handed this
     * same object.
     */
    private static CPPluginConnector _cppluginConnector = null;
    private static CPPMonitor _transportCPPMonitor = null;
    
    private static final boolean _DEFAULT_ISSECURE = false;
    private static final String _DEFAULT_PROTOCOL = "http";
    private static final int _DEFAULT_PORT = 80;
    /**
     * Per-instance settings filled by setInitializationData; connect uses the secure flag and
     * protocol as they stand, and the port unless the chosen configuration supplies a positive
     * one.
     */
    private boolean _isSecure = _DEFAULT_ISSECURE;
    private String _protocol = _DEFAULT_PROTOCOL;
    private int _port = _DEFAULT_PORT;
    /**
     * Created by connect and set back to null by a successful close; the CLI methods call it
     * directly, so connect has to succeed before any of them runs.
     */
    private CNAHttpCliService _cnaHttpCliService = null;
    /**
     * While set, connect returns this connector as is and does not read the configuration list it
     * is given.
     */
    private TransportConnector _mainTransportConnector = null;
    /**
     * invalidate passes this to closeServiceModule when it is non-null.
     */
    private TransportConnector _serviceModuleTransportConnector = null;

    
    public CNAHttpService()
    {
    }
    
    /**
     * Returns the shared plugin connector, creating it from the configs' name and alias on the
     * first call only; later calls ignore their argument and return the same object. The method's
     * own lock is per instance, so the inner class lock is what keeps two instances from both
     * creating one.
     */
    public synchronized CPPluginConnector load(final CPPluginConfigs cppluginConfigs)
    throws TransportException
    {
        _cpLogger.start("CNAHttpService.load");
        // The lock is the class's, as the static connector is shared by every instance.
        synchronized (CNAHttpService.class)
        {
            if (null==_cppluginConnector)
            {
                _cppluginConnector =
                    new CPPluginConnector(cppluginConfigs.getName(),
                                          cppluginConfigs.getAlias());
            }
        }

        _cpLogger.stop("CNAHttpService.load");
        return _cppluginConnector;
    }

    /**
     * Compares by identity: only the object that load returned clears the shared connector and
     * yields true, while any other object leaves it in place and yields false.
     */
    public synchronized boolean shutdown(CPPluginConnector cppluginConnector)
    throws TransportException
    {
        _cpLogger.start("CNAHttpService.shutdown");
        if (_cppluginConnector==cppluginConnector)
        {
            _cppluginConnector = null;
            return true;
        }
        _cpLogger.stop("CNAHttpService.shutdown");
        return false;
    }

    /**
     * Looks up by the fixed "http" default, not by the _protocol attribute, so a protocol set
     * through the extension attributes does not change which configuration is chosen; a null list
     * gives null.
     */
    private TransportConfigs getTransportConfigs(final TransportConfList transportConfList)
    {
        if (null==transportConfList)
        {
            return null;
        }
        
        return transportConfList.getFirstConfByProtocol(_DEFAULT_PROTOCOL);
    }
        
    /**
     * Returns the cached connector if there is one; otherwise returns null when no "http"
     * configuration exists, or builds a connector and opens the session. The connector is cached
     * only after the session opened, so a failed open leaves the next call free to retry.
     */
    public TransportConnector connect(TransportConfList transportConfList)
    throws TransportException
    {
        _cpLogger.start("CNAHttpService.connect");
        if (null!=_mainTransportConnector)
        {
            _cpLogger.abort("CNAHttpService.connect");
            return _mainTransportConnector;
        }
        TransportConfigs transportConfigs = getTransportConfigs(transportConfList);
        if (null==transportConfigs)
        {
            _cpLogger.abort("CNAHttpService.connect");
            return null;
        }
        // Only a positive port overrides: 8080 sets _port to 8080, while 0 keeps 80 or whatever
        // setInitializationData set. The new value stays in the field and applies to later
        // connects too.
        if (transportConfigs.getPort() > 0)
        {
            _port=transportConfigs.getPort();
        }
        TransportConnector transportConnector =
            new TransportConnector(transportConfigs.getHost(),
                                   _isSecure,
                                   _protocol,
                                   _port,
                                   transportConfigs.getUsername(),
                                   transportConfigs.getPassword(),
                                   transportConfigs.getEnablePassword());
        try
        {
            // A new expression never yields null, so this branch always runs and the session
            // object is always created.
            if (transportConnector != null)
            {
                _cnaHttpCliService = new CNAHttpCliService();
                // The session is opened with the protocol, host and credentials taken from the
                // configuration; the port and secure flag in the connector are not passed here.
                _cnaHttpCliService.connect(_protocol,
                                        transportConfigs.getHost(),
                                        transportConfigs.getUsername(),
                                        transportConfigs.getPassword(),
                                        transportConfigs.getEnablePassword());            
            }
        }
        catch (final Exception exp)
        {
            // Any failure in the open is wrapped; _mainTransportConnector stays unset, while
            // _cnaHttpCliService keeps the object whose connect failed.
            _cpLogger.abort("CNAHttpService.connect");
            throw new TransportException(exp);
        }

        _mainTransportConnector = transportConnector;
        _cpLogger.stop("CNAHttpService.connect");
        return transportConnector;
    }

    /**
     * Only validates the connector, ignoring the outcome, and reports code 0; no content is sent,
     * and receive below behaves the same way.
     */
    public TransportResult send(TransportConnector transportConnector, TransportContent transportContent)
    throws TransportException
    {
        transportConnector.validate();

        return new TransportResult(0);
    }

    public TransportResult receive(TransportConnector transportConnector, TransportContent transportContent)
    throws TransportException
    {
        transportConnector.validate();

        return new TransportResult(0);
    }
    
    /**
     * Closes the session object rather than the connector passed in; when no session exists the
     * null dereference is caught below and rethrown as a TransportException.
     */
    public TransportResult close(TransportConnector transportConnector)
    throws TransportException
    {
        _cpLogger.start("CNAHttpService.close");
        transportConnector.validate();
        try
        {
            _cnaHttpCliService.close();            
        }
        catch (final Exception exp)
        {
            _cpLogger.abort("CNAHttpService.close");
            throw new TransportException(exp);
        }
        // Cleared only after a successful close. If close fails, the service object and the main
        // connector stay in place.
        _cnaHttpCliService = null;
        _mainTransportConnector = null;

        _cpLogger.stop("CNAHttpService.close");
        return new TransportResult(0);
    }

    /**
     * Prefers the command array and otherwise wraps the single command in a one-element array;
     * only the first element is checked, so a null single command throws with the message below.
     */
    private String[] getCLICommands(CLITransportContent cliTransportContent)
    throws TransportException
    {
        String[] commands = cliTransportContent.getCommands();
        if (null==commands)
        {
            commands = new String[1];
            commands[0] = cliTransportContent.getCommand();
        }
        if (null==commands[0])
        {
            throw new TransportException(
                    "Specify a command first!");
        }
        
        return commands;
    }
    
    
    public TransportResult getRawResponses(TransportConnector transportConnector,
                                           CLITransportContent transportContent,
                                           boolean isExec)
    throws TransportException
    {
        _cpLogger.start("CNAHttpService.getRawResponses");

        // A failed validation is reported as code 1 with the original content, not as an
        // exception.
        if (!transportConnector.validate())
        {
            _cpLogger.abort("CNAHttpService.getRawResponses");
            return new TransportResult(1,
                               "Check your transport setup!",
                               transportContent);
        }
        
        String[] commands = getCLICommands(transportContent);
        
        Map responsesMap = null;
        try
        {
            // The host, credentials and secure flag come from the connector, not from the
            // configuration used in connect; isExec is passed through to choose the command mode.
            responsesMap =
            _cnaHttpCliService.getRawResponses(transportConnector.getUsername(),
                                               transportConnector.getPassword(),
                                               transportConnector.getEnablePassword(),
                                               transportConnector.getHost(),
                                               transportConnector.getIsSecure(),
                                               commands, isExec);
           
        }
        catch (final Exception exp)
        {
            _cpLogger.abort("CNAHttpService.getRawResponses");
            throw new TransportException(exp);
        }
        // Pairs the sent commands with the response map; the result carries both the caller's
        // content and this new one.
        CLITransportContent returnedTransportContent = new CLITransportContent(commands,
                                                                               responsesMap);
        
        _cpLogger.stop("CNAHttpService.getRawResponses");
        return new TransportResult(0, transportContent, returnedTransportContent);

    }

    /**
     * Same flow as getRawResponses, but the session's exec call returns one response string
     * instead of a map.
     */
    public TransportResult doExec(TransportConnector transportConnector,
                                  CLITransportContent transportContent)
    throws TransportException
    {
        _cpLogger.start("CNAHttpService.doExec");

        if (!transportConnector.validate())
        {
            _cpLogger.abort("CNAHttpService.doExec");
            return new TransportResult(1,
                               "Check your transport setup!",
                               transportContent);
        }
        
        String[] commands = getCLICommands(transportContent);
        
        // The "..." initial value is replaced on success, and a failure throws, so it never
        // reaches the result.
        String responses = "...";
        try
        {
            responses =
                _cnaHttpCliService.doExecCommands(transportConnector.getUsername(),
                                                  transportConnector.getPassword(),
                                                  transportConnector.getEnablePassword(),
                                                  transportConnector.getHost(),
                                                  transportConnector.getIsSecure(),
                                                  commands, 1);
            
        }
        catch (final Exception exp)
        {
            _cpLogger.abort("CNAHttpService.doExec");
            throw new TransportException(exp);
        }
        CLITransportContent returnedTransportContent = new CLITransportContent(commands,
                                                                               responses);
        
        _cpLogger.stop("CNAHttpService.doExec");
        return new TransportResult(0, transportContent, returnedTransportContent);

    }

    /**
     * Mirrors doExec, but sends the commands through the session's config call.
     */
    public TransportResult doConfig(TransportConnector transportConnector,
                                    CLITransportContent transportContent)
    throws TransportException
    {
        _cpLogger.start("CNAHttpService.doConfig");

        if (!transportConnector.validate())
        {
            _cpLogger.abort("CNAHttpService.doConfig");
            return new TransportResult(1,
                               "Check your transport setup!",
                               transportContent);
        }
        
        String[] commands = getCLICommands(transportContent);
        
        String responses = "...";
        try
        {
            responses =
                _cnaHttpCliService.doConfigCommands(transportConnector.getUsername(),
                                                    transportConnector.getPassword(),
                                                    transportConnector.getEnablePassword(),
                                                    transportConnector.getHost(),
                                                    transportConnector.getIsSecure(),
                                                    commands, 1);
            
        }
        catch (final Exception exp)
        {
            _cpLogger.abort("CNAHttpService.doConfig");
            throw new TransportException(exp);
        }
        CLITransportContent returnedTransportContent = new CLITransportContent(commands,
                                                                               responses);
        
        _cpLogger.stop("CNAHttpService.doConfig");
        return new TransportResult(0, transportContent, returnedTransportContent);
    }

    /**
     * Interactive mode is not handled: the call is logged as aborted and reports code 1, as do the
     * IOS-interactive, FTP and same-session methods below.
     */
    public TransportResult doInteractive(TransportConnector transportConnector,
                                         CLITransportContent transportContent)
    throws TransportException
    {
        _cpLogger.start("CNAHttpService.doInteractive");

        _cpLogger.abort("CNAHttpService.doInteractive");
        return new TransportResult(1);
    }
    
    public TransportResult doIOSInteractive(TransportConnector transportConnector,
            CLITransportContent transportContent)
    throws TransportException {
        _cpLogger.start("CNAHttpService.doIOSInteractive");

        _cpLogger.abort("CNAHttpService.doIOSInteractive");
        return new TransportResult(1);
    }

    /**
     * Each call first resets all three fields to their defaults, so an attribute missing from this
     * element never keeps a value from an earlier call. The secure flag turns on only for the
     * exact text "true"; "TRUE" or "yes" leave it false.
     */
    public void setInitializationData(IConfigurationElement member, String propertyName, Object data)
    throws CoreException
    {
        _isSecure = _DEFAULT_ISSECURE;
        String attr = member.getAttribute("isSecure");
        if (attr != null && "true".equals(attr))
        {
            _isSecure = true;
        }

        _protocol = _DEFAULT_PROTOCOL;
        attr = member.getAttribute("protocol");

        if (attr != null)
        {
            _protocol = attr;
        }

        // If the port text is not a number, for example "80a", the secure flag and protocol
        // already hold their new values while _port stays at 80, and the WorkbenchException (a
        // CoreException) reaches the caller.
        _port = _DEFAULT_PORT;
        attr = member.getAttribute("port");

        try
        {
            if (attr != null)
            {
                _port = Integer.parseInt(attr);
            }
        }
        catch (NumberFormatException ex)
        {
            _cpLogger.error("CNAHttpService: unable to convert 'port' attribute '" + attr
                    + "' to an integer.");
            throw new WorkbenchException("CNAHttpService: unable to convert 'port' attribute '"
                    + attr + "' to an integer.", ex);
        }
    }

    /**
     * Runs one exec batch and one config batch on a single connection and returns a text form of
     * the last result; failures are logged instead of thrown.
     */
    public String doPerformanceTest(TransportConfigs transportConfigs,
                                    final int executions,
                                    final boolean closeFirst)
    {
        _cpLogger.start("CNAHttpService.doPerformanceTest");
        
        final String[] showVerCommands = {
                                          "/exec/show/diag/CR",
                                          "/exec/show/ver",
                                          };
        final String[] configCommands = {
                "/config/hostname/counterpoint",
                };


        TransportResult transportResult = null;
        CLITransportContent transportContent = null;
        TransportConnector transportConnector = null;

        // Runs exec, then config, then close on one connector. The first exception stops the
        // sequence and is logged, not rethrown, and the session that connect opened is closed.
        try
        {
            // If a connector is already cached, connect returns it and these configs are ignored.
            // A configuration whose protocol is not "http" makes connect return null; doExec then
            // fails on the null connector, and the catch skips close because transportConnector is
            // still null.
            transportConnector =
                connect(new TransportConfList(transportConfigs));
            
            transportContent = new CLITransportContent(showVerCommands);
            transportResult = doExec(transportConnector, transportContent);
            _cpLogger.debug("-. " + transportResult);
            
            transportContent = new CLITransportContent(configCommands);
            transportResult = doConfig(transportConnector, transportContent);
            _cpLogger.debug("-. " + transportResult);
            
            close(transportConnector);
                        
        }
        catch (final Exception exp)
        {
            _cpLogger.error("CNAHttpService.doPerformanceTest.Exception=" + exp);
            // A failure in the close inside the try also lands here, so close runs a second time.
            if (null != transportConnector)
            {
                try
                {
                    close(transportConnector);
                }
                catch (final Exception closeExp)
                {
                    _cpLogger.error("CNAHttpService.doPerformanceTest.Exception=" + closeExp);
                }
            }
            _cpLogger.abort("CNAHttpService.doPerformanceTest");
        }

        _cpLogger.stop("CNAHttpService.doPerformanceTest");
        // Describes the last result set before the sequence ended, so after a failed config this
        // is the exec result, and after a failed connect or exec it is "null".
        return String.valueOf(transportResult);
    }

    /**
     * Test entry point: builds a configuration from the host property and fixed credentials, runs
     * the performance test once, and always exits with status 0, since doPerformanceTest reports
     * failures only through the log.
     */
    public static void main(String[] args)
    {
        _cpLogger.debug("CNAHttpService.start");

        String responses = null;

        boolean showResponse = false;
        // The device's address comes from a setting: -Dhost=...
        String host = System.getProperty("host");
        String username = "admin";
        String password = "<password>";
        String enablePassword = "<enable-password>";
        final int executions = 1;
        final boolean closeFirst = false;

        CNAHttpService cnaHttpService = new CNAHttpService();

        TransportConfigs transportConfigs = 
            new TransportConfigs(host,
                                  _DEFAULT_ISSECURE,
                                  _DEFAULT_PROTOCOL,
                                  _DEFAULT_PORT,
                                  username,
                                  password,
                                  enablePassword);

        _cpLogger.debug("-. " + transportConfigs);

        responses =
            cnaHttpService.doPerformanceTest(transportConfigs,
                                          executions,
                                          closeFirst);

        _cpLogger.debug("CNAHttpService.end");
        System.exit(0);

    }

    /**
     * Service-module connections are not handled: connecting yields null and closing reports code
     * 1.
     */
    public TransportConnector connectServiceModule(TransportConfList transportConfList)
            throws TransportException {
        return null;
    }

    public TransportResult closeServiceModule(TransportConnector transportConnector)
            throws TransportException {
        return new TransportResult(1);
    }

    public TransportResult doModuleFTP(TransportConnector transportConnector,
                                       CLITransportContent transportContent)
            throws TransportException {
        
        _cpLogger.start("CNAHttpService.doModuleFTP");

        _cpLogger.abort("CNAHttpService.doModuleFTP");
        return new TransportResult(1);
    }

    public TransportResult doFTP(TransportConnector transportConnector,
                                       CLITransportContent transportContent)
            throws TransportException {
        
        _cpLogger.start("CNAHttpService.doFTP");

        _cpLogger.abort("CNAHttpService.doFTP");
        return new TransportResult(1);
    }

    public TransportResult doExecAndConfigUsingSameSession(TransportConnector transportConnector,
            CLITransportContent transportContent, boolean isExec) throws TransportException {
        
        _cpLogger.start("CNAHttpService.doExecAndConfigUsingSameSession");

        _cpLogger.abort("CNAHttpService.doExecAndConfigUsingSameSession");
        return new TransportResult(1);
    }

    /**
     * Tries both closes even if the first throws; when both fail, the second exception is rethrown
     * and the first is only logged. The result is from the last close that ran, or null if neither
     * connector was set, so a second call after a successful one returns null.
     */
    public TransportResult invalidate() throws TransportException {
        _cpLogger.start("CNAHttpService.invalidate");
        TransportException expFound = null;
        TransportResult transportResult = null;
        try {
            if (null!=_serviceModuleTransportConnector) {
                transportResult = closeServiceModule(_serviceModuleTransportConnector);
            }
        }
        catch (TransportException exp) {
            expFound = exp;
            _cpLogger.error(ExceptionUtil.exGetStackTrace(exp,
                            "CNAHttpService.invalidate.exception"));
        }
        try {
            if (null!=_mainTransportConnector) {
                transportResult = close(_mainTransportConnector);
            }
        }
        catch (TransportException exp) {
            expFound = exp;
            _cpLogger.error(ExceptionUtil.exGetStackTrace(exp,
                            "CNAHttpService.invalidate.exception"));
        }
        if (null!=expFound) {
            _cpLogger.abort("CNAHttpService.invalidate");
            throw expFound;
        }
        _cpLogger.stop("CNAHttpService.invalidate");
        
        return transportResult;
    }

    /**
     * The timeout argument is ignored, and the getter below reports 15000 ms whatever was set.
     */
    public void setSocketTimeout(int msecs) throws TransportException {
    }

    public int getSocketTimeout() throws TransportException {
        return 15000;
    }
    
    /**
     * Console-status connections are not handled: this reports false, and getConsoleBuffer returns
     * null.
     */
    public boolean connectServiceModuleForconsoleStatus(TransportConfList transportConfList,
                                                        String[] prompts, int initialWaitTimeout) 
    throws TransportException {
        return false;
    }

    public StringBuffer getConsoleBuffer() {
        return null;
    }
}
