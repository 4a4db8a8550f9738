/*
 * Stand-in for the Fast Android Networking library's error (see AndroidNetworking): a failed
 * connection or an answer outside 2xx.
 */
package com.androidnetworking.error;

/**
 * Lacks the library's error code, body and detail getters.
 */
public class ANError extends Exception {
    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}
