/*
 * Builds the network namespace qtl-client, joined to this host by a veth pair, and logs two users
 * in through SessionManager. It then makes the namespace ignore pings and expects that host's user
 * to be logged out, while the loopback user stays. Gateway messages are read from queue/ipaccess,
 * and the logout's inactive call from the server's output. Each ip command must exit with 0, or
 * setup and teardown fail.
 */
package com.quatalio.base.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatalio.remote.connector.RemoteExecuterFactory;
import com.quatalio.remote.connector.RemoteServerProcess;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pings with the real ping (iputils-ping) a loopback address and a test host of its own in a
 * network namespace, which needs root and iproute2.
 */
public class SessionExpiryTest {

    private static final String HOST = "10.213.0.2";

    private static RemoteServerProcess s_server;

    @BeforeClass
    public static void startTestHost() throws Exception {
        ip("netns", "add", "qtl-client");
        // One end stays on this host and its peer moves into the namespace, so traffic to HOST
        // crosses the pair.
        ip("link", "add", "qtl-veth0", "type", "veth", "peer", "name", "qtl-veth1", "netns", "qtl-client");
        ip("addr", "add", "10.213.0.1/30", "dev", "qtl-veth0");
        ip("link", "set", "qtl-veth0", "up");
        ip("-n", "qtl-client", "addr", "add", HOST + "/30", "dev", "qtl-veth1");
        ip("-n", "qtl-client", "link", "set", "qtl-veth1", "up");
        s_server = new RemoteServerProcess();
        System.setProperty(RemoteExecuterFactory.HTTP_URL_KEY, s_server.getUrl());
        // Shortens the ping interval so the lost host is noticed within the 30-second wait below.
        System.setProperty("ping.timer", "500");
    }

    @AfterClass
    public static void stopTestHost() throws Exception {
        s_server.stop();
        // Deleting the namespace destroys the veth end inside it, and with it the whole pair.
        ip("netns", "del", "qtl-client");
    }

    @Test
    public void anAddressThatStopsAnsweringIsLoggedOut() throws Exception {
        InitialContext jndi = new InitialContext();
        QueueConnection connection = ((QueueConnectionFactory) jndi.lookup("ConnectionFactory")).createQueueConnection();
        connection.start();
        QueueReceiver queue = connection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE)
                .createReceiver((Queue) jndi.lookup("queue/ipaccess"));

        SessionManager manager = SessionManager.getInstance();
        manager.doLogin("ivan", HOST);
        manager.doLogin("judy", "127.0.0.1");
        // Messages arrive in login order, one for each address.
        assertEquals("A-" + HOST, ((TextMessage) queue.receive(5000)).getText());
        assertEquals("A-127.0.0.1", ((TextMessage) queue.receive(5000)).getText());

        // The kernel inside the namespace stops answering ICMP echo, so pings to HOST go
        // unanswered while the link stays up.
        ip("netns", "exec", "qtl-client", "sysctl", "-q", "-w", "net.ipv4.icmp_echo_ignore_all=1");
        assertEquals("D-" + HOST, ((TextMessage) queue.receive(30000)).getText());
        assertFalse(manager.isIPValid(HOST));
        s_server.awaitLine("inactive \\{userName=ivan\\} -> OK");

        // No further message within five seconds shows that the loopback user, which still
        // answers, was not logged out.
        assertNull(queue.receive(5000));
        assertTrue(manager.isIPValid("127.0.0.1"));
        connection.close();
    }

    private static void ip(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "ip";
        System.arraycopy(args, 0, command, 1, args.length);
        // The joined command is the failure message; inheritIO shows ip's own output in the test
        // log.
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
