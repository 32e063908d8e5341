package de.priritor.atlasuser.impl.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.ProductAttributeWriter;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads, creates and updates users through the host's Crowd services. ATTR_NAME, ATTR_EMAIL, ATTR_FULLNAME and
 * ATTR_ACTIVE are the user's fields, ATTR_GROUPS its group memberships, ATTR_IS_* switches for the update; every other
 * attribute is a Crowd attribute of the user, except the data of one host product ("JIRA.…"), which the product's
 * {@link ProductAttributeWriter} for its prefix writes, where the host has one.
 */
@Component
public class CrowdApiAtlasUserAdapter implements AtlasUserAdapter {

    private static final Logger log = LoggerFactory.getLogger(CrowdApiAtlasUserAdapter.class);

    private static final List<String> USER_FIELDS = Arrays.asList(AtlasUser.ATTR_NAME, AtlasUser.ATTR_NEW_NAME,
            AtlasUser.ATTR_EMAIL, AtlasUser.ATTR_FULLNAME, AtlasUser.ATTR_ACTIVE, AtlasUser.ATTR_GROUPS);
    private static final List<String> PRODUCT_PREFIXES = Arrays.asList("JIRA.", "CONFLUENCE.", "BITBUCKET.", "BAMBOO.", "FECRU.");
    private static final String ATTR_IS_KEEP_GROUPS = "ATTR_IS_KEEP_GROUPS";
    private static final String ATTR_IS_CREATE_GROUPS = "ATTR_IS_CREATE_GROUPS";
    private static final String ATTR_IS_IGNORE_ACTIVE_ON_UPDATE = "ATTR_IS_IGNORE_ACTIVE_ON_UPDATE";

    private final CrowdService crowdService;
    private final DirectoryManager directoryManager;
    private final UserManager userManager;
    private final List<ProductAttributeWriter> productAttributeWriters;

    @Inject
    public CrowdApiAtlasUserAdapter(@ComponentImport CrowdService crowdService, @ComponentImport DirectoryManager directoryManager,
            @ComponentImport UserManager userManager, List<ProductAttributeWriter> productAttributeWriters) {
        this.crowdService = crowdService;
        this.directoryManager = directoryManager;
        this.userManager = userManager;
        this.productAttributeWriters = productAttributeWriters;
    }

    @Override
    public AtlasUserResult readFirstUniqueUser(AtlasUserReference reference) {
        try {
            List<String> names = findUserNames(reference);
            if (names.size() != 1) {
                return ImmutableAtlasUserResult.failed((names.isEmpty() ? "No user" : "More than one user") + " with "
                        + reference.getAttributeName() + " " + reference.getValue(), null);
            }
            AtlasUser user = read(names.get(0));
            return new ImmutableAtlasUserResult(AtlasUserResult.Operation.READ, user, user, null);
        } catch (Exception e) {
            log.warn("Reading user with {} {} failed", reference.getAttributeName(), reference.getValue(), e);
            return ImmutableAtlasUserResult.failed("Reading user failed: " + e.getMessage(), null);
        }
    }

    @Override
    public AtlasUserResult create(AtlasUser user) {
        Map<String, List<String>> attributes = new LinkedHashMap<>(attributesOf(user));
        AtlasUserReference reference = user.getReference();
        attributes.putIfAbsent(reference.getAttributeName(), Collections.singletonList(reference.getValue()));
        String name = first(attributes, AtlasUser.ATTR_NAME, null);
        try {
            if (name == null || crowdService.getUser(name) != null) {
                return ImmutableAtlasUserResult.failed(name == null ? "No ATTR_NAME for the new user" : "User " + name + " exists already", null);
            }
            long directoryId = reference.getDirectoryId() >= 0 ? reference.getDirectoryId() : firstWritableDirectoryId();
            crowdService.addUser(new CrowdUser(directoryId, name, first(attributes, AtlasUser.ATTR_FULLNAME, name),
                    first(attributes, AtlasUser.ATTR_EMAIL, ""), Boolean.parseBoolean(first(attributes, AtlasUser.ATTR_ACTIVE, "true"))), null);
            List<String> messages = new ArrayList<>();
            writeGroupsAndAttributes(name, attributes, Collections.emptyList(), Collections.emptyMap(), messages);
            return new ImmutableAtlasUserResult(AtlasUserResult.Operation.ADDED, null, read(name), messages);
        } catch (Exception e) {
            log.warn("Creating user {} failed", name, e);
            return ImmutableAtlasUserResult.failed("Creating user " + name + " failed: " + e.getMessage(), null);
        }
    }

