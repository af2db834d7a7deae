package com.quatalio.remote.connector;

/**
 * The account is locked on the remote server.
 */
public class AccountLockedException extends Exception {

    private String m_reason;

    /**
     * @param reason why the remote server locked the account.
     */
    public AccountLockedException(String reason) {
        super("Account locked: " + reason);
        m_reason = reason;
    }

    public String getReason() {
        return m_reason;
    }
}
