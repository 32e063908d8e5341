/*
 * Supplies a user migrator, registered as a component through the scanner annotations for the
 * listed hosts, that treats no user as a legacy SAML user.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

@ConfluenceComponent
@BambooComponent
@BitbucketComponent
@FecruComponent
public class NoOpSamlUserMigrator extends AbstractSamlUserMigrator {

    @Inject
    public NoOpSamlUserMigrator(AtlasUserAdapter atlasUserAdapter) {
        super(atlasUserAdapter);
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull String userid) {
        // Returns false for every userid, including an empty one, without consulting the user
        // adapter, so no user is reported as legacy.
        return false;
    }

}
