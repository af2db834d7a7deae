package com.quatalio.remote.connector;

/**
 * The remote server could not be reached, or gave an answer that cannot be used.
 */
public class CommunicationException extends Exception {

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
