// Stand-in for Atlassian's Jira ErrorCollection: validation errors by field name.
package com.atlassian.jira.util;

import java.util.Map;

public interface ErrorCollection {
    Map<String, String> getErrors();
}
