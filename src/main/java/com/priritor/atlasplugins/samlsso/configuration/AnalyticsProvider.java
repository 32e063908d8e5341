/*
 * Contract for building analytics data from the number of configured identity providers, with
 * shared map keys and the SAML and OIDC type values for implementations to use.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import java.util.Map;

public interface AnalyticsProvider {
    String KEY_IDPS = "idps";
    String KEY_IDP_TYPE = "idptype";
    String KEY_USER_UPDATE_METHOD = "userUpdateMethod";
    String KEY_LOGIN_BINDING = "loginBinding";
    String KEY_LOGOUT_BINDING = "logoutBinding";
    String KEY_IDP_SELECTION_METHOD = "idpSelectionMethod";
    String IDP_TYPE_SAML = "SAML";
    String IDP_TYPE_OIDC = "OIDC";

    Map<String, Object> createAnalyticsData(int numberOfIdps);
}
