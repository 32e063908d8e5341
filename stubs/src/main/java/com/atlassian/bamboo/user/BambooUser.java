// Stand-in for Atlassian's BambooUser: a Bamboo user.
package com.atlassian.bamboo.user;

import com.atlassian.user.User;

public interface BambooUser extends User {
}
