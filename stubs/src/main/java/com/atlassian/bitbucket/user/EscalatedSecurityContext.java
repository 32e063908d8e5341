// Stand-in for Atlassian Bitbucket's EscalatedSecurityContext: runs an operation with raised permission.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.Operation;

public interface EscalatedSecurityContext {

    <T, E extends Throwable> T call(Operation<T, E> operation) throws E;
}
