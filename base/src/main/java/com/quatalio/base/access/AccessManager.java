package com.quatalio.base.access;

/**
 * This interface defines IP forwarding rules, and their removal.
 */
public interface AccessManager
{
    /**
     * Allow the specified IP address to communicate through this device.
     */
    void allowAccess(String ipAddress);

    /**
     * Deny the specified IP address from communicating through this device.
     */
    void denyAccess(String ipAddress);
}
