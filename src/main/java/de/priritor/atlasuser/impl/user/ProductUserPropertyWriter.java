package de.priritor.atlasuser.impl.user;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import de.priritor.atlasuser.api.user.ProductAttributeWriter;

/**
 * Writes each attribute "&lt;prefix&gt;&lt;name&gt;" as the string property &lt;name&gt; that the product keeps of its user. The first
 * value is the property's value; an attribute without values is left alone.
 *
 * @param <U> the product's user
 */
abstract class ProductUserPropertyWriter<U> implements ProductAttributeWriter {

    private final String prefix;

    ProductUserPropertyWriter(String prefix) {
        this.prefix = prefix;
    }

    /** The product's user of that name, or null. */
    protected abstract U findUser(String userName);

    protected abstract String getProperty(U user, String name);

    protected abstract void setProperty(U user, String name, String value);

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public boolean write(String userName, Map<String, List<String>> attributes, List<String> messages) {
        U user = findUser(userName);
        if (user == null) {
            messages.add("No user " + userName + " to write " + String.join(", ", attributes.keySet()));
            return false;
        }
        boolean changed = false;
        for (Map.Entry<String, List<String>> attribute : attributes.entrySet()) {
            String name = attribute.getKey().substring(prefix.length());
            if (!attribute.getValue().isEmpty() && !Objects.equals(getProperty(user, name), attribute.getValue().get(0))) {
                setProperty(user, name, attribute.getValue().get(0));
                changed = true;
            }
        }
        return changed;
    }
}
