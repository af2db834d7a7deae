package com.quatalio.remote.connector;

import com.quatalio.common.Configuration;

/**
 * Gives the client of the remote authentication server for a kind of connection.
 */
public class RemoteExecuterFactory {

    /** The setting that holds the remote server's URL for the "http" kind */
    public static final String HTTP_URL_KEY = "remote.http.url";

    /**
     * @param type the kind of connection; only "http" is known.
     * @return a client that reaches the remote server at the configured URL.
     */
    public static RemoteExecuter getInstance(String type) {
        if ("http".equals(type)) {
            return new HttpRemoteExecuter(Configuration.getInstance().get(HTTP_URL_KEY, "http://localhost:8181"));
        }
        throw new IllegalArgumentException("Unknown remote executer type: " + type);
    }
}
