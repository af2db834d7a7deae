package com.quatalio.base.session;

import com.quatalio.base.access.AccessManager;
import com.quatalio.base.access.JMSAccessManagerSender;
import com.quatalio.common.Configuration;
import com.quatalio.remote.connector.RemoteExecuter;
import com.quatalio.remote.connector.RemoteExecuterFactory;

import java.util.ArrayList;

import org.apache.commons.logging.LogFactory;

/**
 * The session manager provides utility methods to manage user
 * sessions by recording ip address and login user name information in in-memory
 * store.
 *
 */
public class SessionManager implements SessionEventListener
{

    // private constants --------------------------------------------------

    /** The singleton instance of SessionManager */
    private final static SessionManager SESSION_MANAGER_INSTANCE = new SessionManager();
    
    // private variables --------------------------------------------------
    
    
    /** The list of client IP address.  */
    private ArrayList m_ipList = new ArrayList();
    
    private AccessManager m_accessManager;
    private SessionMonitor m_sessionMonitor = new SessionMonitor();
    private Thread m_heartBeatThread;

    // constructors -------------------------------------------------------

    /**
     * The constructor is private preventing SessionManager from being instantiated
     * from other classes.
     */
    private SessionManager() {
        // register for session event
        m_sessionMonitor.addListener(this);
        // create a new instance of the access manager
        try {
            m_accessManager = new JMSAccessManagerSender();
        } 
        catch(Exception e) {
            LogFactory.getLog(getClass()).error(e.getMessage(), e);
        }

        // start up the heart beat timer task in a another thread
        long sleepTime = Configuration.getInstance().getLong(
                "sessionManager.heartBeatInterval", 1800000L);
        
        m_heartBeatThread = new Thread(new HeartBeatTimerTask(sleepTime));
        m_heartBeatThread.start();
        if (LogFactory.getLog(getClass()).isInfoEnabled()) {
            LogFactory.getLog(getClass()).info("Scheduled heartbeat timer for interval "
                    + sleepTime + " ms");
        }
    }
    
    // public methods -----------------------------------------------------


    /**
     * Returns the singleton instance of SessionManager
     *
     * @return the SessionManager instance.
     */
    public static SessionManager getInstance() {
        return SESSION_MANAGER_INSTANCE;
    }
    
    /**
     * This method returns true if the specified IP address is stored 
     * in the internal list, thus granting the user access.  False is returned
     * otherwise.
     * 
     * @param ip the client ip address to check for.
     * 
     * @return true if the specified ip is stored in the system (and thus valid).
     *         False otherwise.
     */
    public boolean isIPValid(String ip) {
        IPLease[] storedIPs = getStoredIPs();
        
        for (int i = 0; i < storedIPs.length; i++) {
            if (storedIPs[i].getIpAddress().equals(ip)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * This method is called when a user logs into the system and their IP
     * address is stored in in-memory list.<p>
     * 
     * Calling this method is equivalent to granting access to the specified IP.
     *
     * @param user the user name of the user logging into the system
     * @param ip   the remote host IP address.
     */
    public synchronized void doLogin(String user, String ip) {
        if (LogFactory.getLog(getClass()).isInfoEnabled()) {
            LogFactory.getLog(getClass()).info("Granting access for user '" + user + "' (" + ip + ")");
        }

        synchronized (m_ipList) {
            m_ipList.add(new IPLease(ip, user));
        }
        m_accessManager.allowAccess(ip);
        // register the IP to monitor
        m_sessionMonitor.registerIP(ip);
    }
     
    public void doLogout(String ip) {
        IPLease[] storedIPs = getStoredIPs();
        
        for (int i = 0; i < storedIPs.length; i++) {
            if (storedIPs[i].getIpAddress().equals(ip)) {
                // remove it
                synchronized (m_ipList) {
                    m_ipList.remove(storedIPs[i]);
                }
                
                if (LogFactory.getLog(getClass()).isInfoEnabled()) {
                    LogFactory.getLog(getClass()).info("Denying access for user '" 
                            + storedIPs[i].getUserName()
                            + "' (" + ip + ")");
                }
                // deny access for the IP
                m_accessManager.denyAccess(ip);
                // attempt to mark the user as in-active
                RemoteExecuter instance = RemoteExecuterFactory.getInstance("http");

                try {
                    instance.setUserInActive(storedIPs[i].getUserName());
                } 
                catch(Exception e) {
                    LogFactory.getLog(getClass()).error("Error invoking method setUserInActive", e);
                }

                break;
            }
        }
    }

    /**
     * Stops the heartbeat and session monitor threads and closes the JMS connection.
     */
    public void shutdown() {
        m_heartBeatThread.interrupt();
        m_sessionMonitor.shutdown();
        if (m_accessManager instanceof JMSAccessManagerSender) {
            ((JMSAccessManagerSender) m_accessManager).close();
        }
    }

    /**
     * From SessionEventListener
     */
    public void sessionExpired(String ip) {
        if (LogFactory.getLog(getClass()).isInfoEnabled()) {
            LogFactory.getLog(getClass()).info("Cleaning expired session for IP: " + ip);
        }
        doLogout(ip);
    }
    
    /**
     * Returns an array of stored IPLease objects 
     */
    private IPLease[] getStoredIPs() {
        IPLease[] storedIPs = null;
        
        synchronized (m_ipList) {
            storedIPs = new IPLease[m_ipList.size()];
            m_ipList.toArray(storedIPs);
        }
        
        return storedIPs;
    }
}
