// Stand-in for Atlassian Seraph's SecurityConfigFactory: holds the host's SecurityConfig.
package com.atlassian.seraph.config;

public final class SecurityConfigFactory {

    private static volatile SecurityConfig instance;

    private SecurityConfigFactory() {
    }

    public static SecurityConfig getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The host has not set up its security configuration");
        }
        return instance;
    }

    public static void setSecurityConfig(SecurityConfig securityConfig) {
        instance = securityConfig;
    }
}
