package de.priritor.atlasuser.impl.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import host.common.HostCrowdDirectoryService;
import host.common.HostCrowdService;
import host.common.HostSalUserManager;
import host.common.HostUserStore;

class CrowdApiAtlasUserAdapterTest {

    @Test
    void userFromSamlAttributesIsCreatedAndUpdatedInTheHostDirectory() throws Exception {
        HostUserStore store = new HostUserStore();
        AtlasUserAdapter adapter = new CrowdApiAtlasUserAdapter(new HostCrowdService(store), new HostCrowdDirectoryService(store),
                new HostSalUserManager(store), List.of());

        AtlasUserResult created = adapter.create(AtlasUser.builder().findBy("ATTR_NAME", "jdoe").in(HostUserStore.INTERNAL_DIRECTORY_ID)
                .with("ATTR_EMAIL", List.of("jdoe@example.com")).with("ATTR_FULLNAME", List.of("John Doe"))
                .with("ATTR_GROUPS", List.of("developers")).with("ATTR_IS_CREATE_GROUPS", true)
                .with("CREATED_BY_SAML", true).with("ATTR_IS_KEEP_GROUPS", true).build());
        assertEquals(AtlasUserResult.Operation.ADDED, created.getOperation());
        assertEquals("jdoe@example.com", store.findUser("jdoe").getEmailAddress());
        assertTrue(store.isMember("jdoe", "developers"));
        assertEquals("true", store.getAttribute("jdoe", "CREATED_BY_SAML"));

        AtlasUserReference byEmail = AtlasUserReference.create("ATTR_EMAIL", "jdoe@example.com", -1L);
        AtlasUser existing = adapter.readFirstUniqueUser(byEmail).getResultingUser().get();
        AtlasUserResult updated = adapter.update(AtlasUser.builder().findBy(existing.getReference())
                .with("ATTR_EMAIL", List.of("john.doe@example.com")).with("ATTR_GROUPS", List.of("administrators")).build());
        assertEquals(AtlasUserResult.Operation.UPDATED, updated.getOperation());
        assertEquals("john.doe@example.com", store.findUser("jdoe").getEmailAddress());
        assertTrue(store.isMember("jdoe", "administrators"));
        assertFalse(store.isMember("jdoe", "developers"));
        assertTrue(updated.getResultingUser().get().isAdminOrSysAdmin());

        // the authentication tracker stores the result as JSON and reads it back
        ObjectMapper objectMapper = new ObjectMapper();
        AtlasUserResult stored = objectMapper.readValue(objectMapper.writeValueAsString(updated), ImmutableAtlasUserResult.class);
        assertTrue(stored.isModified());
        assertEquals("jdoe", stored.getResultingUser().get().getName());
    }
}
