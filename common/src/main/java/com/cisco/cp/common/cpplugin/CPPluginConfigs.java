package com.cisco.cp.common.cpplugin;

/**
 * What the application hands to a plug-in's load: the plug-in's name and alias.
 */
public class CPPluginConfigs {

    private final String _name;

    private final String _alias;

    public CPPluginConfigs(String name, String alias) {
        _name = name;
        _alias = alias;
    }

    public String getName() {
        return _name;
    }

    public String getAlias() {
        return _alias;
    }
}
