// Stand-in for Atlassian's SAL TransactionCallback: work to be done inside a transaction.
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {

    T doInTransaction();
}
