/*
 * Adapts the CLI transport interface to an NMTransportService session: connect opens the session
 * and caches its connector, doExec and doConfig send command lists through that session, and close
 * or invalidate end it and clear the cached state. The port, protocol and secure flag start from
 * the class defaults. setInitializationData replaces them with the plug-in extension's attributes,
 * and connect can override the port again from the connection settings. load and shutdown manage
 * one plug-in connector kept in a static field, so every instance shares it. Commands need a prior
 * connect, because doExec and doConfig call the session object that only connect creates.
 */
package com.cisco.cp.transport.ext.sdmtelnet;

import com.cisco.cmdsvcx.ui.NMTransportService;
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

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.ui.WorkbenchException;

/**
 * Implementation of the CLI transport interface using a Telnet session.
 */
public class SDMTelnetService implements CLITransportFunctions, IExecutableExtension {


	/**
	 * One logger for the class; each public method pairs start with stop on success or abort on an
	 * early return or failure.
	 */
	private static final CPPLogger _cpLogger = new CPPLogger("com.cisco.cp.transport.ext.sdmtelnet.SDMTelnetService");

	/**
	 * Shared by all instances and guarded by the class lock in load; null means no plug-in is
	 * loaded, and the next load then creates a fresh one.
	 */
	private static CPPluginConnector _cppluginConnector = null;
	private static CPPMonitor _transportCPPMonitor = null;

	/**
	 * Fallbacks that setInitializationData restores before reading each attribute, so an attribute
	 * missing from a later configuration never keeps an earlier value.
	 */
	private static final boolean _DEFAULT_ISSECURE = false;	// [false | true] using SSL
	private static final String _DEFAULT_PROTOCOL = "telnet";
	private static final int _DEFAULT_PORT = 23;			// Telnet port
	
	private boolean _isSecure = _DEFAULT_ISSECURE;			// using SSL - defined in XML
	private String _protocol = _DEFAULT_PROTOCOL;			// [telnet | ssh] - defined in XML
	private int _port = _DEFAULT_PORT;						// Telnet port 23 - defined in XML	
	
