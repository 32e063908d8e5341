// Stand-in for atlassian-user's DefaultUser: a plain user value, used as template to create or save users.
package com.atlassian.user.impl;

import com.atlassian.user.User;

public class DefaultUser implements User {

    private String name;
    private String fullName;
    private String email;
    private boolean enabled = true;

    public DefaultUser() {
    }

    public DefaultUser(String name, String fullName, String email, boolean enabled) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
        this.enabled = enabled;
    }

    public DefaultUser(User user) {
        this(user.getName(), user.getFullName(), user.getEmail(), user.isEnabled());
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return name;
    }
}
