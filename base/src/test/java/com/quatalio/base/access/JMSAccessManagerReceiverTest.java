/*
 * Checks, by polling the rules file, that allow and deny messages from JMSAccessManagerSender make
 * the running receiver add and remove an address's pair of FORWARD rules, and that malformed
 * addresses add nothing. It also checks that the receiver reconnects after the broker stops. One
 * receiver thread serves all tests, so each test ends by waiting for the portal-only rules, which
 * leaves that state for the next test.
 */
package com.quatalio.base.access;

import static org.junit.Assert.assertEquals;

import com.quatalio.base.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.activemq.broker.BrokerRegistry;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the gateway receiver as its main method does, against a broker in this JVM, with
 * iptables.cmd at the stand-in stubs/iptables, whose rules are in $IPTABLES_STATE.
 */
public class JMSAccessManagerReceiverTest {

    /**
     * The variable must be set; without it getenv gives null and new File(null) throws
     * NullPointerException, so the class fails to initialize.
     */
    private static final File RULES = new File(System.getenv("IPTABLES_STATE"));

    @BeforeClass
    public static void startReceiver() throws Exception {
        System.setProperty(Constants.IPTABLES_CMD_KEY, "../stubs/iptables");
        System.setProperty(Constants.JMS_RECONNECT_INTERVAL, "200");
        Files.write(RULES.toPath(), Arrays.asList("-d 127.0.0.99 -i eth0 -o wlan0 -j INETIN"));
        Thread receiver = new Thread(() -> JMSAccessManagerReceiver.main(new String[0]));
        receiver.setDaemon(true);
        receiver.start();
        // on connecting, FORWARD holds only the portal's rules
        awaitRules();
    }

    @Test
    public void allowAndDenyAddAndRemoveTheAddressRules() throws Exception {
        AccessManager sender = new JMSAccessManagerSender();
        sender.allowAccess("127.0.0.9");
        awaitRules("127.0.0.9");
        sender.denyAccess("127.0.0.9");
        awaitRules();
    }

    @Test
    public void anInvalidAddressChangesNothing() throws Exception {
        AccessManager sender = new JMSAccessManagerSender();
        sender.allowAccess("-x");
        sender.allowAccess("1.2.3.4 -j ACCEPT");
        sender.allowAccess("127.0.0.8");
        awaitRules("127.0.0.8");
        sender.denyAccess("127.0.0.8");
        awaitRules();
    }

    @Test
    public void reconnectsAfterTheConnectionBreaks() throws Exception {
        new JMSAccessManagerSender().allowAccess("127.0.0.7");
        awaitRules("127.0.0.7");
        BrokerRegistry.getInstance().lookup("localhost").stop();
        // reconnecting resets FORWARD again
        awaitRules();
        new JMSAccessManagerSender().allowAccess("127.0.0.6");
        awaitRules("127.0.0.6");
        new JMSAccessManagerSender().denyAccess("127.0.0.6");
        awaitRules();
    }

    /**
     * Waits for FORWARD to hold the portal's two rules and the two rules of each address.
     */
    private static void awaitRules(String... ips) throws Exception {
        List expected = new ArrayList(Arrays.asList("-s portal.example -i eth0 -o wlan0 -j INETIN",
                "-d portal.example -o eth0 -i wlan0 -j INETOUT"));
        // Each address adds an INETIN rule by destination and an INETOUT rule by source, after the
        // portal's two; List.equals compares them in order.
        for (int i = 0; i < ips.length; i++) {
            expected.add("-d " + ips[i] + " -i eth0 -o wlan0 -j INETIN");
            expected.add("-s " + ips[i] + " -o eth0 -i wlan0 -j INETOUT");
        }
        List rules = null;
        // Reads every 100 ms, at most 100 times (about ten seconds), and stops once the file
        // matches; rules starts null, so at least one read happens and the assertion reports the
        // last read.
        for (int i = 0; i < 100 && !expected.equals(rules); i++) {
            Thread.sleep(100);
            rules = Files.readAllLines(RULES.toPath());
        }
        assertEquals(expected, rules);
    }
}
