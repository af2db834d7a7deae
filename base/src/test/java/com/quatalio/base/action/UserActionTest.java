/*
 * Drives UserAction's create, login and logout commands through WebWork's GenericDispatcher with a
 * proxied request, on a portal whose remote calls reach a RemoteServerProcess. A receiver on
 * queue/ipaccess reads the gateway messages the portal sends: "A-" plus the address when a login
 * opens it, and "D-" plus the address when a logout closes it. Portal, server and queue are shared
 * by every test, so each test uses its own user name and client address to keep their sessions
 * apart.
 */
package com.quatalio.base.action;

import static org.junit.Assert.assertEquals;

import com.quatalio.base.servlet.StartupServlet;
import com.quatalio.remote.connector.RemoteExecuterFactory;
import com.quatalio.remote.connector.RemoteServerProcess;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import webwork.action.ActionContext;
import webwork.dispatcher.ActionResult;
import webwork.dispatcher.GenericDispatcher;

/**
 * Runs UserAction's commands as WebWork's ServletDispatcher does, on a portal started by
 * StartupServlet, with the server stand-in and a broker in this JVM.
 */
public class UserActionTest {

    private static RemoteServerProcess s_server;
    private static QueueConnection s_connection;
    private static QueueReceiver s_queue;

    @BeforeClass
    public static void startPortal() throws Exception {
        s_server = new RemoteServerProcess();
        // System properties take precedence over the configuration file (ConfigurationTest checks
        // this), so both the portal's remote calls and register() go to this server.
        System.setProperty(RemoteExecuterFactory.HTTP_URL_KEY, s_server.getUrl());
        // Shortens the heartbeat interval so that heartBeatsReachTheServerFromStartOn sees a
        // second heartbeat soon.
        System.setProperty("sessionManager.heartBeatInterval", "300");
        // Runs before the JNDI lookups below, because init starts the broker; StartupServletTest
        // checks that it is registered as localhost.
        new StartupServlet().init(null);

        InitialContext jndi = new InitialContext();
        s_connection = ((QueueConnectionFactory) jndi.lookup("ConnectionFactory")).createQueueConnection();
        s_connection.start();
        QueueSession session = s_connection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
        // Only loginAndLogoutOpenAndCloseTheGateway logs in successfully, so every message this
        // receiver gets comes from that test.
        s_queue = session.createReceiver((Queue) jndi.lookup("queue/ipaccess"));
    }

    @AfterClass
    public static void stop() throws Exception {
        s_connection.close();
        s_server.stop();
    }

    @Test
    public void heartBeatsReachTheServerFromStartOn() throws Exception {
        // The first heartbeat carries uptime 0 and a later one a positive uptime; awaitLine
        // searches all output since the server started, so the test order does not matter. The
        // braces are escaped because the server prints its parameters as a map.
        s_server.awaitLine("heartbeat \\{uptime=0\\} -> OK");
        s_server.awaitLine("heartbeat \\{uptime=[1-9][0-9]*\\} -> OK");
    }

    @Test
    public void createValidatesRegistersAndRefusesATakenName() throws Exception {
        // Without displayInput=false, the command answers input and /create.jsp even with no
        // fields; the later calls pass it so the form is processed.
        assertResult("input", "/create.jsp", run("user!create", "127.0.0.2"));
        ActionResult result = run("user!create", "127.0.0.2", "displayInput", "false",
                "userName", "erin", "password", "short");
        assertResult("input", "/create.jsp", result);
        // "short" has five characters, one fewer than the limit the message names.
        assertEquals("Password length must be equal or longer than 6 characters", error(result, "password"));

        String[] form = {"displayInput", "false", "userName", "erin", "password", "secret1",
                "confirmPassword", "secret1", "firstName", "Erin", "middleName", "", "lastName", "Lee",
                "emailAddress", "erin@example.org"};
        assertResult("success", "/created.jsp", run("user!create", "127.0.0.2", form));
        // The same form again makes the server answer DUPLICATE; the action reports this as a
        // field error, not as an exception, since assertResult requires no action exception.
        result = run("user!create", "127.0.0.2", form);
        assertResult("input", "/create.jsp", result);
        assertEquals("userName already existed", error(result, "userName"));
    }

