/*
 * Lists the three attributes a user can be looked up by: username, email or an additional id.
 */
package com.priritor.atlasplugins.samlsso.userauth;

public enum AuthenticationAttribute {
    USERNAME, EMAIL, ADDITIONALID;
}
