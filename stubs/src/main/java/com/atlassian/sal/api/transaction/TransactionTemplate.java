// Stand-in for Atlassian's SAL TransactionTemplate: runs a callback inside a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {

    <T> T execute(TransactionCallback<T> action);
}
