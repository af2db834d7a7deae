/*
 * Checks that destroy undoes init. After the first heartbeat reaches the server, it finds the two
 * session threads by their stacks; after destroy it waits up to five seconds for each to end and
 * checks that the broker named localhost is gone.
 */
package com.quatalio.base.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.quatalio.remote.connector.RemoteExecuterFactory;
import com.quatalio.remote.connector.RemoteServerProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.activemq.broker.BrokerRegistry;
import org.junit.Test;

/**
 * Starts the portal as the container does at deploy and stops it as an undeploy does.
 */
public class StartupServletTest {

    @Test
    public void destroyStopsTheSessionThreadsAndTheJmsServer() throws Exception {
        RemoteServerProcess server = new RemoteServerProcess();
        System.setProperty(RemoteExecuterFactory.HTTP_URL_KEY, server.getUrl());
        StartupServlet servlet = new StartupServlet();
        servlet.init(null);
        // Waiting for the first heartbeat ensures the session threads have started before they are
        // looked up.
        server.awaitLine("heartbeat \\{uptime=0\\} -> OK");
        List threads = sessionThreads();
        assertEquals(2, threads.size());
        assertNotNull(BrokerRegistry.getInstance().lookup("localhost"));

        servlet.destroy();
        for (Iterator iter = threads.iterator(); iter.hasNext();) {
            Thread thread = (Thread) iter.next();
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
        assertNull(BrokerRegistry.getInstance().lookup("localhost"));
        server.stop();
    }

    /**
     * The threads that run the heartbeat and the session monitor.
     */
    private static List sessionThreads() {
        List threads = new ArrayList();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] frames = entry.getValue();
            // Looks at the frame one above the bottom of each stack and counts the thread when
            // that frame's class is in com.quatalio.base.session; stacks with fewer than two
            // frames are skipped.
            if (frames.length > 1 && frames[frames.length - 2].getClassName().startsWith("com.quatalio.base.session.")) {
                threads.add(entry.getKey());
            }
        }
        return threads;
    }
}
