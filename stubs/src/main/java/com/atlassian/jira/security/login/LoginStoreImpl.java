// Stand-in for Atlassian's Jira LoginStoreImpl: the host's login store, looked up by this class.
package com.atlassian.jira.security.login;

public abstract class LoginStoreImpl implements LoginStore {
}
