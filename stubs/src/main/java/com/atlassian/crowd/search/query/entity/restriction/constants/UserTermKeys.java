// Stand-in for Atlassian Crowd's UserTermKeys: the searchable user properties.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {

    public static final Property<String> EMAIL = new Property<String>() {
        @Override
        public String getPropertyName() {
            return "email";
        }

        @Override
        public Class<String> getPropertyType() {
            return String.class;
        }
    };

    private UserTermKeys() {
    }
}
