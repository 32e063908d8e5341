// Stand-in for Atlassian's pocketknife AnError: an error a service returns instead of a result.
package com.atlassian.pocketknife.api.commons.error;

public interface AnError {

    ErrorMessage getMessage();
}
