/*
 * The host's part, as the application does it, and no more: an Eclipse extension registry without
 * OSGi reads each plugin.xml on the class path and creates each transport from its extension, which
 * hands the transport its attributes. Then each transport is driven against the device at -Dhost,
 * with the credentials -Dusername, -Dpassword and -DenablePassword, and each result is printed.
 */
package example;

import com.cisco.cp.common.cpplugin.CPPluginConfigs;
import com.cisco.cp.common.cpplugin.CPPluginConnector;
import com.cisco.cp.common.transport.CLITransportContent;
import com.cisco.cp.common.transport.CLITransportFunctions;
import com.cisco.cp.common.transport.JMXTransportContent;
import com.cisco.cp.common.transport.JMXTransportFunctions;
import com.cisco.cp.common.transport.TransportConfList;
import com.cisco.cp.common.transport.TransportConfigs;
import com.cisco.cp.common.transport.TransportConnector;
import com.cisco.cp.common.transport.TransportFunctions;
import com.cisco.cp.transport.libs.connector.jmxrmi.JMXRmiTransportService;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;

public class Host {

    public static void main(String[] args) throws Exception {
        // The registry is created with this as its master token, and each addContribution below
        // must pass the same object.
        Object masterToken = new Object();
        // A strategy without storage directories, so no registry cache is read or written.
        IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), masterToken, null);
        for (URL pluginXml : Collections.list(Host.class.getClassLoader().getResources("plugin.xml"))) {
            try (InputStream in = pluginXml.openStream()) {
                // false: the contribution is not persisted. Naming the contributor by the file's
                // URL keeps each plugin.xml a separate contributor.
                registry.addContribution(in, ContributorFactorySimple.createContributor(pluginXml.toString()), false,
                        pluginXml.toString(), null, masterToken);
            }
        }

        // Each property is null when it is not given on the command line.
        String host = System.getProperty("host");
        String username = System.getProperty("username");
        String password = System.getProperty("password");
        String enablePassword = System.getProperty("enablePassword");
        // Port 0: each transport keeps the port of its plugin.xml.
        TransportConfList transportConfList = new TransportConfList(
                new TransportConfigs(host, false, "http", 0, username, password, enablePassword),
                new TransportConfigs(host, false, "telnet", 0, username, password, enablePassword),
                new TransportConfigs(host, host, true, "rmi", 0, username, password));

        // One element per transport; its protocol attribute serves as the plug-in name and alias
        // in load.
        for (IConfigurationElement element : registry.getConfigurationElementsFor("com.cisco.cp.common.transports")) {
            String protocol = element.getAttribute("protocol");
            // Eclipse instantiates the class and passes this element to setInitializationData,
            // which is how the transport gets its attributes.
            TransportFunctions transport = (TransportFunctions) element.createExecutableExtension("class");
            System.out.println("== " + element.getAttribute("class"));
            CPPluginConnector cppluginConnector = transport.load(new CPPluginConfigs(protocol, protocol));
            print("load", cppluginConnector);
            // Every transport gets the same list and takes the config of its own protocol.
            TransportConnector connector = transport.connect(transportConfList);
            print("connect", connector);
            if (transport instanceof CLITransportFunctions cli) {
                // The HTTP transport takes a command as a URL path.
                boolean http = "http".equals(protocol);
                // Two exec commands, so getRawResponses below answers a map with two entries.
                CLITransportContent exec = new CLITransportContent(
                        http ? new String[] {"/exec/show/ver", "/exec/show/diag/CR"} : new String[] {"show ver", "show diag"});
                CLITransportContent config = new CLITransportContent(
                        http ? "/config/hostname/example-http" : "hostname example-" + protocol);
                print("doExec", cli.doExec(connector, exec));
                print("doConfig", cli.doConfig(connector, config));
                // Reuses the exec content with isExec true.
                print("getRawResponses", cli.getRawResponses(connector, exec, true));
                print("send", cli.send(connector, exec));
                print("receive", cli.receive(connector, exec));
            } else if (transport instanceof JMXTransportFunctions jmx) {
                // One content serves four calls: get reads the hostname attribute, while set and
                // send write example-rmi to it.
                JMXTransportContent hostname =
                        new JMXTransportContent(JMXRmiTransportService.CONFIG_MBEAN_NAME, Map.of("hostname", "example-rmi"));
                print("getAllConfigs", jmx.getAllConfigs(connector));
                print("get", jmx.get(connector, hostname));
                print("set", jmx.set(connector, hostname));
                print("send", jmx.send(connector, hostname));
                print("receive", jmx.receive(connector, hostname));
            }
            // Close releases the connector before invalidate; shutdown takes the connector that
            // load returned, not the one from connect.
            print("close", transport.close(connector));
            print("invalidate", transport.invalidate());
            print("shutdown", transport.shutdown(cppluginConnector));
        }
    }

    private static void print(String call, Object result) {
        System.out.println(call + ": " + result);
    }
}
