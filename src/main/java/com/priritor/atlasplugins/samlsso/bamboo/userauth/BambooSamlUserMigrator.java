/*
 * Decides, for Bamboo, whether a user is a legacy SAML user by reading a boolean flag from that
 * user's Bamboo property set. The constructor passes the user adapter to the base migrator and
 * keeps the Bamboo user manager. The check uses that manager first to look up the user and then to
 * fetch the user's properties.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;
import com.priritor.atlasplugins.samlsso.userauth.AbstractSamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent
public class BambooSamlUserMigrator extends AbstractSamlUserMigrator {
    private static final Logger logger = LoggerFactory.getLogger(BambooSamlUserMigrator.class);

    private final BambooUserManager bambooUserManager;

    @Autowired
    public BambooSamlUserMigrator(AtlasUserAdapter atlasUserAdapter, @BambooImport BambooUserManager bambooUserManager) {
        super(atlasUserAdapter);
        this.bambooUserManager = bambooUserManager;
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull String userid) {
        final String SAMLSSOATTRIBUTEKEY = "createdFromSAMLSingleSignOn";
        User user = bambooUserManager.getUser(userid);
        PropertySet userProperties = bambooUserManager.getPropertySet(user);

        // Without a property set the flag cannot be read, so the user is treated as not legacy.
        if (userProperties == null) {
            logger.debug("UserProperties for user {} are null.", userid);
            return false;
        }
        try {
            return userProperties.getBoolean(SAMLSSOATTRIBUTEKEY);
        } catch (PropertyException e) {
            logger.debug("Could not read property {} from user {}.", SAMLSSOATTRIBUTEKEY, userid);
            return false;
        }
    }
}
