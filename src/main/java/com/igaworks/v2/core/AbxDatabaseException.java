/*
 * Unchecked wrapper that AbxDatabase throws when a read query fails with SQLException.
 */
package com.igaworks.v2.core;

public class AbxDatabaseException extends RuntimeException {
    public AbxDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
