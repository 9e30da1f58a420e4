package com.cisco.cp.common.transport;

import java.util.Arrays;

/**
 * A lone command or an array of commands, and after a call the device's responses to them: one
 * text, or a map of each command to its response.
 */
public class CLITransportContent implements TransportContent {

    private String _command;

    private String[] _commands;

    private Object _responses;

    public CLITransportContent(String command) {
        _command = command;
    }

    public CLITransportContent(String[] commands) {
        _commands = commands;
    }

    public CLITransportContent(String[] commands, Object responses) {
        _commands = commands;
        _responses = responses;
    }

    public String getCommand() {
        return _command;
    }

    public String[] getCommands() {
        return _commands;
    }

    public Object getResponses() {
        return _responses;
    }

    public String toString() {
        return "CLITransportContent[commands=" + (null == _commands ? _command : Arrays.toString(_commands))
                + ", responses=" + _responses + "]";
    }
}
