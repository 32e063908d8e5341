package com.priritor.atlasplugins.samlsso.configuration;

public class DontInstallUserSyncTwiceException extends RuntimeException {

    public DontInstallUserSyncTwiceException(String pluginKey) {
        super("The plugin " + pluginKey + " is installed: User Sync is already part of this plugin. Uninstall " + pluginKey + " first.");
    }
}
