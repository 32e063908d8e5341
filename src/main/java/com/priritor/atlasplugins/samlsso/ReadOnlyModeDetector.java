package com.priritor.atlasplugins.samlsso;

import org.springframework.stereotype.Component;

/**
 * Tells whether the host runs in read-only (maintenance) mode, in which the plugin must not write users or trackers.
 * The hosts this build runs on offer the plugin no such mode, so it is never on.
 */
@Component
public class ReadOnlyModeDetector {

    public boolean isReadOnlyMode() {
        return false;
    }
}
