package com.priritor.atlasplugins.samlsso.configuration;

import java.util.List;

/**
 * The identity provider products the configuration UI knows, with the protocols each supports.
 */
public enum IdPType {
    OTHER("Other", Deployment.OTHER, List.of(ProtocolType.SAML, ProtocolType.OIDC, ProtocolType.OAU2)),
    OKTA("Okta", Deployment.CLOUD, List.of(ProtocolType.SAML, ProtocolType.OIDC)),
    GSUITE("Google Workspace", Deployment.CLOUD, List.of(ProtocolType.SAML, ProtocolType.OIDC)),
    ADFS("AD FS", Deployment.ON_PREMISE, List.of(ProtocolType.SAML, ProtocolType.OIDC)),
    AZURE("Microsoft Entra ID (Azure AD)", Deployment.CLOUD, List.of(ProtocolType.SAML, ProtocolType.OIDC)),
    ONELOGIN("OneLogin", Deployment.CLOUD, List.of(ProtocolType.SAML, ProtocolType.OIDC));

    public enum Deployment {
        CLOUD("Cloud"), ON_PREMISE("On premise"), OTHER("Other");

        private final String label;

        Deployment(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    private final String label;
    private final Deployment deployment;
    private final List<ProtocolType> protocol;

    IdPType(String label, Deployment deployment, List<ProtocolType> protocol) {
        this.label = label;
        this.deployment = deployment;
        this.protocol = protocol;
    }

    public String label() {
        return label;
    }

    public Deployment deployment() {
        return deployment;
    }

    public List<ProtocolType> protocol() {
        return protocol;
    }
}
