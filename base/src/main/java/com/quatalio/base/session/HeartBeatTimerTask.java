package com.quatalio.base.session;

import com.quatalio.remote.connector.CommunicationException;
import com.quatalio.remote.connector.RemoteExecuter;
import com.quatalio.remote.connector.RemoteExecuterFactory;

import org.apache.commons.logging.LogFactory;

/**
 * HeartBeatTimerTask is used to notify the remote server at some fixed interval that the application
 * is still running.
 * 
 */
public class HeartBeatTimerTask implements Runnable 
{

    // private variables --------------------------------------------------
    
    private boolean m_firstRun = true;
    private long m_startupTime = System.currentTimeMillis();
    private long m_sleepTime;

    // constructors -------------------------------------------------------

    public HeartBeatTimerTask(long sleepTime)
    {
        m_sleepTime = sleepTime;
    }

    // public methods -----------------------------------------------------

    public void run()
    {
        RemoteExecuter instance = RemoteExecuterFactory.getInstance("http");

        while (true) {
            try {
                if (m_firstRun) {
                    instance.sendHeartBeat(0L);
                    m_firstRun = false;
                }
                else {
                    // send the uptime since startup
                    instance.sendHeartBeat(System.currentTimeMillis() - m_startupTime);
                }
            } catch (CommunicationException e) {
                LogFactory.getLog(getClass()).error(e.getMessage(), e);
            }

            try {
                // sleep for the specified amount of time
                Thread.sleep(m_sleepTime);

            } catch(InterruptedException e) {
                // interrupted by SessionManager.shutdown
                return;
            }
        }
    }
}
