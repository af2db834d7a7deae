/*
 * STAND-IN for the remote authentication server, a sign-in service that cannot be had here and is
 * not rebuilt. It speaks the protocol written down in
 * com.quatalio.remote.connector.HttpRemoteExecuter, keeps its accounts in memory (they are gone
 * when it stops) and prints one line for each request.
 *
 * Start: java stubs/RemoteAuthServer.java [port]   (port 8181 by default, on localhost)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class RemoteAuthServer {

    /** Failed logins in a row that lock an account */
    private static final int MAX_FAILURES = 3;

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();

    static class Account {
        String password;
        int failures;
        boolean active;
        String ip;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", RemoteAuthServer::handle);
        server.start();
        System.out.println("Remote authentication stand-in listening on http://localhost:" + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String operation = exchange.getRequestURI().getPath().substring(1);
        String answer = answer(operation, params);
        params.remove("password");
        System.out.println(operation + " " + params + " -> " + answer);
        System.out.flush();

        byte[] bytes = (answer == null ? "unknown operation" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(String operation, Map<String, String> params) {
        String userName = params.get("userName");
        Account account = ACCOUNTS.get(userName);
        switch (operation) {
            case "register":
                if (account != null) {
                    return "DUPLICATE";
                }
                account = new Account();
                account.password = params.get("password");
                ACCOUNTS.put(userName, account);
                return "OK";
            case "authenticate":
                if (account == null) {
                    return "FALSE";
                }
                if (account.failures >= MAX_FAILURES) {
                    return "LOCKED " + MAX_FAILURES + " failed logins in a row";
                }
                if (!account.password.equals(params.get("password"))) {
                    account.failures++;
                    return "FALSE";
                }
                account.failures = 0;
                account.active = true;
                account.ip = params.get("ip");
                return "TRUE";
            case "heartbeat":
                return "OK";
            case "inactive":
                if (account != null) {
                    account.active = false;
                }
                return "OK";
            default:
                return null;
        }
    }
}
