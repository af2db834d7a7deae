package com.quatalio.remote.connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Runs the server stand-in, stubs/RemoteAuthServer.java, on a free port as its README command does.
 */
public class RemoteServerProcess {

    private Process m_process;
    private BufferedReader m_output;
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
     * Reads the server's output up to the first line that holds the text.
     */
    public String awaitLine(String text) throws IOException {
        String line;
        while ((line = m_output.readLine()) != null) {
            if (line.indexOf(text) != -1) {
                return line;
            }
        }
        throw new IOException("The server stand-in ended before printing '" + text + "'");
    }

    public void stop() {
        m_process.destroy();
    }
}
