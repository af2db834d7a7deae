package com.quatalio.remote.connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Runs the server stand-in, stubs/RemoteAuthServer.java, on a free port as its README command does.
 */
public class RemoteServerProcess {

    private Process m_process;
    private BufferedReader m_output;
    private ArrayList m_lines = new ArrayList();
    private int m_port;

    public RemoteServerProcess() throws IOException {
        m_port = freePort();
        m_process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "../stubs/RemoteAuthServer.java", String.valueOf(m_port)).redirectErrorStream(true).start();
        m_output = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
        awaitLine("listening");
    }

    public static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    public String getUrl() {
        return "http://localhost:" + m_port;
    }

    /**
     * Waits for the server to print a line in which the regular expression is found, and returns
     * the first such line printed since it started.
     */
    public String awaitLine(String regex) throws IOException {
        Pattern pattern = Pattern.compile(regex);
        for (int i = 0; ; i++) {
            if (i == m_lines.size()) {
                String line = m_output.readLine();
                if (line == null) {
                    throw new IOException("The server stand-in ended before printing '" + regex + "'");
                }
                m_lines.add(line);
            }
            if (pattern.matcher((String) m_lines.get(i)).find()) {
                return (String) m_lines.get(i);
            }
        }
    }

    public void stop() {
        m_process.destroy();
    }
}
