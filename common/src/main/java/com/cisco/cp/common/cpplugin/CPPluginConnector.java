package com.cisco.cp.common.cpplugin;

/**
 * The handle that a plug-in's load gives back and its shutdown takes.
 */
public class CPPluginConnector {

    private final String _name;

    private final String _alias;

    public CPPluginConnector(String name, String alias) {
        _name = name;
        _alias = alias;
    }

    public String toString() {
        return "CPPluginConnector[name=" + _name + ", alias=" + _alias + "]";
    }
}
