package com.priritor.atlasplugins.samlsso.responseidstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.common.HostActiveObjects;

import org.junit.jupiter.api.Test;

class ActiveObjectsResponseIdStoreTest {

    private final HostActiveObjects activeObjects = new HostActiveObjects();
    private final ActiveObjectsResponseIdStore store = new ActiveObjectsResponseIdStore(activeObjects);

    @Test
    void aKnownResponseIdIsSeenUntilCleanupRemovesIt() {
        store.add("_response1");
        store.add("_response2");
        AoResponseId old = activeObjects.get(AoResponseId.class, "_response1");
        old.setCreated(System.currentTimeMillis() - 7_200_000L);
        old.save();

        assertTrue(store.contains("_response1"));
        assertFalse(store.contains("_response3"));
        assertEquals(1, store.cleanup(3_600_000L));
        assertFalse(store.contains("_response1"));
        assertTrue(store.contains("_response2"));
    }
}
