/*
 * Applies a Confluence directory's auto-add groups to a user after SSO login, reading and writing
 * users through AtlasUserAdapter. readApplyAutoGroups turns the directory attribute into an
 * ApplyAutoGroups mode. assignDirectoryDefaultGroups combines that mode, the caller's always flag
 * and the user's autoGroupsAdded marker to decide whether to act. When it acts, it writes the
 * merged group set and the marker in one update. First-login detection is not supported here.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.priritor.atlasplugins.samlsso.SAMLSSORuntimeException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractRemoteDirectoryAdapter;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.security.Principal;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
public class ConfluenceRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {
	
	private static final Logger logger = LoggerFactory.getLogger(ConfluenceRemoteDirectoryAdapter.class);
	
	private final AtlasUserAdapter atlasUserAdapter;
	
	/**
	 * Mode parsed from the directory attribute: apply groups once, on every login, or not at all.
	 */
	public enum ApplyAutoGroups {
		FIRST_LOGIN,
		ALWAYS,
		NEVER;
	}
	
	/**
	 * User attribute set to true once default groups are applied; in FIRST_LOGIN mode a true value
	 * stops later logins from applying them again.
	 */
	public static final String AUTO_GROUPS_ADDED_ATTRIBUTE = "autoGroupsAdded";
	/**
	 * Directory attribute key whose value selects the ApplyAutoGroups mode.
	 */
	public static final String APPLY_AUTO_GROUPS_ATTRIBUTE = "crowd.sync.group.membership.after.successful.user.auth.enabled";

	@Inject
	public ConfluenceRemoteDirectoryAdapter(@ConfluenceImport DirectoryInstanceLoader directoryInstanceLoader, @ConfluenceImport CrowdService crowdService, AtlasUserAdapter atlasUserAdapter) {
		super(directoryInstanceLoader, crowdService);
		this.atlasUserAdapter = atlasUserAdapter;
	}
	
	@Nonnull
	public static ApplyAutoGroups readApplyAutoGroups(@Nonnull Directory directory) {
		String value = directory.getValue(APPLY_AUTO_GROUPS_ATTRIBUTE);
		// A directory without the attribute is treated as NEVER, with an info log instead of a
		// failure.
		if (value == null) {
			logger.info("No value for directory attribute {} on directory {}:{}, returning NEVER", APPLY_AUTO_GROUPS_ATTRIBUTE, directory.getId(), directory.getName());
			return ApplyAutoGroups.NEVER;
		}
		// Matching is exact and case-sensitive: "only_when_first_created" gives FIRST_LOGIN and
		// "true" gives ALWAYS. Anything else, such as "false" or "TRUE", falls through to NEVER.
		if (value.equals("only_when_first_created")) {
			return ApplyAutoGroups.FIRST_LOGIN;
		} else if (value.equals("true")) {
			return ApplyAutoGroups.ALWAYS;
		} else {
			return ApplyAutoGroups.NEVER;
		}
	}

	@Override
	protected void assignDirectoryDefaultGroups(final @Nonnull Principal principal, final @Nonnull Directory directory, final @Nonnull AuthenticationTracker tracker, final boolean always) {
		if (logger.isDebugEnabled()) {
			logger.debug("assignDirectoryDefaultGroups is called for {} in directory {}, always is {}", principal.getName(), directory.getId(), always);
		}
		final ApplyAutoGroups applyAutoGroups = readApplyAutoGroups(directory);
		logger.debug("Applying auto-add groups for directory {} is {}.", directory.getId(), applyAutoGroups);
		// always=true overrides a NEVER mode; only NEVER without always stops here.
		if (applyAutoGroups == ApplyAutoGroups.NEVER && !always) {
			return;
		}
		// Looks the user up by name within this directory's id only.
		final AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", principal.getName(), directory.getId());
		final AtlasUserResult findResult = atlasUserAdapter.readFirstUniqueUser(reference);
		final Optional<AtlasUser> existingUserOpt = findResult.getResultingUser();
		// If no unique user is found, nothing is written and the method returns after a warning.
		if (!existingUserOpt.isPresent()) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not find user {} in directory {}, not assigning default directory groups.", StringUtil.sanitize(principal.getName()), directory.getId());
			}
			return;
		}
		final AtlasUser existingUser = existingUserOpt.get();
		final List<String> defaultGroups = readAutoAddGroups(directory);
		final Optional<String> groupsAddedOpt = existingUser.get(AUTO_GROUPS_ADDED_ATTRIBUTE);
		// The marker counts only if present and parsed as true (case-insensitive); a missing value
		// or any other text means the groups have not been added.
		boolean autoGroupsAdded = groupsAddedOpt.isPresent() && Boolean.parseBoolean(groupsAddedOpt.get());
		// Skips only when always is false, the mode is not ALWAYS and the marker is true. For
		// example, FIRST_LOGIN with the marker set skips, FIRST_LOGIN without it applies, and
		// ALWAYS applies on every login.
		if (!always && applyAutoGroups != ApplyAutoGroups.ALWAYS && autoGroupsAdded) {
			if (logger.isDebugEnabled()) {
				logger.debug("Directory default groups {} are already added to {}.", String.join(",", defaultGroups), StringUtil.sanitize(principal.getName()));
			}
			return;
		}
		// Union of current and default groups, so no existing membership is removed. For example,
		// existing {a,b} plus defaults {b,c} gives {a,b,c}.
		final Set<String> groups = new HashSet<>(existingUser.getAttributeValues("ATTR_GROUPS"));
		groups.addAll(defaultGroups);
		
		// One update sets the marker to true and replaces the group attribute with the merged set,
		// with ATTR_IS_IGNORE_ACTIVE_ON_UPDATE set to true.
		final AtlasUser userToUpdate = AtlasUser.builder().findBy(reference)
		  .with(AUTO_GROUPS_ADDED_ATTRIBUTE, true)
		  .with("ATTR_GROUPS", groups)
		  .with("ATTR_IS_IGNORE_ACTIVE_ON_UPDATE", true)
		  .build();
		final AtlasUserResult updateResult = atlasUserAdapter.update(userToUpdate);
		// A failed update is only logged, never thrown, so the login continues without the default
		// groups.
		if (updateResult.getOperation() == AtlasUserResult.Operation.FAILED && logger.isWarnEnabled()) {
			logger.warn("Updating directory default groups for {} failed: {}", StringUtil.sanitize(principal.getName()), JSONUtil.asJson(updateResult));
		} else {
			logger.debug("Added directory default groups to user {}", StringUtil.sanitize(principal.getName()));
		}
		
		
	}
	
	/**
	 * Unconditionally throws; callers must not rely on first-login detection for Confluence.
	 */
	@Override
	protected boolean isFirstLogin(Principal principal) {
		throw new SAMLSSORuntimeException("isFirsLogin() should never be called in ConfluenceRemoteDirectoryAdapter", null);
	}
	
	
}
