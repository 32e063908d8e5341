// Stand-in for Atlassian Crowd's model User: a user as a directory holds it.
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {
}
