package com.cisco.cp.common.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    /**
     * The title, then the exception's stack trace, as one text.
     */
    public static String exGetStackTrace(Throwable exception, String title) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        return title + System.lineSeparator() + stackTrace;
    }
}
