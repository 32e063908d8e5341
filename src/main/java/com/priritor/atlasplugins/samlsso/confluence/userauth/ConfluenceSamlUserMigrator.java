/*
 * Supplies the Confluence variant of the base SAML user migrator, passing the user adapter to the
 * base class and reporting no user as legacy.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.priritor.atlasplugins.samlsso.userauth.AbstractSamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceSamlUserMigrator extends AbstractSamlUserMigrator {
    @Autowired
    public ConfluenceSamlUserMigrator(@Nonnull AtlasUserAdapter atlasUserAdapter) {
        super(atlasUserAdapter);
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull String userid) {
        return false;
    }
}
