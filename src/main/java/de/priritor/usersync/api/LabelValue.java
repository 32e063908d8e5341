package de.priritor.usersync.api;

/**
 * A label and its value, e.g. a connector's name and unique id.
 */
public class LabelValue<L, V> {

    private final L label;
    private final V value;

    public LabelValue(L label, V value) {
        this.label = label;
        this.value = value;
    }

    public L getLabel() {
        return label;
    }

    public V getValue() {
        return value;
    }
}
