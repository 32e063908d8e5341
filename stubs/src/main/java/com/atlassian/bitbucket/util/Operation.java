// Stand-in for Atlassian Bitbucket's Operation: a unit of work that may throw.
package com.atlassian.bitbucket.util;

@FunctionalInterface
public interface Operation<T, E extends Throwable> {

    T perform() throws E;
}
