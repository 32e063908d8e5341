package com.priritor.atlasplugins.samlsso.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priritor.atlasplugins.samlsso.ImmutableLoginInformation;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.tracker.activeobjects.ActiveObjectAuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.tracker.activeobjects.AoAuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository.OrderBy;

import host.common.HostActiveObjects;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AuthenticationTrackerRepositoryTest {

    private final HostActiveObjects activeObjects = new HostActiveObjects();
    private final AuthenticationTrackerRepository repository = new ActiveObjectAuthenticationTrackerRepository(
            new ReadOnlyModeDetector(), activeObjects, (to, subject, body) -> { });

    @Test
    void storesATrackerAndFindsItByIdAndBySamlRequestId() {
        AuthenticationTracker tracker = repository.create();
        tracker.setSamlRequestId("_request1");
        tracker.setUserId("alice");
        tracker.setStatus(Status.LOGGED_IN);
        tracker.setLoginInformation(new ImmutableLoginInformation("https://idp", "alice", Map.of("mail", List.of("a@x"))));

        AuthenticationTracker found = repository.get(tracker.getTrackerId(), false);
        assertEquals("alice", found.getUserId());
        assertEquals(Status.LOGGED_IN, found.getStatus());
        LoginInformation loginInformation = found.getLoginInformation();
        assertEquals(List.of("a@x"), loginInformation.getAttributeValues("mail"));
        assertEquals(tracker.getTrackerId(), repository.getBySamlRequestId("_request1").getTrackerId());
        assertTrue(repository.has(tracker.getTrackerId()));
        assertNull(repository.get("UNKNOWN", false));
        assertEquals(Status.ERROR, repository.get("", false).getStatus());
    }

    @Test
    void findsAndCountsByFilterInOrder() {
        AuthenticationTracker first = tracker(Status.LOGGED_IN, "alice", 1000);
        tracker(Status.FAILED, "alice", 2000);
        AuthenticationTracker third = tracker(Status.LOGGED_IN, "bob", 3000);

        List<AuthenticationTracker> loggedIn = repository.find(0, 0, 0, 0, List.of(Status.LOGGED_IN), null,
                OrderBy.CREATED, 0, 0, true, null);
        assertEquals(List.of(third.getTrackerId(), first.getTrackerId()),
                loggedIn.stream().map(AuthenticationTracker::getTrackerId).collect(Collectors.toList()));
        assertEquals(2, repository.count(0, 0, 0, 0, null, null, "alice"));
        assertEquals(1, repository.find(0, 0, 0, 0, null, null, OrderBy.CREATED, 1, 1, false, "alice").size());
    }

    @Test
    void cleanupRemovesOnlyTheOldTrackers() {
        AuthenticationTracker old = tracker(Status.LOGGED_IN, "alice", System.currentTimeMillis() - 7_200_000L);
        AuthenticationTracker recent = repository.create();

        assertEquals(1, repository.cleanup(3600));
        assertFalse(repository.has(old.getTrackerId()));
        assertTrue(repository.has(recent.getTrackerId()));
    }

    /** A tracker with the given status and user, created and last modified at the given time. */
    private AuthenticationTracker tracker(Status status, String userId, long time) {
        AuthenticationTracker tracker = repository.create();
        tracker.setStatus(status);
        tracker.setUserId(userId);
        AoAuthenticationTracker ao = activeObjects.get(AoAuthenticationTracker.class, tracker.getTrackerId());
        ao.setCreated(time);
        ao.save();
        ao.setLastModified(time);
        ao.save();
        return tracker;
    }
}
