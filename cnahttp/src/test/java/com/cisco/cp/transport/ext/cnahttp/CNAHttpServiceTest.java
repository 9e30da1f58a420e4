/*
 * Checks CNAHttpService against the device that startDevice brings up once for the whole class,
 * using the same credentials as _CONFIGS. JUnit creates a new test object for each test method, so
 * every test gets its own fresh _service. The tests cover taking port and security from plugin.xml
 * attributes, plug-in load and shutdown, how long connect keeps its connector, the exec, config
 * and raw-response calls, and the performance test. They also check how the service answers a
 * missing HTTP config, an unreachable host, an invalid connector and a null command. exec runs
 * commands so a test can read device state back after a change.
 */
package com.cisco.cp.transport.ext.cnahttp;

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

public class CNAHttpServiceTest {

    /**
     * Port 0 here: configuresFromAttributes shows port=8080 in the connector when the attribute
     * says 8080, so the connector's port does not come from this config.
     */
    private static final TransportConfigs _CONFIGS =
            new TransportConfigs("127.0.0.1", false, "http", 0, "admin", "secret", "enable");

    /**
     * A new instance for each test, so attributes set by setInitializationData in one test do not
     * reach the others.
     */
    private final CNAHttpService _service = new CNAHttpService();

    @BeforeClass
    public static void startDevice() throws Exception {
        // The credentials must match those in _CONFIGS, or the calls in every test would be
        // refused.
        new DeviceStandIn("admin", "secret", "enable").start();
    }

    /** The extension element of a plugin.xml with these attributes. */
    static IConfigurationElement element(Map<String, String> attributes) {
        // The proxy answers every method with the attribute map's entry for its first argument, so
        // getAttribute("port") gives "8080", and an attribute that is not in the map gives null.
        return (IConfigurationElement) Proxy.newProxyInstance(IConfigurationElement.class.getClassLoader(),
                new Class<?>[] {IConfigurationElement.class}, (proxy, method, args) -> attributes.get(args[0]));
    }

    private TransportResult exec(String... commands) throws TransportException {
        // Calls connect again for each exec. While the service holds a connector, connect hands
        // that same one back (see connectHoldsTheConnectorUntilCloseOrInvalidate), so reading back
        // does not open a second one.
        return _service.doExec(_service.connect(new TransportConfList(_CONFIGS)), new CLITransportContent(commands));
    }

    @Test
    public void configuresFromAttributes() throws Exception {
        // Attributes are set before connect; the connector built afterwards carries isSecure=true
        // and port=8080 even though _CONFIGS says false and 0.
        _service.setInitializationData(element(Map.of("isSecure", "true", "port", "8080")), null, null);
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        assertTrue(connector.toString(), connector.toString().contains("isSecure=true, protocol=http, port=8080"));
        try {
            // A port that is not a number is rejected with a WorkbenchException whose message
            // quotes the bad value.
            _service.setInitializationData(element(Map.of("port", "eighty")), null, null);
            fail();
        } catch (WorkbenchException expected) {
            assertTrue(expected.getMessage().contains("'eighty'"));
        }
    }

    @Test
    public void loadAndShutdown() throws Exception {
        CPPluginConnector connector = _service.load(new CPPluginConfigs("cnahttp", "http"));
        // A second, separate service loaded under another name returns the identical connector
        // object, so the loaded connector is shared between instances.
        assertSame(connector, new CNAHttpService().load(new CPPluginConfigs("other", "other")));
        // A new connector with the same name and alias is refused, so shutdown goes by identity
        // and not by field values.
        assertFalse(_service.shutdown(new CPPluginConnector("cnahttp", "http")));
        assertTrue(_service.shutdown(connector));
    }

