// Stand-in for atlassian-user's Credential: a password, or NONE for users who log in elsewhere (SSO).
package com.atlassian.user.security.password;

public final class Credential {

    public static final Credential NONE = new Credential(null);

    private final String value;

    private Credential(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
