/*
 * Reports that no user counts as a SAML user.
 */
package com.priritor.atlasplugins.samlsso.fecru.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.cenqua.fisheye.user.UserLogin;

@FecruComponent
public class FecruUserModificator {

    boolean isSAMLUser(UserLogin user) {
        return false;

    }

}
