package com.quatalio.remote.connector;

/**
 * The remote server already holds an account of that name.
 */
public class DuplicateEntityException extends Exception {

    public DuplicateEntityException(String message) {
        super(message);
    }
}