    @Test
    public void connectHoldsTheConnectorUntilCloseOrInvalidate() throws Exception {
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        // Even a null list gives back the held connector, so the list is not read while a
        // connector is held.
        assertSame(connector, _service.connect(null));
        assertEquals(0, _service.close(connector).getCode());
        TransportConnector next = _service.connect(new TransportConfList(_CONFIGS));
        // After close, the next connect builds a new connector.
        assertTrue(next != connector);
        assertEquals(0, _service.invalidate().getCode());
        // A second invalidate finds nothing held and returns null instead of a result.
        assertNull(_service.invalidate());
    }

    @Test
    public void doExecRunsTheCommandsOnTheDevice() throws Exception {
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        // HTTP commands are URL paths; the reply text ends with the device echoing the prompt and
        // "show ver".
        TransportResult result = _service.doExec(connector, new CLITransportContent("/exec/show/ver"));
        assertEquals(0, result.getCode());
        assertTrue(((String) ((CLITransportContent) result.getReturnedContent()).getResponses()).endsWith("#show ver\r\n"));
    }

    @Test
    public void doConfigChangesTheRunningConfig() throws Exception {
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        // The path /config/hostname/http-test sets the hostname, which running-config then shows.
        assertEquals(0, _service.doConfig(connector, new CLITransportContent("/config/hostname/http-test")).getCode());
        assertTrue(exec("/exec/show/running-config").toString().contains("hostname http-test"));
    }

    @Test
    public void getRawResponsesMapsEachCommandToItsReply() throws Exception {
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        String[] commands = {"/exec/show/diag/CR", "/exec/show/ver"};
        // With isExec true, the responses are a map keyed by each command string exactly as
        // passed.
        Map<?, ?> responses = (Map<?, ?>) ((CLITransportContent) _service
                .getRawResponses(connector, new CLITransportContent(commands), true).getReturnedContent()).getResponses();
        assertEquals(2, responses.size());
        assertTrue(((String) responses.get(commands[0])).endsWith("#show diag\r\n"));
        assertTrue(((String) responses.get(commands[1])).endsWith("#show ver\r\n"));
    }

    @Test
    public void doPerformanceTestRunsExecThenConfig() throws Exception {
        // One execution, without closing first; the returned text holds a code=0 result and the
        // config echo for hostname counterpoint.
        String result = _service.doPerformanceTest(_CONFIGS, 1, false);
        assertTrue(result, result.contains("code=0") && result.contains("(config)#hostname counterpoint"));
        assertTrue(exec("/exec/show/running-config").toString().contains("hostname counterpoint"));
    }

    @Test
    public void connectNeedsAnHttpConfigAndADevice() throws Exception {
        // A list holding only a telnet config gives null rather than an exception.
        assertNull(_service.connect(new TransportConfList(
                new TransportConfigs("127.0.0.1", false, "telnet", 23, "admin", "secret", "enable"))));
        TransportConfigs nobody = new TransportConfigs("127.0.0.2", false, "http", 0, "admin", "secret", "enable");
        try {
            _service.connect(new TransportConfList(nobody));
            fail();
        } catch (TransportException expected) {
        }
        // doPerformanceTest never throws; on a fresh service it answers the text "null" when it
        // cannot reach the device.
        assertEquals("null", new CNAHttpService().doPerformanceTest(nobody, 1, false));
    }

    @Test
    public void commandsNeedAValidConnectorAndACommand() throws Exception {
        // The host is null, so validate fails even though the port is 80.
        TransportConnector invalid = new TransportConnector(null, false, "http", 80, "admin", "secret", "enable");
        CLITransportContent content = new CLITransportContent("/exec/show/ver");
        for (TransportResult result : new TransportResult[] {_service.doExec(invalid, content),
                _service.doConfig(invalid, content), _service.getRawResponses(invalid, content, true)}) {
            // An invalid connector gives code 1 and a message instead of an exception, for each of
            // the three calls.
            assertEquals(1, result.getCode());
            assertEquals("Check your transport setup!", result.getMessage());
        }
        try {
            // The cast passes a one-element array holding null, so the content has a commands
            // array whose only entry is null.
            exec((String) null);
            fail();
        } catch (TransportException expected) {
            assertEquals("Specify a command first!", expected.getMessage());
        }
    }
}