	// created at connect, valid until close
	private NMTransportService _nmTransportService = null;
	/**
	 * Non-null exactly while a session is open: connect sets it only after the session connects,
	 * and close clears it only after the session closes.
	 */
	private TransportConnector _mainTransportConnector = null;
	/**
	 * invalidate closes this connector first when it is set.
	 */
	private TransportConnector _serviceModuleTransportConnector  = null;
	

	
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#load(com.cisco.cp.common.cpplugin.CPPluginConfigs)
	 */
	public synchronized CPPluginConnector load(CPPluginConfigs cppluginConfigs) 
	throws TransportException 
	{
		// The first caller's configs fix the connector's name and alias; later loads return that
		// same connector and ignore their own configs until shutdown clears it.
		_cpLogger.start("SDMTelnetService.load");
		// The lock is the class's, as the static connector is shared by every instance.
		synchronized (SDMTelnetService.class) {
			if (null == _cppluginConnector){
				_cppluginConnector = new CPPluginConnector(cppluginConfigs.getName(), cppluginConfigs.getAlias());
			}
		}
		_cpLogger.stop("SDMTelnetService.load");
		return _cppluginConnector;
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#shutdown(com.cisco.cp.common.cpplugin.CPPluginConnector)
	 */
	public synchronized boolean shutdown(CPPluginConnector cppluginConnector) 
	throws TransportException 
	{
		_cpLogger.start("SDMTelnetService.shutdown");
		// The match is by identity, not equality, so only the exact object that load handed out
		// releases the shared connector.
		if (_cppluginConnector == cppluginConnector){
			_cppluginConnector = null;
			_cpLogger.stop("SDMTelnetService.shutdown");
			return true;
		} else {	// shouldn't happen
			_cpLogger.abort("SDMTelnetService.shutdown");
			return false;
		}
	}
	
	////////////////////
	// Traffic methods
	////////////////////	
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#connect(com.cisco.cp.common.transport.TransportConfList)
	 */
	public TransportConnector connect(TransportConfList transportConfList) 
	throws TransportException 
	{
		_cpLogger.start("SDMTelnetService.connect");
		// A second connect while a session is open returns the cached connector, whatever settings
		// are passed, and opens no new session.
		if (null != _mainTransportConnector) {
			_cpLogger.abort("SDMTelnetService.connect");
			return _mainTransportConnector;			// established -. just return
		}
		// The lookup always asks for the "telnet" entry, even when the XML has set the protocol
		// field to something else; with no such entry the caller gets null and nothing is opened.
		TransportConfigs transportConfigs = transportConfList.getFirstConfByProtocol("telnet");
		if (null == transportConfigs) {
			_cpLogger.abort("SDMTelnetService.connect");
			return null;
		}
		// a port given in transportConfigs overrides the XML value
		if (transportConfigs.getPort() > 0) {
			// The field itself is overwritten, so a port given here also becomes the port for any
			// later connect whose settings carry no port. For example, an XML port of 23 followed
			// by settings with port 2323 leaves the field at 2323.
			_port = transportConfigs.getPort();		// else get it from XML init
		}

		TransportConnector transportConnector = new TransportConnector(transportConfigs.getHost(),/*host*/
										_isSecure,/*using SSL*/
										_protocol,/*protocol type*/
										_port,/*port number*/
										transportConfigs.getUsername(),/*username*/
										transportConfigs.getPassword(),/*password*/
										transportConfigs.getEnablePassword()/*enable password*/
										);
		try {
			if (null != transportConnector){
				// The session object is assigned before its connect is attempted. If that connect
				// throws, the field keeps the new object, but the main connector stays null, so
				// the next connect tries again.
				_nmTransportService = new NMTransportService();		// create
				_nmTransportService.connect(_protocol, transportConfigs.getHost(),/*host*/
									        transportConfigs.getUsername(),/*username*/
											transportConfigs.getPassword(),/*password*/
											transportConfigs.getEnablePassword()/*enable password*/);
			}
		} catch (Exception exp) {
			_cpLogger.abort("SDMTelnetService.connect");
			// Any failure, checked or not, reaches the caller as a TransportException that wraps
			// the cause.
			throw new TransportException(exp);
		}
		_mainTransportConnector = transportConnector;
		_cpLogger.stop("SDMTelnetService.connect");
		return transportConnector;
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#send(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.TransportContent)
	 */
	public TransportResult send(TransportConnector transportConnector, TransportContent transportContent) 
	throws TransportException 
	{
		transportConnector.validate();
		return new TransportResult(0);
	}
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#receive(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.TransportContent)
	 */
	public TransportResult receive(TransportConnector transportConnector, TransportContent transportContent) 
	throws TransportException 
	{
		transportConnector.validate();
		return new TransportResult(0);
	}
	////////////////////////
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#close(com.cisco.cp.common.transport.TransportConnector)
	 */
	public TransportResult close(TransportConnector transportConnector) 
	throws TransportException 
	{
		_cpLogger.start("SDMTelnetService.close");
		// The connector passed in is validated only. The session closed is always the one held in
		// the field, whichever connector is passed.
		transportConnector.validate();
		try {
			// The session and the main connector are cleared only after a successful close. If
			// close throws, the fields keep the old service and connector.
			_nmTransportService.close();
		} catch (Exception exp) {
			_cpLogger.abort("SDMTelnetService.close");
			throw new TransportException(exp);
		}
		_nmTransportService = null;
		_mainTransportConnector = null;
		_cpLogger.stop("SDMTelnetService.close");
		return new TransportResult(0);
	}
	//////////////////////////
	// CLI transport methods
	//////////////////////////
	// utility method to get CLI command(s) from a CLITransportContent
	private String[] getCLICommands(CLITransportContent cliTransportContent) 
	throws TransportException 
	{
		// A list of commands wins over a single command. For example, if getCommands is null and
		// getCommand is "show ver", the result is the one-element array ["show ver"].
		String[] commands = cliTransportContent.getCommands();
		if (null == commands) {
			commands = new String[1];
			commands[0] = cliTransportContent.getCommand();
		}
		// Only the first entry is checked, so a null single command, or a list that starts with
		// null, is rejected before any traffic is sent.
		if (null == commands[0]) {
			throw new TransportException("Specify a command first!");
		}
		return commands;
	}
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#getRawResponses(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.TransportContent)
	 */
	public TransportResult getRawResponses(TransportConnector transportConnector, CLITransportContent transportContent, boolean isExec) 
	throws TransportException 
	{
		_cpLogger.start("SDMTelnetService.getRawResponses");
		_cpLogger.abort("SDMTelnetService.getRawResponses");
		return new TransportResult(1);
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#doExec(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.TransportContent)
	 */
	public TransportResult doExec(TransportConnector transportConnector, CLITransportContent transportContent) 
	throws TransportException 
	{
		_cpLogger.start("SDMTelnetService.doExec");
		// A connector that fails validation gives a result with code 1 and a message instead of an
		// exception, and no command is sent.
		if (!transportConnector.validate()) {
			_cpLogger.abort("SDMTelnetService.doExec");
			return new TransportResult(1,
									   "Check your transport setup!",
									   transportContent);
		}
		String[] commands = getCLICommands(transportContent);
		
		String responses = "...";
		try {
			// The credentials and host are read again from the connector on each call, and the
			// whole command array goes to the session in one call.
			responses = _nmTransportService.doExecCommands(transportConnector.getUsername(),/*username*/
					                                       transportConnector.getPassword(),/*password*/
					                                       transportConnector.getEnablePassword(),/*enable password*/
					                                       transportConnector.getHost(),/*host*/
							                               transportConnector.getIsSecure(),/*using SSL*/
							                               commands,/*commands*/
							                               1/*do type*/);
		} catch (Exception exp) {
			_cpLogger.abort("SDMTelnetService.doExec");
			throw new TransportException(exp);
		}
		// The response text is paired with the same command array that was sent, so callers get
		// the commands and their output together.
		CLITransportContent returnedTransportContent = new CLITransportContent(commands, responses);
		_cpLogger.stop("SDMTelnetService.doExec");
		// Code 0 marks success. The result carries both the caller's content and the new content
		// that holds the responses.
		return new TransportResult(0,
								   transportContent, 
								   returnedTransportContent);
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#doConfig(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.TransportContent)
	 */
	public TransportResult doConfig(TransportConnector transportConnector, CLITransportContent transportContent) 
	throws TransportException 
	{
		_cpLogger.start("SDMTelnetService.doConfig");
		// The same validation gate as doExec: a bad connector yields code 1 and the unchanged
		// content, and nothing is sent.
		if (!transportConnector.validate()) {
			_cpLogger.abort("SDMTelnetService.doConfig");
			return new TransportResult(1,
									   "Check your transport setup!",
									   transportContent);
		}
		String[] commands = getCLICommands(transportContent);
		
		String responses = "...";
		try {
			// Takes the same path as doExec, but through the session's configuration-command entry
			// point.
			responses = _nmTransportService.doConfigCommands(transportConnector.getUsername(),/*username*/
					                                         transportConnector.getPassword(),/*password*/
					                                         transportConnector.getEnablePassword(),/*enable password*/
					                                         transportConnector.getHost(),/*host*/
											                 transportConnector.getIsSecure(),/*using SSL*/
							                                 commands,/*commands*/
							                                 1/*do type*/);
		} catch (Exception exp) {
			_cpLogger.abort("SDMTelnetService.doConfig");
			throw new TransportException(exp);
		}
		CLITransportContent returnedTransportContent = new CLITransportContent(commands, responses);
		_cpLogger.stop("SDMTelnetService.doConfig");
		return new TransportResult(0,
								   transportContent, 
								   returnedTransportContent);
	}
	
	
	/*
	 * @see com.cisco.cp.common.transport.TransportInterface#doFTP(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.TransportContent)
	 */
	public TransportResult doFTP(TransportConnector transportConnector, CLITransportContent transportContent)
	throws TransportException
	{
		_cpLogger.start("SDMTelnetService.doFTP");
		_cpLogger.abort("SDMTelnetService.doFTP");
		return new TransportResult(1);
	}
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#doModuleFTP(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.TransportContent)
	 */
	public TransportResult doModuleFTP(TransportConnector transportConnector, CLITransportContent transportContent)
	throws TransportException
	{
		_cpLogger.start("SDMTelnetService.doModuleFTP");
		_cpLogger.abort("SDMTelnetService.doModuleFTP");
		return new TransportResult(1);
	}
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#doInteractive(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.TransportContent)
	 */
	public TransportResult doInteractive(TransportConnector transportConnector, CLITransportContent transportContent)
	throws TransportException
	{
		_cpLogger.start("SDMTelnetService.doInteractive");
		_cpLogger.abort("SDMTelnetService.doInteractive");
		return new TransportResult(1);
	}
	
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#doIOSInteractive(com.cisco.cp.common.transport.TransportConnector, com.cisco.cp.common.transport.TransportContent)
	 */
	public TransportResult doIOSInteractive(TransportConnector transportConnector, CLITransportContent transportContent)
	throws TransportException
	{
		_cpLogger.start("SDMTelnetService.doIOSInteractive");
		_cpLogger.abort("SDMTelnetService.doIOSInteractive");
		return new TransportResult(1);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement, java.lang.String, java.lang.Object)
	 */
	public void setInitializationData(IConfigurationElement ic, String pn, Object data)
	throws CoreException
	{
		// default values from DEFINES above
		_isSecure = _DEFAULT_ISSECURE;
		String attr = ic.getAttribute("isSecure");
		// Only the exact lowercase text "true" turns SSL on; "TRUE", "yes" or a missing attribute
		// leave it false.
		if (null != attr && "true".equals(attr)) {
			_isSecure = true;
		}
		_protocol = _DEFAULT_PROTOCOL;
		attr = ic.getAttribute("protocol");
		if (null != attr) {
			// Any protocol text is taken as it is, with no check against known values.
			_protocol = attr;
		}
		_port = _DEFAULT_PORT;
		attr = ic.getAttribute("port");
		try {
			if (null != attr) {
				// A non-numeric port such as "abc" is logged and rethrown as a WorkbenchException,
				// which is a CoreException, so extension setup fails instead of silently using
				// port 23.
				_port = Integer.parseInt(attr);
			}
		} catch (NumberFormatException ex) {
			_cpLogger.error("SDMTelnetService: unable to convert 'port' attribute '" + attr + "' to an integer.");
			throw new WorkbenchException("SDMTelnetService: unable to convert 'port' attribute '" + attr + "' to an integer.", ex); 
		}
	}

	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#doPerformanceTest
	 */
	public String doPerformanceTest(TransportConfigs transportConfigs, int executions, boolean closeFirst)
	{
		// Both exec commands go out in a single doExec call, followed by one config call.
		String[] showVerCommands = new String[2];
		showVerCommands[0] = "show diag";
		showVerCommands[1] = "show ver";
		// avoid OIR and file IO on server
		String[] configCommands = new String[1];
		configCommands[0] = "hostname counterpoint";

		TransportResult transportResult = null;
		CLITransportContent transportContent = null;
		TransportConnector transportConnector = null;
		try{
			// The steps run in order: connect, exec, config, close. When a step throws, the rest
			// are skipped and the session that connect opened is closed in the catch.
			transportConnector = connect(new TransportConfList(transportConfigs));
			transportContent = new CLITransportContent(showVerCommands);
			// When connect returns null, validate on the null connector throws, the catch finds no
			// connector to close, and the method returns the text "null".
			transportResult =  doExec(transportConnector, transportContent);
			_cpLogger.debug("-. " + transportResult);
			transportContent = new CLITransportContent(configCommands);
			transportResult =  doConfig(transportConnector, transportContent);
			_cpLogger.debug("-. " + transportResult);
			// The result that is kept is the config step's result, and close's own result is
			// discarded. If doConfig throws, the exec result is the one reported instead.
			close(transportConnector);
		} catch (Exception exp){
			_cpLogger.error("SDMTelnetService.doPerformanceTest.Exception=" + exp);
			if (null != transportConnector) {
				try {
					// A failure while closing is only logged, so the test never throws and always
					// returns a string.
					close(transportConnector);
				} catch (Exception closeExp) {
					_cpLogger.error("SDMTelnetService.doPerformanceTest.Exception=" + closeExp);
				}
			}
		}
		
		// String.valueOf turns a missing result into the text "null" rather than throwing.
		return String.valueOf(transportResult);
	}	// doPerformanceTest
	
	//////////////////////
	public static void main(String[] args) {
		// This runs the performance test once against fixed test values and the host setting,
		// bypassing XML init, so the class defaults apply.
		_cpLogger.debug("SDMTelnetService.start");
		String responses = null;
		boolean showResponse = false;
		// definable args
		String host = System.getProperty("host");	// the device's address: -Dhost=...
		// Fixed test credentials; only the host comes from the command line, through a system
		// property.
		String username = "admin";
		String password = "<password>";
		String enablePassword = "<enable-password>";
		int executions = 1;
		boolean closeFirst = false;
		// get SDMTelnetService tested directly
		SDMTelnetService sdmTelnetService = new SDMTelnetService();
		// do performance test	
		TransportConfigs transportConfigs = new TransportConfigs(host,/*host*/
														  		_DEFAULT_ISSECURE,/*isSecure*/
														  		_DEFAULT_PROTOCOL,/*protocol*/
														  		_DEFAULT_PORT,/*port*/
														    	username,/*username*/
														    	password,/*password*/
														    
														    	enablePassword/*enable password*/
														    	);
		_cpLogger.debug("-. " + transportConfigs);
		// The executions and closeFirst values are passed through to the performance test.
		responses = sdmTelnetService.doPerformanceTest(transportConfigs, executions, closeFirst);
		_cpLogger.debug("SDMTelnetService.end");
	}	// main

	/*
	 * @see com.cisco.cp.common.transport.TransportInterface#doExecAndConfigUsingSameSession(
	 * 				com.cisco.cp.common.transport.TransportConnector,
	 * 				com.cisco.cp.common.transport.TransportContent,
	 * 				boolean executeCommandsFirst)
	 */
	public TransportResult doExecAndConfigUsingSameSession(TransportConnector transportConnector, CLITransportContent transportContent, boolean executeCommandsFirst)
	throws TransportException
	{
		_cpLogger.start("SDMTelnetService.doExecAndConfigUsingSameSession");
		_cpLogger.abort("SDMTelnetService.doExecAndConfigUsingSameSession");
		return new TransportResult(1);
	}	// doExecAndConfigUsingSameSession
	
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#connectServiceModule(com.cisco.cp.common.transport.TransportConfList)
	 */
	public TransportConnector connectServiceModule(TransportConfList transportConfList) 
	throws TransportException
	{
		
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#closeServiceModule(com.cisco.cp.common.transport.TransportConnector)
	 */
	public TransportResult closeServiceModule(TransportConnector serviceModuleTransportConnector) 
	throws TransportException
	{
		return new TransportResult(1);
	}

	/**
	 * Closes the service module and main connections, if any.
	 * @return TransportResult result of the invalidation
	 * @throws TransportException
	 */
	public TransportResult invalidate() 
	throws TransportException 
	{
		_cpLogger.start("SDMTelnetService.invalidate");		
		// Both closes are always attempted, so a failure on the service module connector does not
		// stop the main session from closing.
		TransportException expFound = null;
		TransportResult transportResult = null;
		try {
			if (null != _serviceModuleTransportConnector) {
				transportResult = this.closeServiceModule(_serviceModuleTransportConnector);
			}
		} catch (TransportException exp) {
			expFound = exp;
			_cpLogger.error(ExceptionUtil.exGetStackTrace(exp, "SDMTelnetService.invalidate.exception"));
		}
		try {
			if (null != _mainTransportConnector) {
				transportResult = this.close(_mainTransportConnector);
			}
		} catch (TransportException exp) {
			// When both closes fail, this later exception replaces the earlier one, so the main
			// close's error is the one rethrown; the earlier error survives only in the log.
			expFound = exp;
			_cpLogger.error(ExceptionUtil.exGetStackTrace(exp, "SDMTelnetService.invalidate.exception"));
		}
		if (null != expFound) {
			_cpLogger.abort("SDMTelnetService.invalidate");
			throw expFound;
		}
		_cpLogger.stop("SDMTelnetService.invalidate");	
		// This returns the result of the last close that ran. It is null when neither connector
		// was set, so calling invalidate with nothing open is a no-op that returns null.
		return transportResult;
	}

	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#setSocketTimeout(int) 
	 */
	public void setSocketTimeout(int msecs) 
	throws TransportException
	{
	}

	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#getSocketTimeout()
	 */
	public int getSocketTimeout() 
	throws TransportException
	{
		// This constant is returned on every call, whatever was passed to setSocketTimeout.
		return 15000;
	}

	// check if connect service module is successful or not
	/* (non-Javadoc)
	 * @see com.cisco.cp.common.transport.TransportInterface#connectServiceModuleForconsoleStatus(com.cisco.cp.common.transport.TransportConfList, java.lang.String[], int)
	 */
	public boolean connectServiceModuleForconsoleStatus(TransportConfList transportConfList,
			String[] promptArray, int counter) 
	throws TransportException
	{
		return false;
	}
	// get console buffer's value
	public StringBuffer getConsoleBuffer() {
		return null;
	}

}	// SDMTelnetService
