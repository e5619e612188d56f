package com.g1.doc1.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a log record on one line: date and time, level, logger, message,
 * then the parameters if any, then a stack trace if one was thrown.
 */
public class ArchiveStyleLogFormatter extends Formatter {
    public String format(LogRecord record) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
        buffer.append(' ').append(record.getLevel().getName());
        buffer.append(' ').append(record.getLoggerName());
        buffer.append(' ').append(record.getMessage());
        Object[] parameters = record.getParameters();
        if ((parameters != null) && (parameters.length > 0)) {
            buffer.append(' ').append(Arrays.asList(parameters));
        }
        buffer.append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            buffer.append(trace);
        }
        return buffer.toString();
    }
}
