package org.ofbiz.core.entity;

/** Stand-in for the host's GenericEntityException (the issue-tracker host is served by no registry). */
public class GenericEntityException extends RuntimeException {
    public GenericEntityException() {
    }

    public GenericEntityException(String message) {
        super(message);
    }

    public GenericEntityException(String message, Throwable cause) {
        super(message, cause);
    }

    public GenericEntityException(Throwable cause) {
        super(cause);
    }
}
