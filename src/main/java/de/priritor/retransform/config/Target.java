package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The user attribute a mapping sets: a system field of the user (ATTR_NAME, ATTR_EMAIL, ATTR_GROUPS, ...), a Crowd
 * attribute, or none (the values are only looked at, e.g. to find the user).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Target {

    public enum Type {
        NONE, SYSTEM, CROWD
    }

    public Type type = Type.NONE;
    public String name;

    public Target() {
    }

    private Target(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public static Target create(Type type, String name) {
        return new Target(type, name);
    }

    public static Target createEmpty() {
        return new Target(Type.NONE, null);
    }

    public static Target createSystem(String name) {
        return new Target(Type.SYSTEM, name);
    }

    public static Target createCrowd(String name) {
        return new Target(Type.CROWD, name);
    }

    public String getName() {
        return name;
    }
}