    @Override
    public AtlasUserResult update(AtlasUser user) {
        AtlasUserResult readResult = readFirstUniqueUser(user.getReference());
        if (readResult.getOperation() == AtlasUserResult.Operation.FAILED) {
            return readResult;
        }
        AtlasUser initial = readResult.getResultingUser().get();
        Map<String, List<String>> attributes = attributesOf(user);
        String name = initial.getName();
        try {
            boolean changed = false;
            String newName = first(attributes, AtlasUser.ATTR_NEW_NAME, name);
            if (!newName.equals(name)) {
                crowdService.renameUser(crowdService.getUser(name), newName);
                name = newName;
                changed = true;
            }
            String fullName = first(attributes, AtlasUser.ATTR_FULLNAME, initial.get(AtlasUser.ATTR_FULLNAME).orElse(null));
            String email = first(attributes, AtlasUser.ATTR_EMAIL, initial.get(AtlasUser.ATTR_EMAIL).orElse(null));
            boolean active = Boolean.parseBoolean(first(attributes, ATTR_IS_IGNORE_ACTIVE_ON_UPDATE, "false"))
                    ? initial.isActive() : Boolean.parseBoolean(first(attributes, AtlasUser.ATTR_ACTIVE, String.valueOf(initial.isActive())));
            if (!Objects.equals(fullName, initial.get(AtlasUser.ATTR_FULLNAME).orElse(null))
                    || !Objects.equals(email, initial.get(AtlasUser.ATTR_EMAIL).orElse(null)) || active != initial.isActive()) {
                crowdService.updateUser(new CrowdUser(initial.getReference().getDirectoryId(), name, fullName, email, active));
                changed = true;
            }
            List<String> messages = new ArrayList<>();
            changed |= writeGroupsAndAttributes(name, attributes, initial.getAttributeValues(AtlasUser.ATTR_GROUPS),
                    attributesOf(initial), messages);
            return new ImmutableAtlasUserResult(changed ? AtlasUserResult.Operation.UPDATED : AtlasUserResult.Operation.UNCHANGED,
                    initial, read(name), messages);
        } catch (Exception e) {
            log.warn("Updating user {} failed", name, e);
            return ImmutableAtlasUserResult.failed("Updating user " + name + " failed: " + e.getMessage(), initial);
        }
    }

