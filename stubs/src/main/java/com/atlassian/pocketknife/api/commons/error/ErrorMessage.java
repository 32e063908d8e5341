// Stand-in for Atlassian's pocketknife ErrorMessage: the text of an error.
package com.atlassian.pocketknife.api.commons.error;

public interface ErrorMessage {

    String getMessage();
}