    @Test
    public void loginRefusesAWrongPasswordThenALockedAccount() throws Exception {
        register("frank");
        // The server counts failures in a row, and after three it answers LOCKED even to the right
        // password; the action shows that reason as an error message.
        for (int i = 0; i < 3; i++) {
            ActionResult result = run("user!login", "127.0.0.3", "displayInput", "false",
                    "userName", "frank", "password", "wrong12");
            assertResult("input", "/login.jsp", result);
            assertEquals("[Invalid userName or password]", messages(result));
        }
        ActionResult result = run("user!login", "127.0.0.3", "displayInput", "false",
                "userName", "frank", "password", "secret1");
        assertResult("error", "/error.jsp", result);
        assertEquals("[Your account is currently locked due to the following reason: 3 failed logins in a row]",
                messages(result));
    }

    @Test
    public void loginAndLogoutOpenAndCloseTheGateway() throws Exception {
        register("gina");
        assertResult("success", "/loggedin.jsp", run("user!login", "127.0.0.4", "displayInput", "false",
                "userName", "gina", "password", "secret1"));
        // receive gives null after five seconds without a message, and getText on it then fails
        // the test with NullPointerException.
        assertEquals("A-127.0.0.4", ((TextMessage) s_queue.receive(5000)).getText());

        // The request proxy answers nothing but the address, so the action can recognize the
        // logged-in session only by 127.0.0.4.
        assertResult("success", "/loggedin.jsp", run("user!login", "127.0.0.4"));
        ActionResult result = run("user!create", "127.0.0.4");
        assertResult("error", "/error.jsp", result);
        assertEquals("[Cannot create new account while logged in]", messages(result));

        assertResult("success", "/loggedout.jsp", run("user!logout", "127.0.0.4"));
        assertEquals("D-127.0.0.4", ((TextMessage) s_queue.receive(5000)).getText());
        // Logout also tells the remote server that the user is inactive.
        s_server.awaitLine("inactive \\{userName=gina\\} -> OK");
        assertResult("input", "/login.jsp", run("user!login", "127.0.0.4"));
    }

    /**
     * Registers directly on the server, bypassing UserAction; the null names are left out of the
     * request body.
     */
    private static void register(String userName) throws Exception {
        RemoteExecuterFactory.getInstance("http").registerUser(userName, "secret1", null, null, null,
                userName + "@example.org");
    }

    /**
     * Runs the action for a request from the address with the name and value pairs as parameters.
     */
    private static ActionResult run(String actionName, final String ip, String... params) throws Exception {
        // Values are wrapped in String arrays, the form servlet parameter maps use; params must
        // come in pairs, because an odd count makes params[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        HashMap parameters = new HashMap();
        for (int i = 0; i < params.length; i += 2) {
            parameters.put(params[i], new String[] {params[i + 1]});
        }
        GenericDispatcher dispatcher = new GenericDispatcher(actionName);
        dispatcher.prepareContext();
        // Parameters and request go into the context after prepareContext and before
        // prepareValueStack and executeAction, so the action sees both.
        ActionContext.setParameters(parameters);
        // Every request method except getRemoteAddr returns null, so an action calling one with a
        // primitive result, such as getContentLength, would fail on unboxing.
        ActionContext.setRequest((HttpServletRequest) Proxy.newProxyInstance(
                UserActionTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getRemoteAddr") ? ip : null));
        dispatcher.prepareValueStack();
        dispatcher.executeAction();
        ActionResult result = dispatcher.finish();
        dispatcher.finalizeContext();
        return result;
    }

    private static void assertResult(String result, String view, ActionResult actual) {
        assertEquals(null, actual.getActionException());
        assertEquals(result, actual.getResult());
        assertEquals(view, actual.getView());
    }

    private static String messages(ActionResult result) {
        // The tests compare the collection's toString form, brackets included.
        return ((UserAction) result.getFirstAction()).getErrorMessages().toString();
    }

    private static Object error(ActionResult result, String field) {
        return ((UserAction) result.getFirstAction()).getErrors().get(field);
    }
}
