/*
 * Exercises HttpRemoteExecuter against a RemoteServerProcess whose URL is set as a system
 * property, so RemoteExecuterFactory.getInstance("http") returns a client for it. The server keeps
 * its accounts for the whole class, so each test registers a user name of its own.
 */
package com.quatalio.remote.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpRemoteExecuterTest {

    private static RemoteServerProcess s_server;

    @BeforeClass
    public static void startServer() throws Exception {
        s_server = new RemoteServerProcess();
        System.setProperty(RemoteExecuterFactory.HTTP_URL_KEY, s_server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(RemoteExecuterFactory.HTTP_URL_KEY);
        s_server.stop();
    }

    @Test
    public void registerRefusesATakenUserName() throws Exception {
        RemoteExecuter re = RemoteExecuterFactory.getInstance("http");
        // The null middle name is left out of the request body, which the server accepts.
        re.registerUser("alice", "secret1", "Alice", null, "Smith", "alice@example.org");
        try {
            re.registerUser("alice", "other12", "Alice", "B", "Jones", "other@example.org");
            fail("a taken user name was registered again");
        } catch (DuplicateEntityException e) {
            // expected
        }
    }

    @Test
    public void authenticateAnswersTrueFalseAndThenLocked() throws Exception {
        RemoteExecuter re = RemoteExecuterFactory.getInstance("http");
        re.registerUser("bob", "secret1", "Bob", null, "Smith", "bob@example.org");
        assertTrue(re.authenticate("bob", "secret1", "127.0.0.1"));
        // Three wrong passwords in a row lock the account, so the following try with the right
        // password is refused.
        for (int i = 0; i < 3; i++) {
            assertFalse(re.authenticate("bob", "wrong", "127.0.0.1"));
        }
        try {
            re.authenticate("bob", "secret1", "127.0.0.1");
            fail("a locked account was let in");
        } catch (AccountLockedException e) {
            // The reason is the server's answer after the "LOCKED " prefix.
            assertEquals("3 failed logins in a row", e.getReason());
        }
    }

    @Test
    public void heartBeatAndInactiveReachTheServer() throws Exception {
        RemoteExecuter re = RemoteExecuterFactory.getInstance("http");
        re.sendHeartBeat(1234L);
        // The braces are escaped because the server prints the parameters as a sorted map.
        s_server.awaitLine("heartbeat \\{uptime=1234\\} -> OK");
        re.setUserInActive("carol");
        s_server.awaitLine("inactive \\{userName=carol\\} -> OK");
    }

    @Test(expected = CommunicationException.class)
    public void serverDownIsACommunicationException() throws Exception {
        // freePort closes its socket before returning, so nothing listens on that port; the failed
        // connection's IOException is wrapped in a CommunicationException.
        new HttpRemoteExecuter("http://localhost:" + RemoteServerProcess.freePort()).sendHeartBeat(0L);
    }
}
