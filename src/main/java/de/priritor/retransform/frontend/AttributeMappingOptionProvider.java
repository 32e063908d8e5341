package de.priritor.retransform.frontend;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.priritor.retransform.config.Target;

import org.springframework.stereotype.Component;

/**
 * Lists the target attributes that the user update knows, grouped for the mapping editor.
 */
@Component
public class AttributeMappingOptionProvider {

    public List<AttributeMappingOptionGroup> getOptions() {
        return Arrays.asList(
                new AttributeMappingOptionGroup("User", Arrays.asList(Target.createSystem("ATTR_NAME"),
                        Target.createSystem("ATTR_EMAIL"), Target.createSystem("ATTR_FULLNAME"),
                        Target.createSystem("ATTR_GROUPS"), Target.createSystem("ATTR_ACTIVE"))),
                new AttributeMappingOptionGroup("Crowd attributes",
                        Collections.singletonList(Target.createCrowd("ATTR_ADDITIONAL_ID"))),
                new AttributeMappingOptionGroup("Jira Service Management",
                        Collections.singletonList(Target.createSystem("JIRA.ATTR_ORGANIZATIONS"))));
    }
}
