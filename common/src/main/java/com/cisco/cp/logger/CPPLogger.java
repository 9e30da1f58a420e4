package com.cisco.cp.logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named logger: debug goes to standard output, error to standard error. start notes when a step
 * began; stop and abort print how long it took.
 */
public class CPPLogger {

    private final String _name;

    private final Map<String, Long> _starts = new ConcurrentHashMap<>();

    public CPPLogger(String name) {
        _name = name;
    }

    public void debug(String message) {
        System.out.println(_name + ": " + message);
    }

    public void error(String message) {
        System.err.println(_name + ": " + message);
    }

    public void start(String step) {
        _starts.put(step, System.currentTimeMillis());
    }

    public void stop(String step) {
        debug(step + " took " + elapsed(step) + " ms");
    }

    public void abort(String step) {
        debug(step + " aborted after " + elapsed(step) + " ms");
    }

    private long elapsed(String step) {
        Long started = _starts.remove(step);
        return null == started ? 0 : System.currentTimeMillis() - started;
    }
}
