package com.priritor.atlasplugins.samlsso;

/**
 * The Atlassian application this plugin runs in.
 */
public enum HostProduct {
    JIRA, CONFLUENCE, BITBUCKET, BAMBOO, FECRU
}
