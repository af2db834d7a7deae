package com.quatalio.remote.connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reaches the remote authentication server over HTTP.
 * <p>
 * The protocol: each call is a POST to <code>&lt;url&gt;/&lt;operation&gt;</code> whose body holds
 * the parameters, form-urlencoded in UTF-8 (a null parameter is left out). The server answers
 * status 200 with one line of text:
 * <pre>
 * operation     parameters                                       answers
 * register      userName password firstName middleName           OK, or DUPLICATE when the
 *               lastName emailAddress                            user name is taken
 * authenticate  userName password ip                             TRUE, FALSE, or
 *                                                                LOCKED &lt;reason&gt;
 * heartbeat     uptime (milliseconds since the portal started)   OK
 * inactive      userName                                         OK
 * </pre>
 * No connection, any other status and any other answer are a {@link CommunicationException}.
 */
public class HttpRemoteExecuter implements RemoteExecuter {

    private String m_url;

    /**
     * @param url the remote server's base URL.
     */
    public HttpRemoteExecuter(String url) {
        m_url = url;
    }

    public void registerUser(String userName, String password, String firstName,
            String middleName, String lastName, String emailAddress)
            throws DuplicateEntityException, CommunicationException {
        String answer = post("register", new String[] {"userName", userName, "password", password,
                "firstName", firstName, "middleName", middleName, "lastName", lastName,
                "emailAddress", emailAddress});
        if (answer.equals("DUPLICATE")) {
            throw new DuplicateEntityException("User name '" + userName + "' is taken");
        }
        expectOk("register", answer);
    }

    public boolean authenticate(String userName, String password, String ip)
            throws AccountLockedException, CommunicationException {
        String answer = post("authenticate", new String[] {"userName", userName, "password", password,
                "ip", ip});
        if (answer.startsWith("LOCKED ")) {
            throw new AccountLockedException(answer.substring("LOCKED ".length()));
        }
        if (answer.equals("TRUE") || answer.equals("FALSE")) {
            return answer.equals("TRUE");
        }
        throw new CommunicationException("Unexpected answer to authenticate: " + answer);
    }

    public void sendHeartBeat(long uptime) throws CommunicationException {
        expectOk("heartbeat", post("heartbeat", new String[] {"uptime", String.valueOf(uptime)}));
    }

    public void setUserInActive(String userName) throws CommunicationException {
        expectOk("inactive", post("inactive", new String[] {"userName", userName}));
    }

    private void expectOk(String operation, String answer) throws CommunicationException {
        if (!answer.equals("OK")) {
            throw new CommunicationException("Unexpected answer to " + operation + ": " + answer);
        }
    }

    /**
     * Posts the name and value pairs to the operation and returns the answer's line.
     */
    private String post(String operation, String[] params) throws CommunicationException {
        StringBuffer target = new StringBuffer(m_url).append('/').append(operation);
        try {
            StringBuffer body = new StringBuffer();
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] != null) {
                    body.append(body.length() == 0 ? "" : "&").append(params[i]).append('=')
                            .append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(target.toString()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new CommunicationException("Remote server answered " + connection.getResponseCode()
                        + " to " + target);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line = reader.readLine();
            reader.close();
            return line == null ? "" : line;
        } catch (IOException e) {
            throw new CommunicationException("Cannot reach remote server at " + target + ": " + e.getMessage(), e);
        }
    }
}
