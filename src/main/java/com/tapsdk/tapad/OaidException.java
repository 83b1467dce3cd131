/*
 * Unchecked exception that carries an OAID binding failure, as either a message or a cause.
 */
package com.tapsdk.tapad;

public final class OaidException extends RuntimeException {

    public OaidException(String message) {
        super(message);
    }

    public OaidException(Throwable cause) {
        super(cause);
    }
}
