package de.priritor.reconfigure;

import com.atlassian.sal.api.user.UserProfile;

import java.util.List;
import java.util.function.Predicate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Authorizes the requests of the configuration UI and its REST resources, and enforces WebSudo.
 */
public interface PrivilegeChecker {

    enum AccessMode {
        READ,
        WRITE
    }

    /**
     * A rule which users may access a resource. The user profile is null for anonymous users.
     */
    @FunctionalInterface
    interface Privilege extends Predicate<UserProfile> {
    }

    interface PrivilegeFactory {
        Privilege deny();

        Privilege isSysadmin();

        Privilege isAdmin();

        Privilege isUser();

        Privilege isInGroup(List<String> groups);

        Privilege hasUserKey(List<String> userKeys);

        Privilege isAnonymous();
    }

    UserProfile checkPrivileges(HttpServletRequest request, Predicate<UserProfile> privilege) throws InsufficientUserPrivilegeException;

    void requireWebSudo(boolean webSudoRequired, HttpServletRequest request, HttpServletResponse response) throws WebSudoRequiredException;

    void checkAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException;

    void checkSysAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException;

    void checkUser(HttpServletRequest request) throws InsufficientUserPrivilegeException;

    PrivilegeFactory getPrivilegeFactory();
}
