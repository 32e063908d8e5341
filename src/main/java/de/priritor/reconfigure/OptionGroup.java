package de.priritor.reconfigure;

import java.util.List;

/**
 * A labelled group of options of a select in the configuration UI.
 */
public class OptionGroup<T> {
    private final String label;
    private final List<LabelValue<T>> options;

    public OptionGroup(String label, List<LabelValue<T>> options) {
        this.label = label;
        this.options = options;
    }

    public String getLabel() {
        return label;
    }

    public List<LabelValue<T>> getOptions() {
        return options;
    }
}
