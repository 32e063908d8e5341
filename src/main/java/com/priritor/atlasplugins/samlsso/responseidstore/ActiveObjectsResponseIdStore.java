package com.priritor.atlasplugins.samlsso.responseidstore;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.samlwrapper.api.ResponseIDStore;

import jakarta.inject.Inject;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps the IDs of the accepted SAML Responses in Active Objects, so that a Response is not accepted twice, also on
 * another cluster node.
 */
@Component
public class ActiveObjectsResponseIdStore implements ResponseIDStore {

    private static final Logger logger = LoggerFactory.getLogger(ActiveObjectsResponseIdStore.class);

    private static final int ID_LENGTH = 255;

    private final ActiveObjects activeObjects;

    @Inject
    public ActiveObjectsResponseIdStore(@ComponentImport ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public boolean contains(String responseId) {
        return activeObjects.get(AoResponseId.class, Utils.truncate(responseId, ID_LENGTH)) != null;
    }

    @Override
    public void add(String responseId) {
        activeObjects.executeInTransaction(() -> {
            String id = Utils.truncate(responseId, ID_LENGTH);
            if (activeObjects.get(AoResponseId.class, id) == null) {
                activeObjects.create(AoResponseId.class,
                        new DBParam("RESPONSE_ID", id),
                        new DBParam("CREATED", System.currentTimeMillis()));
            }
            return null;
        });
    }

    /**
     * Removes the IDs stored more than maxAgeMillis ago.
     *
     * @return how many were removed
     */
    public int cleanup(long maxAgeMillis) {
        int deleted = activeObjects.executeInTransaction(() -> activeObjects.deleteWithSQL(AoResponseId.class,
                "CREATED < ?", System.currentTimeMillis() - maxAgeMillis));
        logger.debug("Deleted {} response ids", deleted);
        return deleted;
    }
}
