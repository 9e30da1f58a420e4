package com.cisco.cp.logger;

/**
 * A transport's monitor. The transports only declare one.
 */
public class CPPMonitor {
}
