/*
 * Runs the JMX-over-RMI transport service against a DeviceStandIn started once for the class,
 * which keeps one running configuration that HTTP and JMX both read and write. The tests cover
 * loading and shutdown, the connector that connect keeps until close or invalidate, reading and
 * writing configuration attributes, and the error codes and exceptions for bad setup. Some tests
 * first set a value over the device's HTTP side and then read it through the service, so each test
 * checks the value it wrote itself and never the starting hostname.
 */
package com.cisco.cp.transport.ext.jmxrmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.cp.common.cpplugin.CPPluginConfigs;
import com.cisco.cp.common.cpplugin.CPPluginConnector;
import com.cisco.cp.common.transport.JMXTransportContent;
import com.cisco.cp.common.transport.TransportConfList;
import com.cisco.cp.common.transport.TransportConfigs;
import com.cisco.cp.common.transport.TransportConnector;
import com.cisco.cp.common.transport.TransportException;
import com.cisco.cp.common.transport.TransportResult;
import com.cisco.cp.transport.libs.connector.jmxrmi.JMXRmiTransportService;
import com.cisco.cpnm.ui.CNAHttpCliService;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.ui.WorkbenchException;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DeviceStandIn;

public class JMXRmiServiceTest {

    /**
     * These credentials match the ones the device is started with in startDevice, so connect with
     * this list logs in.
     */
    private static final TransportConfigs _CONFIGS =
            new TransportConfigs("127.0.0.1", "127.0.0.1", true, "rmi", 0, "admin", "secret");

    /**
     * JUnit 4 builds a new test instance for each test method, so the port set in
     * configuresFromAttributes does not carry over into other tests.
     */
    private final JMXRmiService _service = new JMXRmiService();

    @BeforeClass
    public static void startDevice() throws Exception {
        // Binds HTTP on port 80, Telnet on 23 and the RMI registry on 1099 on the loopback
        // interface, with the hostname entry set to Router at construction.
        new DeviceStandIn("admin", "secret", "enable").start();
    }

    /** The extension element of a plugin.xml with these attributes. */
    static IConfigurationElement element(Map<String, String> attributes) {
        // The proxy answers any call by looking up its first argument in the map, which serves
        // getAttribute(name); an attribute missing from the map reads as null.
        return (IConfigurationElement) Proxy.newProxyInstance(IConfigurationElement.class.getClassLoader(),
                new Class<?>[] {IConfigurationElement.class}, (proxy, method, args) -> attributes.get(args[0]));
    }

    /** What the device's HTTP side answers to a command. */
    private static String http(String command) throws Exception {
        CNAHttpCliService cliService = new CNAHttpCliService();
        // connect makes one GET of the device root over HTTP on port 80 and fails unless the
        // credentials are accepted.
        cliService.connect("http", "127.0.0.1", "admin", "secret", null);
        // The device turns a path such as /config/hostname/x into the config line "hostname x",
        // and an /exec/ path into an exec command whose console output is returned.
        return cliService.doExecCommands("admin", "secret", null, "127.0.0.1", false, new String[] {command}, 1);
    }

    private static JMXTransportContent config(Map<String, Object> attributes) {
        // Addresses the service's configuration MBean; the map values are what to write, and for
        // reads only the keys matter.
        return new JMXTransportContent(JMXRmiTransportService.CONFIG_MBEAN_NAME, attributes);
    }

    private static Object returned(TransportResult result, String attribute) {
        // Asserts success first, so a failed call is reported as a wrong code and not as a null
        // attribute.
        assertEquals(0, result.getCode());
        return ((JMXTransportContent) result.getReturnedContent()).getAttributes().get(attribute);
    }

    @Test
    public void configuresFromAttributes() throws Exception {
        // The port from the plugin attributes replaces port 0 from the config list, as the
        // connector's toString shows.
        _service.setInitializationData(element(Map.of("port", "3099")), null, null);
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        assertTrue(connector.toString(), connector.toString().contains("protocol=rmi, port=3099"));
        _service.close(connector);
        try {
            // A port that is not a number is rejected at configuration time, and the message
            // quotes the bad value.
            _service.setInitializationData(element(Map.of("port", "x")), null, null);
            fail();
        } catch (WorkbenchException expected) {
            assertTrue(expected.getMessage().contains("'x'"));
        }
    }

