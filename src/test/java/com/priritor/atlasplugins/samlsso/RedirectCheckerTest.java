package com.priritor.atlasplugins.samlsso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.util.List;

import org.junit.jupiter.api.Test;

class RedirectCheckerTest {

    private static final List<String> BLOCKED = List.of("javascript:", "%5C");

    private static String redirect(String relayState) {
        return RedirectChecker.getRedirectURL(BLOCKED, false, "https://host/jira/", "/jira", relayState,
                "/jira/default", AuthenticationTracker.createDummy());
    }

    @Test
    void refusesBlockedStringsAndForeignUrls() {
        assertEquals("/jira/default", redirect("JavaScript:alert(1)"));
        assertEquals("/jira/default", redirect("https://evil.example/jira/"));
        assertEquals("/jira/default", redirect("//evil.example/x"));
        assertEquals("https://host/jira/browse/X-1", redirect("https://host/jira/browse/X-1"));
    }

    @Test
    void putsRelativePathsBelowTheBaseUrl() {
        assertEquals("/jira/browse/X-1", redirect("/browse/X-1"));
        assertEquals("/jira/browse/X-1", redirect("/jira/browse/X-1"));
        assertEquals("/browse/X-1", RedirectChecker.adjustOsDestinationIfNecessary("%2Fbrowse%2FX-1"));
    }
}
