package com.priritor.samlwrapper.api.tracker.formatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class MessageFormatterTest {

    @Test
    void fillsPlaceholdersAndHandsBackTrailingException() {
        IllegalStateException ex = new IllegalStateException("boom");
        FormattingTuple tuple = MessageFormatter.arrayFormat("User {} not found in {}", new Object[] {"alice", "crowd", ex});
        assertEquals("User alice not found in crowd", tuple.getMessage());
        assertSame(ex, tuple.getThrowable());
    }
}
