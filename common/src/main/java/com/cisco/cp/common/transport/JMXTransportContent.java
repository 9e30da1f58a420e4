/*
 * One type serves both directions: as a request its keys name attributes to read, or its entries
 * the values to write; as a result it holds what was read.
 */
package com.cisco.cp.common.transport;

import java.util.Map;

/**
 * An MBean's name and a map of its attributes to their values.
 */
public class JMXTransportContent implements TransportContent {

    private final String _mbeanName;

    /**
     * Kept as passed in; it is not copied.
     */
    private final Map<String, Object> _attributes;

    public JMXTransportContent(String mbeanName, Map<String, Object> attributes) {
        _mbeanName = mbeanName;
        _attributes = attributes;
    }

    public String getMBeanName() {
        return _mbeanName;
    }

    public Map<String, Object> getAttributes() {
        return _attributes;
    }

    public String toString() {
        return "JMXTransportContent[mbean=" + _mbeanName + ", attributes=" + _attributes + "]";
    }
}
