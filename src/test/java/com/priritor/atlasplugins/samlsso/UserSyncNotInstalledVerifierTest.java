package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.PluginAccessor;
import com.priritor.atlasplugins.samlsso.configuration.DontInstallUserSyncTwiceException;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class UserSyncNotInstalledVerifierTest {

    @Test
    void thePluginDoesNotStartBesideAnEnabledUserSyncPlugin() {
        PluginAccessor withUserSync = (PluginAccessor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PluginAccessor.class},
                (proxy, method, args) -> method.getName().equals("isPluginEnabled") ? args[0].equals("de.priritor.usersync.jira") : null);

        assertThrows(DontInstallUserSyncTwiceException.class, () -> new UserSyncNotInstalledVerifier(withUserSync));
    }
}