    /** Names of the users the reference names; a user hidden by one of the same name in an earlier directory is left out. */
    private List<String> findUserNames(AtlasUserReference reference) throws Exception {
        long directoryId = reference.getDirectoryId();
        if (AtlasUser.ATTR_NAME.equals(reference.getAttributeName())) {
            User user = crowdService.getUser(reference.getValue());
            return user == null || (directoryId >= 0 && user.getDirectoryId() != directoryId)
                    ? Collections.emptyList() : Collections.singletonList(user.getName());
        }
        Property<String> property = AtlasUser.ATTR_EMAIL.equals(reference.getAttributeName()) ? UserTermKeys.EMAIL
                : new Property<String>() {
                    @Override
                    public String getPropertyName() {
                        return reference.getAttributeName();
                    }

                    @Override
                    public Class<String> getPropertyType() {
                        return String.class;
                    }
                };
        Set<String> names = new LinkedHashSet<>();
        for (Directory directory : directoryManager.findAllDirectories()) {
            if (directoryId >= 0 && directory.getId() != directoryId) {
                continue;
            }
            for (String name : directoryManager.searchUsers(directory.getId(), new UserQuery<>(String.class,
                    new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, reference.getValue()), 0, 2))) {
                User user = crowdService.getUser(name);
                if (user != null && user.getDirectoryId() == directory.getId()) {
                    names.add(user.getName());
                }
            }
        }
        return new ArrayList<>(names);
    }

    private AtlasUser read(String name) throws Exception {
        UserWithAttributes user = crowdService.getUserWithAttributes(name);
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (String key : user.getKeys()) {
            attributes.put(key, new ArrayList<>(user.getValues(key)));
        }
        attributes.put(AtlasUser.ATTR_NAME, Collections.singletonList(user.getName()));
        attributes.put(AtlasUser.ATTR_EMAIL, Collections.singletonList(user.getEmailAddress()));
        attributes.put(AtlasUser.ATTR_FULLNAME, Collections.singletonList(user.getDisplayName()));
        attributes.put(AtlasUser.ATTR_ACTIVE, Collections.singletonList(String.valueOf(user.isActive())));
        attributes.put(AtlasUser.ATTR_GROUPS, directoryManager.searchDirectGroupRelationships(user.getDirectoryId(),
                new MembershipQuery<>(String.class, false, user.getName(), 0, -1)));
        UserProfile profile = userManager.getUserProfile(user.getName());
        boolean admin = profile != null && (userManager.isAdmin(profile.getUserKey()) || userManager.isSystemAdmin(profile.getUserKey()));
        return new ImmutableAtlasUser(AtlasUserReference.create(AtlasUser.ATTR_NAME, user.getName(), user.getDirectoryId()),
                attributes, admin);
    }

    /**
     * Sets the groups (adding only, with ATTR_IS_KEEP_GROUPS), the Crowd attributes and the product's data; true if
     * anything changed.
     */
    private boolean writeGroupsAndAttributes(String name, Map<String, List<String>> attributes, Collection<String> currentGroups,
            Map<String, List<String>> currentAttributes, List<String> messages) throws Exception {
        User user = crowdService.getUser(name);
        boolean changed = false;
        List<String> groups = attributes.get(AtlasUser.ATTR_GROUPS);
        if (groups != null) {
            for (String groupName : new LinkedHashSet<>(groups)) {
                Group group = crowdService.getGroup(groupName);
                if (group == null && Boolean.parseBoolean(first(attributes, ATTR_IS_CREATE_GROUPS, "false"))) {
                    group = crowdService.addGroup(new Group() {
                        @Override
                        public String getName() {
                            return groupName;
                        }

                        @Override
                        public int compareTo(Group other) {
                            return groupName.compareToIgnoreCase(other.getName());
                        }
                    });
                }
                if (group == null) {
                    messages.add("Group " + groupName + " does not exist");
                } else if (!crowdService.isUserMemberOfGroup(user, group)) {
                    changed |= crowdService.addUserToGroup(user, group);
                }
            }
            if (!Boolean.parseBoolean(first(attributes, ATTR_IS_KEEP_GROUPS, "false"))) {
                Set<String> wanted = groups.stream().map(group -> group.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
                for (String groupName : currentGroups) {
                    if (!wanted.contains(groupName.toLowerCase(Locale.ROOT))) {
                        changed |= crowdService.removeUserFromGroup(user, crowdService.getGroup(groupName));
                    }
                }
            }
        }
        Map<String, Set<String>> crowdAttributes = new LinkedHashMap<>();
        Map<ProductAttributeWriter, Map<String, List<String>>> productAttributes = new LinkedHashMap<>();
        attributes.forEach((key, values) -> {
            Optional<ProductAttributeWriter> writer = productAttributeWriters.stream().filter(w -> key.startsWith(w.getPrefix())).findFirst();
            if (writer.isPresent()) {
                productAttributes.computeIfAbsent(writer.get(), w -> new LinkedHashMap<>()).put(key, values);
            } else if (PRODUCT_PREFIXES.stream().anyMatch(key::startsWith)) {
                messages.add(key + " is not written by this host's user directory");
            } else if (!USER_FIELDS.contains(key) && !key.startsWith("ATTR_IS_")
                    && !new LinkedHashSet<>(values).equals(new LinkedHashSet<>(currentAttributes.getOrDefault(key, Collections.emptyList())))) {
                crowdAttributes.put(key, new LinkedHashSet<>(values));
            }
        });
        if (!crowdAttributes.isEmpty()) {
            directoryManager.storeUserAttributes(user.getDirectoryId(), user.getName(), crowdAttributes);
            changed = true;
        }
        for (Map.Entry<ProductAttributeWriter, Map<String, List<String>>> product : productAttributes.entrySet()) {
            changed |= product.getKey().write(name, product.getValue(), messages);
        }
        return changed;
    }

    private long firstWritableDirectoryId() {
        return directoryManager.findAllDirectories().stream()
                .filter(directory -> directory.getAllowedOperations().contains(OperationType.CREATE_USER))
                .findFirst().orElseThrow(() -> new IllegalStateException("No directory can take new users")).getId();
    }

    private static Map<String, List<String>> attributesOf(AtlasUser user) {
        return user instanceof ImmutableAtlasUser ? ((ImmutableAtlasUser) user).getAttributes() : Collections.emptyMap();
    }

    private static String first(Map<String, List<String>> attributes, String key, String defaultValue) {
        return Optional.ofNullable(attributes.get(key)).flatMap(values -> values.stream().findFirst()).orElse(defaultValue);
    }

    /** The user's fields as Crowd takes them for a new or changed user */
    private static class CrowdUser implements User {
        private final long directoryId;
        private final String name;
        private final String displayName;
        private final String emailAddress;
        private final boolean active;

        CrowdUser(long directoryId, String name, String displayName, String emailAddress, boolean active) {
            this.directoryId = directoryId;
            this.name = name;
            this.displayName = displayName;
            this.emailAddress = emailAddress;
            this.active = active;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmailAddress() {
            return emailAddress;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public int compareTo(User other) {
            return name.compareToIgnoreCase(other.getName());
        }
    }
}
