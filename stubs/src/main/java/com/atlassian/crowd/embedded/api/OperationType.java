// Stand-in for Atlassian Crowd's OperationType: what a directory allows.
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    CREATE_USER, UPDATE_USER, UPDATE_GROUP
}
