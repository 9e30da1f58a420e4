/*
 * Talks to one device's MBean server over JMX. connect opens the connector stored in
 * _jmxConnector, and every other call reuses it, so connect must come first and close ends the
 * session. get and getCUEAllConfig read attribute values into a new JMXTransportContent through
 * read, and set writes the content's entries one at a time. send and receive are set and get with
 * their JMX and I/O exceptions wrapped in a TransportException. Successful calls answer code 0,
 * and failures arrive as exceptions rather than as result codes.
 */
package com.cisco.cp.transport.libs.connector.jmxrmi;

import com.cisco.cp.common.transport.JMXTransportContent;
import com.cisco.cp.common.transport.TransportContent;
import com.cisco.cp.common.transport.TransportException;
import com.cisco.cp.common.transport.TransportResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The application's JMX client: reads and writes a device's MBean attributes over JMX on RMI. Every
 * call answers code 0 with the request and the content read or written.
 */
public class JMXRmiTransportService {

    /**
     * The device's configuration MBean: its attributes are the running configuration's entries.
     */
    public static final String CONFIG_MBEAN_NAME = "device:type=Configuration";

    /**
     * Null until connect succeeds; every other method dereferences it.
     */
    private JMXConnector _jmxConnector = null;

    /**
     * Opens a connector to service:jmx:PROTOCOL://HOST/jndi/rmi://NAMINGHOST/jmxrmi with the
     * credentials; the naming host's RMI registry is on its standard port.
     */
    public void connect(String protocol, String host, String namingHost, String username, String password)
            throws IOException {
        JMXServiceURL serviceURL =
                new JMXServiceURL("service:jmx:" + protocol + "://" + host + "/jndi/rmi://" + namingHost + "/jmxrmi");
        // Credentials go in as a username and password array under the standard JMX credentials
        // key.
        _jmxConnector = JMXConnectorFactory.connect(serviceURL,
                Map.of(JMXConnector.CREDENTIALS, new String[] {username, password}));
    }

    /**
     * Reads the attributes that the content names.
     */
    public TransportResult get(JMXTransportContent transportContent) throws JMException, IOException {
        // Only the keys of the request are used and its values are ignored; with Host's content
        // {hostname=example-rmi}, this returns the current hostname.
        return new TransportResult(0, transportContent,
                read(transportContent.getMBeanName(), transportContent.getAttributes().keySet()));
    }

    /**
     * Writes the attributes of the content.
     */
    public TransportResult set(JMXTransportContent transportContent) throws JMException, IOException {
        // A malformed name throws MalformedObjectNameException, a JMException, which send wraps.
        ObjectName mbeanName = new ObjectName(transportContent.getMBeanName());
        MBeanServerConnection connection = _jmxConnector.getMBeanServerConnection();
        // Attributes are written one at a time, so a failure partway leaves the earlier ones
        // written.
        for (Map.Entry<String, Object> attribute : transportContent.getAttributes().entrySet()) {
            connection.setAttribute(mbeanName, new Attribute(attribute.getKey(), attribute.getValue()));
        }
        // The request is returned as the returned content too; the written values are not read
        // back.
        return new TransportResult(0, transportContent, transportContent);
    }

    public TransportResult send(TransportContent transportContent) throws TransportException {
        try {
            return set((JMXTransportContent) transportContent);
        } catch (JMException | IOException exp) {
            throw new TransportException(exp);
        }
    }

    public TransportResult receive(TransportContent transportContent) throws TransportException {
        try {
            return get((JMXTransportContent) transportContent);
        } catch (JMException | IOException exp) {
            throw new TransportException(exp);
        }
    }

    /**
     * Reads every attribute of the configuration MBean.
     */
    public TransportResult getCUEAllConfig() throws JMException, IOException {
        List<String> attributeNames = new ArrayList<>();
        for (MBeanAttributeInfo attributeInfo : _jmxConnector.getMBeanServerConnection()
                .getMBeanInfo(new ObjectName(CONFIG_MBEAN_NAME)).getAttributes()) {
            attributeNames.add(attributeInfo.getName());
        }
        // The cast picks the constructor that takes two contents, since a bare null would also fit
        // the one that takes a message.
        return new TransportResult(0, (TransportContent) null, read(CONFIG_MBEAN_NAME, attributeNames));
    }

    public TransportResult close() throws TransportException {
        try {
            _jmxConnector.close();
        } catch (IOException exp) {
            throw new TransportException(exp);
        }
        // A code-only result, with no message or content.
        return new TransportResult(0);
    }

    private JMXTransportContent read(String mbeanName, Iterable<String> attributeNames)
            throws JMException, IOException {
        ObjectName objectName = new ObjectName(mbeanName);
        MBeanServerConnection connection = _jmxConnector.getMBeanServerConnection();
        // Keeps the order of iteration: key order for get, and the order of the MBean info for
        // getCUEAllConfig.
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (String attributeName : attributeNames) {
            // One remote getAttribute per name; the first failure aborts the whole read, and
            // nothing is returned.
            attributes.put(attributeName, connection.getAttribute(objectName, attributeName));
        }
        return new JMXTransportContent(mbeanName, attributes);
    }
}
