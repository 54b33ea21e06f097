package com.welnemex.error;

/**
 * A server call failed or answered with an error.
 */
public class NetworkException extends VariableException {
    public NetworkException(int code, String message) {
        super(code, message);
    }
}
