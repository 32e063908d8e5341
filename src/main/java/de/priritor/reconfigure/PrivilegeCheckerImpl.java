package de.priritor.reconfigure;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named(value = "privilegeChecker")
@ExportAsService
public class PrivilegeCheckerImpl implements PrivilegeChecker {
    private static final Logger logger = LoggerFactory.getLogger(PrivilegeCheckerImpl.class);

    private final UserManager userManager;
    private final WebSudoManager webSudoManager;

    public enum Role  {
        SYSADMIN,
        ADMIN,
        USER,
        GROUP_MEMBER,
        HAS_USER_KEY,
        ANONYMOUS
    }

    @Inject
    public PrivilegeCheckerImpl(@ComponentImport UserManager userManager, @ComponentImport WebSudoManager webSudoManager) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
    }

    /**
     * Checks the privileges of the http request according to the given predicate, i.e. whether the user is allowed to access the resource.
     * The predicate will be given a {@link UserProfile} object as argument which is not null.
     * If the use is not logged in at all a {@link InsufficientUserPrivilegeException} containing the reason {@link InsufficientUserPrivilegeException#noUserid()} will be thrown.
     * If the user is logged in but has insufficient privileges a {@link InsufficientUserPrivilegeException} will be thrown as well. Here the message will contain the username.
     * If no {@link InsufficientUserPrivilegeException} is thrown, the user is allowed to access the resource.
     * @param request The http request
     * @param privilege rule to determine which users are allowed to be logged in or not
     * @return A {@link UserProfile} object with the given http request
     * @see #checkAdmin(HttpServletRequest)
     * @see #checkSysAdmin(HttpServletRequest)
     * @see #checkUser(HttpServletRequest)
     * @see #getPrivilegeFactory()
     * @throws InsufficientUserPrivilegeException if the user has insufficient privileges or is not logged in at all.
     */
    @Override
    public UserProfile checkPrivileges(HttpServletRequest request, Predicate<UserProfile> privilege) throws InsufficientUserPrivilegeException {
        logger.debug("Checking request for privilege {}", privilege);

        UserProfile userProfile = userManager.getRemoteUser(request);
        if (userProfile == null) {
            throw InsufficientUserPrivilegeException.noUserid();
        }

        if (!privilege.test(userProfile)) {
            logger.debug("User {} has insufficient privilege for this request, required privilege is {}", userProfile.getUsername(), privilege);
            throw InsufficientUserPrivilegeException.insufficientPrivilege(userProfile.getUsername());
        }

        return userProfile;
    }

    /**
     * Checks whether the current request is a WebSudo request and if that request has already been elevated.
     * @param webSudoRequired true if WebSudo protection is required, false otherwise
     * @param request http request
     * @param response http response (can be null, see below)
     * @throws WebSudoRequiredException if the request needs to be elevated but has not been yet.
     *                                  Additionally, if {@code response} is not null a redirect to the WebSudo permission page will be send to it.
     */
    @Override
    public void requireWebSudo(boolean webSudoRequired, HttpServletRequest request, HttpServletResponse response) throws WebSudoRequiredException {
        if (webSudoRequired && !webSudoManager.canExecuteRequest(request)) {
            if (response != null) {
                logger.debug("Websudo required and session was not found. Sending redirect to Websudo permission screen");
                webSudoManager.enforceWebSudoProtection(request, response);
            } else {
                logger.debug("Websudo required and session was not found. Sending error as REST response");
            }
            throw new WebSudoRequiredException();
        } else if (logger.isDebugEnabled()) {
            if (webSudoRequired) {
                logger.debug("Websudo required and session is already elevated.");
            } else {
                logger.debug("Websudo not required for this resource");
            }
        }
    }

    /**
     * Same as {@link #checkPrivileges(HttpServletRequest, Predicate)}
     * @param request The http request
     * @throws InsufficientUserPrivilegeException if the user is not logged in at all, or is not an admin
     */
    @Override
    public void checkAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException {
        checkPrivileges(request, getPrivilegeFactory().isAdmin());
    }

    /**
     * Same as {@link #checkPrivileges(HttpServletRequest, Predicate)}
     * @param request The http request
     * @throws InsufficientUserPrivilegeException if the user is not logged in at all, or is not a system admin
     */
    @Override
    public void checkSysAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException {
        checkPrivileges(request, getPrivilegeFactory().isSysadmin());
    }

    /**
     * Same as {@link #checkPrivileges(HttpServletRequest, Predicate)}
     * @param request The http request
     * @throws InsufficientUserPrivilegeException if the user is not logged in at all
     */
    @Override
    public void checkUser(HttpServletRequest request) throws InsufficientUserPrivilegeException {
        checkPrivileges(request, getPrivilegeFactory().isUser());
    }

    /**
     * Returns the default {@link de.priritor.reconfigure.PrivilegeChecker.PrivilegeFactory PrivilegeFactory} implementation
     * @return the default implementation of the {@link de.priritor.reconfigure.PrivilegeChecker.PrivilegeFactory PrivilegeFactory}
     */
    @Override
    public PrivilegeChecker.PrivilegeFactory getPrivilegeFactory() {
        return new PrivilegeFactoryImpl(userManager);
    }

    public static class PrivilegeFactoryImpl implements PrivilegeFactory {
        private final Privilege isSysadmin;
        private final Privilege isAdmin;
        private final Privilege isUser;
        private final Privilege isAnonymous;

        private final UserManager userManager;

        PrivilegeFactoryImpl(UserManager userManager) {
            isSysadmin = new PrivilegeImpl(Role.SYSADMIN, userManager);
            isAdmin = new PrivilegeImpl(Role.ADMIN, userManager);
            isUser = new PrivilegeImpl(Role.USER, userManager);
            isAnonymous = new PrivilegeImpl(Role.ANONYMOUS, userManager);
            this.userManager = userManager;
        }

        @Override
        public Privilege deny() {
            return userProfile -> false;
        }

        @Override
        public Privilege isSysadmin() {
            return isSysadmin;
        }

        @Override
        public Privilege isAdmin() {
            return isAdmin;
        }

        @Override
        public Privilege isUser() {
            return isUser;
        }

        @Override
        public Privilege isInGroup(List<String> groups) {
            return new PrivilegeImpl(Role.GROUP_MEMBER, groups, userManager);
        }

        @Override
        public Privilege hasUserKey(List<String> userKeys) {
            return new PrivilegeImpl(Role.HAS_USER_KEY, userKeys, userManager);
        }

        @Override
        public Privilege isAnonymous() {
            return isAnonymous;
        }
    }

    public static class PrivilegeImpl implements Privilege {
        @Nonnull
        private final Role role;
        private final List<String> args;
        private final UserManager userManager;

        PrivilegeImpl(@Nonnull Role role, @Nonnull UserManager userManager) {
            this.role = role;
            this.args = null;
            this.userManager = userManager;
        }

        PrivilegeImpl(@Nonnull Role role, @Nonnull List<String> args, @Nonnull UserManager userManager) {
            this.role = role;
            this.args = args;
            this.userManager = userManager;
        }

        @Override
        public boolean test(@Nullable UserProfile userProfile) {
            if (userProfile == null) {
                return role == Role.ANONYMOUS;
            }

            switch (role) {
                case ANONYMOUS:
                case USER:
                    return true;
                case ADMIN:
                    return userManager.isAdmin(userProfile.getUserKey());
                case SYSADMIN:
                    return userManager.isSystemAdmin(userProfile.getUserKey());
                case GROUP_MEMBER:
                    if (args == null) {
                        throw new IllegalArgumentException("Args must not be null if GROUP_MEMBER role is being used");
                    }
                    return args.stream().anyMatch(groupName -> userManager.isUserInGroup(userProfile.getUserKey(), groupName));
                case HAS_USER_KEY:
                    if (args == null) {
                        throw new IllegalArgumentException("Args must not be null if HAS_USER_KEY role is being used");
                    }
                    return args.contains(userProfile.getUserKey().getStringValue());
                default:
                    throw new IllegalArgumentException("Role was of an unknown value");
            }
        }

        @Override
        public String toString() {
            return "Privilege{" +
                    "role=" + role +
                    ", args=" + args +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PrivilegeImpl privilege = (PrivilegeImpl) o;

            return role == privilege.role && Objects.equals(args, privilege.args);
        }

        @Override
        public int hashCode() {
            return Objects.hash(role, args);
        }
    }
}
