package com.priritor.samlwrapper.api.tracker.formatter;

/**
 * Formats tracker messages as slf4j does: each {} takes the next argument, a trailing Throwable is handed back
 * separately.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    public static FormattingTuple arrayFormat(String messagePattern, Object[] args) {
        org.slf4j.helpers.FormattingTuple tuple = org.slf4j.helpers.MessageFormatter.arrayFormat(messagePattern, args);
        return new FormattingTuple(tuple.getMessage(), tuple.getThrowable());
    }
}