    @Test
    public void loadAndShutdown() throws Exception {
        CPPluginConnector connector = _service.load(new CPPluginConfigs("jmxrmi", "rmi"));
        // A second service with other configs gets back the very connector the first load
        // returned.
        assertSame(connector, new JMXRmiService().load(new CPPluginConfigs("other", "other")));
        // A newly built connector with the same name and protocol is refused; only the one
        // returned by load shuts down.
        assertFalse(_service.shutdown(new CPPluginConnector("jmxrmi", "rmi")));
        assertTrue(_service.shutdown(connector));
    }

    @Test
    public void connectHoldsTheConnectorUntilCloseOrInvalidate() throws Exception {
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        // Once a connector is held, connect with no config list returns it again.
        assertSame(connector, _service.connect(null));
        assertEquals(0, _service.close(connector).getCode());
        // After close, connect builds a new connector instead of returning the closed one.
        assertTrue(connector != _service.connect(new TransportConfList(_CONFIGS)));
        assertEquals(0, _service.invalidate().getCode());
        // With nothing held any more, invalidate returns null instead of a result.
        assertNull(_service.invalidate());
    }

    @Test
    public void getAllConfigsReadsTheRunningConfig() throws Exception {
        // Sets the hostname over HTTP so that the value read over JMX can only come from the
        // device's running configuration.
        http("/config/hostname/all-configs");
        TransportResult result = _service.getAllConfigs(_service.connect(new TransportConfList(_CONFIGS)));
        assertEquals("all-configs", returned(result, "hostname"));
    }

    @Test
    public void getReadsTheNamedAttributes() throws Exception {
        http("/config/hostname/get-test");
        http("/config/banner/hello");
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        // Empty values name the attributes to read; banner exists only because the HTTP call above
        // created it.
        TransportResult result = _service.get(connector, config(Map.of("hostname", "", "banner", "")));
        assertEquals("get-test", returned(result, "hostname"));
        assertEquals("hello", returned(result, "banner"));
    }

    @Test
    public void setWritesTheAttributes() throws Exception {
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        assertEquals(0, _service.set(connector, config(Map.of("hostname", "set-test", "banner", "welcome"))).getCode());
        TransportResult result = _service.get(connector, config(Map.of("hostname", "", "banner", "")));
        assertEquals("set-test", returned(result, "hostname"));
        assertEquals("welcome", returned(result, "banner"));
        // The HTTP exec view lists the running configuration, which shows that the JMX write
        // changed the device and not just a copy held by the service.
        assertTrue(http("/exec/show/running-config").contains("hostname set-test"));
    }

    @Test
    public void sendThenReceive() throws Exception {
        TransportConnector connector = _service.connect(new TransportConfList(_CONFIGS));
        // The value written by send is read back by receive over the same connector.
        _service.send(connector, config(Map.of("hostname", "sent")));
        assertEquals("sent", returned(_service.receive(connector, config(Map.of("hostname", ""))), "hostname"));
    }

    @Test
    public void doPerformanceTestReadsAllConfigs() {
        // Connects, reads all configs once and reports the outcome as text holding the result code
        // and the attributes.
        String result = _service.doPerformanceTest(_CONFIGS, 1, false);
        assertTrue(result, result.contains("code=0") && result.contains("hostname="));
    }

    @Test
    public void callsNeedAValidConnector() throws Exception {
        // Built directly rather than by connect, so the service holds no connection for it and
        // each call below returns code 2.
        TransportConnector invalid = new TransportConnector("127.0.0.1", true, "rmi", 0, "admin", "secret", null);
        assertEquals(2, _service.getAllConfigs(invalid).getCode());
        assertEquals(2, _service.get(invalid, config(Map.of("hostname", ""))).getCode());
        assertEquals(2, _service.set(invalid, config(Map.of("hostname", "never"))).getCode());
    }

    @Test
    public void connectNeedsAnRmiConfigAndTheCredentials() throws Exception {
        // A list with only an HTTP config gives no connector, and null comes back instead of an
        // exception.
        assertNull(_service.connect(new TransportConfList(
                new TransportConfigs("127.0.0.1", false, "http", 80, "admin", "secret", "enable"))));
        try {
            // The device's JMX authenticator throws SecurityException on the wrong password, and
            // the service raises it as the cause of a TransportException.
            _service.connect(new TransportConfList(
                    new TransportConfigs("127.0.0.1", "127.0.0.1", true, "rmi", 0, "admin", "wrong")));
            fail();
        } catch (TransportException expected) {
            assertTrue(expected.getCause() instanceof SecurityException);
        }
    }
}
