/*
 * Runs the Telnet CLI transport service against a DeviceStandIn started once for the class, whose
 * prompt is the current hostname followed by >, # or (config)#. Exec commands are echoed after the
 * prompt, and config commands change the running configuration, so the prompt changes when the
 * hostname does. Tests therefore match prompts with patterns or endings unless they set the
 * hostname themselves. The hostname is the only entry set in this class, so show running-config
 * prints a single line.
 */
package com.cisco.cp.transport.ext.sdmtelnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.cp.common.cpplugin.CPPluginConfigs;
import com.cisco.cp.common.cpplugin.CPPluginConnector;
import com.cisco.cp.common.transport.CLITransportContent;
import com.cisco.cp.common.transport.TransportConfList;
import com.cisco.cp.common.transport.TransportConfigs;
import com.cisco.cp.common.transport.TransportConnector;
import com.cisco.cp.common.transport.TransportException;
import com.cisco.cp.common.transport.TransportResult;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.ui.WorkbenchException;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

public class SDMTelnetServiceTest {

    /**
     * These credentials and enable password match the device started in startDevice.
     */
    private static final TransportConfigs _CONFIGS =
            new TransportConfigs("127.0.0.1", false, "telnet", 0, "admin", "secret", "enable");

    private final SDMTelnetService _service = new SDMTelnetService();

    @BeforeClass
    public static void startDevice() throws Exception {
        // Listens on Telnet port 23 and on the other ports the device serves; this class uses
        // Telnet alone.
        new DeviceStandIn("admin", "secret", "enable").start();
    }

    /** The extension element of a plugin.xml with these attributes. */
    static IConfigurationElement element(Map<String, String> attributes) {
        // The proxy answers any call by looking up its first argument in the map, which serves
        // getAttribute(name); missing attributes read as null.
        return (IConfigurationElement) Proxy.newProxyInstance(IConfigurationElement.class.getClassLoader(),
                new Class<?>[] {IConfigurationElement.class}, (proxy, method, args) -> attributes.get(args[0]));
    }

    private static String responses(TransportResult result) {
        // Asserts success before reading, so a failure shows as a wrong code and not as a cast or
        // null error.
        assertEquals(0, result.getCode());
        return (String) ((CLITransportContent) result.getReturnedContent()).getResponses();
    }

    @Test
    public void configuresFromAttributes() throws Exception {
        // The plugin attributes override the secure flag and port 0 from the config list, as the
        // connector's toString shows.
        _service.setInitializationData(element(Map.of("isSecure", "true", "port", "2323")), null, null);
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        assertTrue(connector.toString(), connector.toString().contains("isSecure=true, protocol=telnet, port=2323"));
        _service.close(connector);
        try {
            // A protocol name given as the port is rejected, and the message quotes it.
            _service.setInitializationData(element(Map.of("port", "telnet")), null, null);
            fail();
        } catch (WorkbenchException expected) {
            assertTrue(expected.getMessage().contains("'telnet'"));
        }
    }

    @Test
    public void loadAndShutdown() throws Exception {
        CPPluginConnector connector = _service.load(new CPPluginConfigs("sdmtelnet", "telnet"));
        // A second service with other configs gets back the very connector the first load
        // returned.
        assertSame(connector, new SDMTelnetService().load(new CPPluginConfigs("other", "other")));
        // A newly built connector with the same arguments is refused; only the one from load shuts
        // down.
        assertFalse(_service.shutdown(new CPPluginConnector("sdmtelnet", "telnet")));
        assertTrue(_service.shutdown(connector));
    }

    @Test
    public void connectHoldsTheConnectorUntilCloseOrInvalidate() throws Exception {
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        // With a connector held, connect with no config list returns it again.
        assertSame(connector, _service.connect(null));
        assertEquals(0, _service.close(connector).getCode());
        assertTrue(connector != _service.connect(new TransportConfList(_CONFIGS)));
        assertEquals(0, _service.invalidate().getCode());
        // Nothing is held after the first invalidate, so the second returns null.
        assertNull(_service.invalidate());
    }

    @Test
    public void doExecRunsEachCommandAtThePrompt() throws Exception {
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        // Each command is echoed after the exec prompt and prints no output, so with hostname
        // Router the result is "Router#show diag\r\nRouter#show ver\r\n"; \S+ covers whatever
        // hostname another test left.
        String responses = responses(_service.doExec(connector, new CLITransportContent(new String[] {"show diag", "show ver"})));
        assertTrue(responses, responses.matches("(?s)\\S+#show diag\r\n\\S+#show ver\r\n"));
        _service.close(connector);
    }

    @Test
    public void doConfigChangesWhatDoExecShows() throws Exception {
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        // The prompt printed before the command still shows the old hostname, so only the ending
        // is fixed.
        assertTrue(responses(_service.doConfig(connector, new CLITransportContent("hostname telnet-test")))
                .endsWith("(config)#hostname telnet-test\r\n"));
        // The exec prompt now carries the new hostname, and the running configuration holds only
        // the hostname entry.
        assertEquals("telnet-test#show running-config\r\nhostname telnet-test\r\n",
                responses(_service.doExec(connector, new CLITransportContent("show running-config"))));
        _service.close(connector);
    }

    @Test
    public void doPerformanceTestRunsExecThenConfig() throws Exception {
        // The performance run sets the hostname to counterpoint in config mode, and a fresh
        // session's prompt shows it.
        String result = _service.doPerformanceTest(_CONFIGS, 1, false);
        assertTrue(result, result.contains("code=0") && result.contains("(config)#hostname counterpoint"));
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        assertTrue(responses(_service.doExec(connector, new CLITransportContent("show ver"))).startsWith("counterpoint#"));
        _service.close(connector);
    }

    @Test
    public void connectNeedsATelnetConfigAndTheCredentials() throws Exception {
        // A list with only an HTTP config gives no connector, and null comes back instead of an
        // exception.
        assertNull(_service.connect(new TransportConfList(
                new TransportConfigs("127.0.0.1", false, "http", 80, "admin", "secret", "enable"))));
        try {
            // The device prints "% Login invalid" and closes the session, so reading the prompt
            // after the password hits the end of the stream and fails with that text.
            _service.connect(new TransportConfList(
                    new TransportConfigs("127.0.0.1", false, "telnet", 0, "admin", "wrong", "enable")));
            fail();
        } catch (TransportException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Login invalid"));
        }
    }

    @Test
    public void commandsNeedAValidConnectorAndACommand() throws Exception {
        // An empty host makes both calls return code 1 with the setup message instead of throwing.
        TransportConnector invalid = new TransportConnector("", false, "telnet", 23, "admin", "secret", "enable");
        CLITransportContent content = new CLITransportContent("show ver");
        for (TransportResult result : new TransportResult[] {_service.doExec(invalid, content),
                _service.doConfig(invalid, content)}) {
            assertEquals(1, result.getCode());
            assertEquals("Check your transport setup!", result.getMessage());
        }
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        try {
            // With a valid connector, a missing command throws instead of returning a result code.
            _service.doExec(connector, new CLITransportContent((String) null));
            fail();
        } catch (TransportException expected) {
            assertEquals("Specify a command first!", expected.getMessage());
        }
        _service.close(connector);
    }
}
