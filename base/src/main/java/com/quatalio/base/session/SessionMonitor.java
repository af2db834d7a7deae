package com.quatalio.base.session;

import com.quatalio.base.Constants;
import com.quatalio.common.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.LogFactory;

/**
 * A session monitor is a utility class used to scan a list of IP address at regular
 * interval to see the addresses are valid, i.e., a client user has a valid session
 * with this server.
 *
 */
public class SessionMonitor
{

    // private inner classes ------------------------------------------------
    
    /**
     * TimerTaskImpl is a Runnable used by SessionMonitor to check
     * the validity of the monitored ip addresses.  
     */
    class TimerTaskImpl implements Runnable {

        private String m_pingCmd;
        private  long m_sleepTime;
        
        public TimerTaskImpl(long sleepTime) {
            // load the ping command from the configuration file
            m_pingCmd = Configuration.getInstance().get(Constants.PING_CMD_KEY, "/bin/ping");
            m_sleepTime = sleepTime;
        }
        
        /**
         *  From interface Runnable
         */
        public void run() {
            while(true) {
                
                // create a copy of the ip list 
                String[] ips = null;
                synchronized (m_ipList) {
                    ips = new String[m_ipList.size()];
                    m_ipList.toArray(ips);
                }
                
                // scan each ip
                for (int i = 0; i < ips.length; i++) {
                    if (!ping(ips[i])) {
                        // remove the ip and fire the session expired event
                        if (LogFactory.getLog(getClass()).isDebugEnabled()) {
                            LogFactory.getLog(getClass()).debug("IP "
                                    + ips[i] + " is invalid");
                        }
                        synchronized (m_ipList) {
                            m_ipList.remove(ips[i]);
                        }
                        fireSessionExpiredEvent(ips[i]);
                    }
                }
                
                try {
                    // sleep for the specified amount of time
                    Thread.sleep(m_sleepTime);
                    
                } catch(InterruptedException e) {
                    // interrupted by shutdown()
                    return;
                }
            }
        }

        /**
         * Execute the specified ping command at the OS level to see 
         * if an IP address is still valid.
         * 
         * @param ip the ip to run ping against.
         *
         * @return true if the IP is valid, false otherwise.
         */
        private boolean ping(String ip) {
           StringBuffer sf = new StringBuffer(50);
           sf.append(m_pingCmd).append(" -q -c 3 -w 5 ").append(ip);

           try {
                   if (LogFactory.getLog(getClass()).isDebugEnabled()) {
                       LogFactory.getLog(getClass()).debug("Pinging " + ip);
                   }
                   Process process = Runtime.getRuntime().exec(sf.toString());
                   BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
           
                   // collect the output
                   String s;
                   StringBuffer sb = new StringBuffer();
                   while ((s = stdInput.readLine()) != null) {
                       sb.append("    ").append(s).append("\n");
                   }           
           
                   if (LogFactory.getLog(getClass()).isDebugEnabled()) {
                       LogFactory.getLog(getClass()).debug("\n"
                               + sb.toString());
                   }

                   return sb.toString().indexOf("100% packet loss") == -1; 
           } 
           catch(IOException e) {
               LogFactory.getLog(getClass()).error("Error while trying to ping client " + ip, e);
               return false;
           }
        }
    }


    // private variables --------------------------------------------------

    /**
     * The list of CLIENT IP address.  The IP in this list will be monitored 
     * based on the ping.timer setting in the configuration file.
     */
    private ArrayList m_ipList = new ArrayList();
    
    /** The list of event listeners */
    private ArrayList m_listeners = new ArrayList();

    private Thread m_timerThread;
    
    // constructors -------------------------------------------------------

    /**
     * Creates the monitor and starts its timer thread.
     */
    public SessionMonitor() {
        // schedule the timer task to check the session's validity for each ip 
        // address every X minutes.
        long timerInterval = Configuration.getInstance().getLong(
                Constants.PING_TIMER_KEY, 180000L);
        
        m_timerThread = new Thread(new TimerTaskImpl(timerInterval));
        m_timerThread.start();
        if (LogFactory.getLog(getClass()).isInfoEnabled()) {
            LogFactory.getLog(getClass()).info("Scheduled SessionMonitor"
                    + " timer with repeated interval " + timerInterval
                    + " ms");
        }
    }
    
    // public methods -----------------------------------------------------


    /**
     * Register the specified IP to be monitored.
     *
     * @param ip the IP to monitor.
     */
    public void registerIP(String ip) {
        synchronized (m_ipList) {
            m_ipList.add(ip);
        }
    }

    /**
     * Stops the timer thread.
     */
    public void shutdown() {
        m_timerThread.interrupt();
    }

    /**
     * Adds the specified listener to receive session events
     * from this session monitor.
     *
     * @param listener the session event listener.
     */
    public synchronized void addListener(SessionEventListener listener) {
        m_listeners.add(listener);
    }

    /**
     * Removes the specified listener so it no longer
     * receives session events from this session monitor.
     *
     * @param listener the session event listener.
     */
    public synchronized void removeListener(SessionEventListener listener) {
        m_listeners.remove(listener);
    }
    
    /**
     * Fires a session expired event to all the registered listeners 
     * of this SessionMonitor instance.
     * 
     * @param ip the expired IP address.
     */
    private synchronized void fireSessionExpiredEvent(String ip) {
        for (Iterator iter = m_listeners.iterator(); iter.hasNext();) {
            ((SessionEventListener)iter.next()).sessionExpired(ip);
        }
    }    
}
