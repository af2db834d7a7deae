/*
 * Receives text messages from a JMS queue and turns each one into iptables FORWARD rules for a
 * single address. The static block configures log4j and builds the JNDI environment from
 * Configuration, with defaults for missing keys. The constructor reads the command path, reconnect
 * interval and interface names, then blocks in connectToServer until a connection exists. That
 * method registers this object as both message and exception listener, then flushes the FORWARD
 * chain and adds rules for the portal host. onMessage checks an "A-" or "D-" prefix and the
 * address, then runs two iptables commands through executeCommand.
 */
package com.quatalio.base.access;

import com.quatalio.base.Constants;
import com.quatalio.common.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class handles the JMS communications.
 */
public class JMSAccessManagerReceiver implements MessageListener, ExceptionListener
{

	/**
	 * Shared by every connection attempt and filled once in the static block, so later
	 * Configuration changes are not picked up.
	 */
	private static final Hashtable JNDI_PROPERTIES = new Hashtable();

	private String m_ipTableCommand;
	private long m_sleepTime;
	private String m_inetIface;
	private String m_wlanIface;

	private Queue m_queue;
	private QueueConnection m_queueConnection;
	private QueueReceiver m_receiver;


	/**
	 * Runs once at class load, before any constructor; a log4j setup failure is printed but does
	 * not stop the class from loading.
	 */
	static
	{
		try
		{
			PropertyConfigurator.configure(JMSAccessManagerReceiver.class.getResource("/log4j.properties"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		JNDI_PROPERTIES.put("java.naming.factory.initial",
				Configuration.getInstance().get("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory"));
		JNDI_PROPERTIES.put("java.naming.provider.url",
				Configuration.getInstance().get("java.naming.provider.url", "jnp://127.0.0.1"));
		JNDI_PROPERTIES.put("java.naming.factory.url.pkgs",
				Configuration.getInstance().get("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces"));
	}

	/**
	 * The fields must be set before connectToServer runs, because it uses m_sleepTime and both
	 * interface names; construction does not return until the JMS connection is up.
	 */
	public JMSAccessManagerReceiver()
	{
		m_ipTableCommand = Configuration.getInstance().get(Constants.IPTABLES_CMD_KEY, "/sbin/iptables");
		m_sleepTime = Configuration.getInstance().getLong(Constants.JMS_RECONNECT_INTERVAL, 5000L);

		m_inetIface = Configuration.getInstance().get("ipaccess.inetInterface", "eth0");
		m_wlanIface = Configuration.getInstance().get("ipaccess.wlanInterface", "wlan0");

		connectToServer();
	}

	/**
	 * Block the calling thread while JMS messages are handled.
	 */
	public synchronized void waitOut()
	{
		try
		{
			// The shown code never calls notify, so this returns only on interruption, which is
			// swallowed; messages are delivered on the JMS provider's threads meanwhile.
			wait();
		}
		catch (InterruptedException e) {}
	}

	/**
	 * This method gets a JMS message.
	 *
	 * @param	message		The JMS message.
	 */
	public void onMessage(Message message)
	{
		try
		{
			// Only TextMessage is handled; the catch below covers JMSException alone.
			String text = ((TextMessage)message).getText();
			if (LogFactory.getLog(getClass()).isDebugEnabled())
			{
				LogFactory.getLog(getClass()).debug(new StringBuffer().append("Received JMS message: ")
						.append(text).toString());
			}

			if ((text.startsWith("A-") || text.startsWith("D-")) && !isSingleArgument(text.substring(2)))
			{
				LogFactory.getLog(getClass()).warn(new StringBuffer().append("Ignoring JMS message with invalid address: ")
						.append(text).toString());
				return;
			}

			if (text.startsWith("A-"))
			{
				allowAccess(text.substring(2));
			}
			else if (text.startsWith("D-"))
			{
				denyAccess(text.substring(2));
			}
		}
		catch (JMSException e)
		{
			LogFactory.getLog(getClass()).error(e.getMessage(), e);
		}
	}

	/**
	 * An address must form exactly one command-line argument and must not be read as an option.
	 */
	private static boolean isSingleArgument(String value)
	{
		// A leading dash would be read by iptables as an option. Whitespace would split the value
		// into separate arguments, because Runtime.exec(String) tokenizes the command on
		// whitespace.
		if (value.length() == 0 || value.charAt(0) == '-')
		{
			return false;
		}
		for (int i = 0; i < value.length(); i++)
		{
			if (Character.isWhitespace(value.charAt(i)) || Character.isISOControl(value.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * This method implements the JMS exception listener interface.
	 * Closes the broken connection and reconnects.
	 *
	 * @param	exception	The JMS connection error.
	 */
	public void onException(JMSException exception)
	{
		LogFactory.getLog(getClass()).error("JMS connection error", exception);
		try
		{
			// Errors from closing are ignored because the connection is already broken.
			// Reconnecting also flushes FORWARD again, so every per-address rule added earlier is
			// lost.
			m_queueConnection.close();
		}
		catch (JMSException e) {}
		connectToServer();
	}

	private void allowAccess(String ipAddress)
	{
		StringBuffer cmdBuffer = new StringBuffer(100);
		try
		{
			cmdBuffer.append(m_ipTableCommand).append(" -t filter").append(" -A FORWARD")
					.append(" -d ").append(ipAddress).append(" -i ").append(m_inetIface).append(" -o ").append(m_wlanIface)
					.append(" -j INETIN");
			String result = executeCommand(cmdBuffer.toString());
			if (LogFactory.getLog(getClass()).isDebugEnabled())
			{
				LogFactory.getLog(getClass()).debug(result);
			}
			LogFactory.getLog(getClass()).info(new StringBuffer()
					.append("Enabled FORWARDING to ").append(ipAddress).toString());

			cmdBuffer.setLength(0);
			cmdBuffer.append(m_ipTableCommand).append(" -t filter").append(" -A FORWARD")
					.append(" -s ").append(ipAddress).append(" -o ").append(m_inetIface).append(" -i ").append(m_wlanIface)
					.append(" -j INETOUT");
			result = executeCommand(cmdBuffer.toString());
			if (LogFactory.getLog(getClass()).isDebugEnabled())
			{
				LogFactory.getLog(getClass()).debug(result);
			}
			LogFactory.getLog(getClass()).info(new StringBuffer()
					.append("Enabled FORWARDING from ").append(ipAddress).toString());
		}
		catch (IOException e)
		{
			LogFactory.getLog(getClass()).error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * This mirrors allowAccess with -D. Each iptables -D removes one matching rule, so an address
	 * allowed twice needs two denies.
	 */
	private void denyAccess(String ipAddress)
	{
		StringBuffer cmdBuffer = new StringBuffer(100);
		try
		{
			cmdBuffer.append(m_ipTableCommand).append(" -t filter").append(" -D FORWARD")
					.append(" -d ").append(ipAddress).append(" -i ").append(m_inetIface).append(" -o ").append(m_wlanIface)
					.append(" -j INETIN");
			String result = executeCommand(cmdBuffer.toString());
			if (LogFactory.getLog(getClass()).isDebugEnabled())
			{
				LogFactory.getLog(getClass()).debug(result);
			}
			LogFactory.getLog(getClass()).info(new StringBuffer()
					.append("Disabled FORWARDING to ").append(ipAddress).toString());

			cmdBuffer.setLength(0);
			cmdBuffer.append(m_ipTableCommand).append(" -t filter").append(" -D FORWARD")
					.append(" -s ").append(ipAddress).append(" -o ").append(m_inetIface).append(" -i ").append(m_wlanIface)
					.append(" -j INETOUT");
			result = executeCommand(cmdBuffer.toString());
			if (LogFactory.getLog(getClass()).isDebugEnabled())
			{
				LogFactory.getLog(getClass()).debug(result);
			}
			LogFactory.getLog(getClass()).info(new StringBuffer()
					.append("Disabled FORWARDING from ").append(ipAddress).toString());
		}
		catch (IOException e)
		{
			LogFactory.getLog(getClass()).error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Each output line is indented four spaces. Standard output is read to the end before waitFor,
	 * and an interruption is turned into IOException so that callers handle a single exception
	 * type.
	 */
	private String executeCommand(String cmd)
			throws IOException
	{
		// Standard output is collected and returned. A non-zero exit status throws an IOException
		// with the error output.
		Process process = Runtime.getRuntime().exec(cmd);
		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer();
		String line;

		if (LogFactory.getLog(getClass()).isDebugEnabled())
		{
			LogFactory.getLog(getClass()).debug(new StringBuffer().append("Executing command ")
					.append(cmd).toString());
		}

		try
		{
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = reader.readLine()) != null)
			{
				sb.append("    ").append(line).append("\n");
			}
			if (LogFactory.getLog(getClass()).isDebugEnabled())
			{
				LogFactory.getLog(getClass()).debug(new StringBuffer().append("\n").append(sb.toString()).toString());
			}
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e) {}
			}
		}

		try
		{
			if (process.waitFor() != 0)
			{
				// Error output is read only after the process has exited, then trimmed and placed
				// in the exception message.
				throw new IOException(new StringBuffer().append("Command failed: ").append(cmd).append(": ")
						.append(new String(process.getErrorStream().readAllBytes()).trim()).toString());
			}
		}
		catch (InterruptedException e)
		{
			throw new IOException(e.getMessage());
		}

		if (LogFactory.getLog(getClass()).isDebugEnabled())
		{
			LogFactory.getLog(getClass()).debug(new StringBuffer().append("Finished executing command ")
					.append(cmd).toString());
		}

		return sb.toString();
	}

	private void connectToServer()
	{
		InitialContext jndi;
		QueueConnectionFactory factory;
		QueueSession session;
		// Counts failed attempts across the retry loop and is reported in the final "Connected"
		// log line.
		int exceptionCount = 0;

		LogFactory.getLog(getClass()).info("Connecting to JMS server");
		// Retry until the connection succeeds
		while (true)
		{
			try
			{
				jndi = new InitialContext(JNDI_PROPERTIES);

				factory = (QueueConnectionFactory)jndi.lookup("ConnectionFactory");
				m_queue = (Queue)jndi.lookup("queue/ipaccess");
				// If a step after this one fails, the catch closes this connection before
				// retrying.
				m_queueConnection = factory.createQueueConnection();
				session = m_queueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
				m_receiver = session.createReceiver(m_queue);
				m_receiver.setMessageListener(this);
				m_queueConnection.setExceptionListener(this);
				m_queueConnection.start();
			}
			catch (Exception ex)
			{
				// Closes a connection created before the failing step.
				if (m_queueConnection != null)
				{
					try
					{
						m_queueConnection.close();
					}
					catch (JMSException e) {}
				}
				// Example: with three failures, attempts 1 and 2 are logged with stack traces and
				// attempt 3 gets the info line. Each failure sleeps m_sleepTime, 5000 ms by
				// default, before the next try.
				++exceptionCount;
				if (exceptionCount < 3)
				{
					LogFactory.getLog(getClass()).error(ex.getMessage(), ex);
				}
				else
				{
					LogFactory.getLog(getClass()).info("Too many repeated errors; won't display anymore");
				}

				try
				{
					Thread.sleep(m_sleepTime);
				}
				catch (Exception e) {}
				continue;
			}
			// Reached only when every step from the lookups through start() succeeded.
			break;
		}

		LogFactory.getLog(getClass()).info(new StringBuffer()
				.append("Connected to JMS server (").append(exceptionCount).append(" errors)").toString());

		// Reset the FORWARD chain and always allow traffic to and from the portal host
		StringBuffer cmdBuffer = new StringBuffer(200);
		// Runs after every successful connect, including reconnects from onException. If the flush
		// fails, the portal rules are skipped and the error is only logged.
		try
		{
			cmdBuffer.append(m_ipTableCommand).append(" -F FORWARD");
			executeCommand(cmdBuffer.toString());

			cmdBuffer.setLength(0);
			cmdBuffer.append(m_ipTableCommand).append(" -t filter")
					.append(" -A FORWARD").append(" -s portal.example")
					.append(" -i ").append(m_inetIface).append(" -o ").append(m_wlanIface)
					.append(" -j INETIN");
			executeCommand(cmdBuffer.toString());

			cmdBuffer.setLength(0);
			cmdBuffer.append(m_ipTableCommand).append(" -t filter")
					.append(" -A FORWARD").append(" -d portal.example")
					.append(" -o ").append(m_inetIface).append(" -i ").append(m_wlanIface)
					.append(" -j INETOUT");
			executeCommand(cmdBuffer.toString());
		}
		catch (IOException e)
		{
			LogFactory.getLog(getClass()).error("Error while flushing FORWARD table", e);
		}
	}


	/**
	 * Main method. Start the receiver and keep it running.
	 */
	public static void main(String[] args)
	{
		// The constructor returns already connected, so the main thread just parks while listeners
		// do the work.
		new JMSAccessManagerReceiver().waitOut();
	}

}
