package de.priritor.reconfigure.frontenddefinition;

/**
 * Supplies parts of the configuration UI that are only known at runtime, e.g. the forms of User Sync connectors.
 */
public interface DynamicFragmentProvider {
}
