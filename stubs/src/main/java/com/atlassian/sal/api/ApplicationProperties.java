// Stand-in for Atlassian's SAL ApplicationProperties: the host application's base URL, name and version.
package com.atlassian.sal.api;

public interface ApplicationProperties {

    String getBaseUrl(UrlMode urlMode);

    String getDisplayName();

    String getVersion();
}
