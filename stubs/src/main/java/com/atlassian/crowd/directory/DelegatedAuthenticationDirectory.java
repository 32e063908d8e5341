// Stand-in for Atlassian Crowd's DelegatedAuthenticationDirectory: an internal directory that authenticates against
// LDAP and copies users from there; here the LDAP side and the copy are one store.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;

public class DelegatedAuthenticationDirectory extends DbCachingRemoteDirectory {

    public DelegatedAuthenticationDirectory(Directory directory, RemoteDirectory ldapDirectory) {
        super(directory, ldapDirectory);
    }

    public User addOrUpdateLdapUser(String name) throws UserNotFoundException, OperationFailedException {
        return getAuthoritativeDirectory().findUserByName(name);
    }
}
