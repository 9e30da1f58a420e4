/*
 * Brings up the device, passes host and credentials as system properties, and runs Host.main with
 * standard output captured, then checks the printed lines. Each connector must carry its
 * plugin.xml port and security despite the port 0 configs, each CLI transport must echo its
 * hostname config, the JMX receive must return content, and each of the three transports must shut
 * down with true.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import stubs.DeviceStandIn;

public class HostTest {

    @Test
    public void createsEachTransportFromItsPluginXmlAndDrivesIt() throws Exception {
        new DeviceStandIn("admin", "secret", "enable").start();
        System.setProperty("host", "127.0.0.1");
        System.setProperty("username", "admin");
        System.setProperty("password", "secret");
        System.setProperty("enablePassword", "enable");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so every println has reached the buffer when main returns.
        System.setOut(new PrintStream(printed, true));
        try {
            Host.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String output = printed.toString();
        // Each connector carries the attributes of its plugin.xml.
        assertTrue(output, output.contains("connect: TransportConnector[host=127.0.0.1, isSecure=false, protocol=http, port=80,"));
        assertTrue(output, output.contains("connect: TransportConnector[host=127.0.0.1, isSecure=true, protocol=rmi, port=2099,"));
        assertTrue(output, output.contains("connect: TransportConnector[host=127.0.0.1, isSecure=false, protocol=telnet, port=23,"));
        assertTrue(output, output.contains("(config)#hostname example-http"));
        assertTrue(output, output.contains("(config)#hostname example-telnet"));
        assertTrue(output, output.contains("receive: TransportResult[code=0, message=null, content=JMXTransportContent"));
        // Three occurrences split the text into four pieces. The last piece is the line separator
        // that println adds, so split does not drop it as an empty trailing piece.
        assertEquals(output, 3, output.split("shutdown: true").length - 1);
    }
}
