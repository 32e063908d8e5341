// Stand-in for Atlassian's Jira UserService: validates and creates users.
package com.atlassian.jira.bc.user;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface UserService {

    CreateUserValidationResult validateCreateUser(CreateUserRequest createUserRequest);

    ApplicationUser createUser(CreateUserValidationResult result) throws PermissionException, CreateException;

    final class CreateUserRequest {
        private final ApplicationUser loggedInUser;
        private final String username;
        private final String password;
        private final String emailAddress;
        private final String displayName;
        private Long directoryId;
        private boolean sendNotification = true;
        private boolean applicationAccess = true;

        private CreateUserRequest(ApplicationUser loggedInUser, String username, String password, String emailAddress,
                String displayName) {
            this.loggedInUser = loggedInUser;
            this.username = username;
            this.password = password;
            this.emailAddress = emailAddress;
            this.displayName = displayName;
        }

        public static CreateUserRequest withUserDetails(ApplicationUser loggedInUser, String username, String password,
                String emailAddress, String displayName) {
            return new CreateUserRequest(loggedInUser, username, password, emailAddress, displayName);
        }

        public CreateUserRequest inDirectory(Long directoryId) {
            this.directoryId = directoryId;
            return this;
        }

        public CreateUserRequest sendNotification(boolean sendNotification) {
            this.sendNotification = sendNotification;
            return this;
        }

        public CreateUserRequest withNoApplicationAccess() {
            this.applicationAccess = false;
            return this;
        }

        public ApplicationUser getLoggedInUser() {
            return loggedInUser;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Long getDirectoryId() {
            return directoryId;
        }

        public boolean shouldSendNotification() {
            return sendNotification;
        }

        public boolean hasApplicationAccess() {
            return applicationAccess;
        }
    }

    class CreateUserValidationResult {
        private final CreateUserRequest createUserRequest;
        private final ErrorCollection errorCollection;

        public CreateUserValidationResult(CreateUserRequest createUserRequest, ErrorCollection errorCollection) {
            this.createUserRequest = createUserRequest;
            this.errorCollection = errorCollection;
        }

        public boolean isValid() {
            return errorCollection.getErrors().isEmpty();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public CreateUserRequest getCreateUserRequest() {
            return createUserRequest;
        }
    }
}
