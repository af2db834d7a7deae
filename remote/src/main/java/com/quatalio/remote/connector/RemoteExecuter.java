package com.quatalio.remote.connector;

/**
 * The calls that the portal makes on the remote authentication server.
 */
public interface RemoteExecuter {

    /**
     * Creates an account on the remote server.
     *
     * @throws DuplicateEntityException if the user name is taken.
     */
    public void registerUser(String userName, String password, String firstName,
            String middleName, String lastName, String emailAddress)
            throws DuplicateEntityException, CommunicationException;

    /**
     * Checks a user's password; on success the server records the user's IP address.
     *
     * @return true if the password is right, false otherwise.
     * @throws AccountLockedException if the account is locked.
     */
    public boolean authenticate(String userName, String password, String ip)
            throws AccountLockedException, CommunicationException;

    /**
     * Tells the remote server that the portal is running.
     *
     * @param uptime the time since the portal started, in milliseconds.
     */
    public void sendHeartBeat(long uptime) throws CommunicationException;

    /**
     * Marks the user as no longer using the portal.
     */
    public void setUserInActive(String userName) throws CommunicationException;
}
