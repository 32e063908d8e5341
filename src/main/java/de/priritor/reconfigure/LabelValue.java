package de.priritor.reconfigure;

/**
 * An option of a select in the configuration UI.
 */
public class LabelValue<T> {
    private final String label;
    private final T value;

    public LabelValue(String label, T value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public T getValue() {
        return value;
    }
}
