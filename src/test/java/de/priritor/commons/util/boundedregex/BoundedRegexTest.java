package de.priritor.commons.util.boundedregex;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BoundedRegexTest {
    // backtracks for many seconds without a time limit
    private static final String CATASTROPHIC = "(.*a){30}";
    private static final String MANY_AS = "a".repeat(29);

    @Test
    void matchesWholeInputAndGivesUpAfterTimeLimit() throws Exception {
        assertTrue(BoundedRegex.matches(".*/secure/.*", "https://jira/secure/Dashboard.jspa", 1000));
        assertFalse(BoundedRegex.matches("/secure/", "https://jira/secure/Dashboard.jspa", 1000));

        long start = System.currentTimeMillis();
        assertThrows(TimeoutExceededException.class, () -> BoundedRegex.matches(CATASTROPHIC, MANY_AS, 200));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    void firstMatchingRegexOfListIsApplied() {
        List<RegexAndReplacement> list = List.of(
                new RegexAndReplacement("(.*)@other\\.com", "$1"),
                new RegexAndReplacement("(.*)@example\\.com", "$1"),
                new RegexAndReplacement(".*", "fallback"));

        RegexAndReplacementResult result = RegexAndReplacement.apply("jdoe@example.com", list);

        assertTrue(result.success);
        assertEquals("jdoe", result.result);
        assertEquals(1, result.index);
        assertEquals(-1, RegexAndReplacement.apply("jdoe", list.subList(0, 2)).index);
    }

    @Test
    void regexThatTimesOutFailsTheList() {
        RegexAndReplacementResult result = RegexAndReplacement.apply(MANY_AS, List.of(new RegexAndReplacement(CATASTROPHIC, "x")));

        assertFalse(result.success);
        assertEquals(0, result.index);
    }
}
