package com.quatalio.base.access;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.LogFactory;

/**
 * This class sends out a JMS message.
 */
public class JMSAccessManagerSender implements AccessManager
{

	Queue m_queue;
	QueueConnection m_queueConnection;
	QueueSession m_queueSession;
	QueueSender m_sender;

	/**
	 * Constructor. Set up our JMS communications.
	 *
	 * @exception	NamingException
	 * @exception	JMSException
	 */
	public JMSAccessManagerSender()
		throws NamingException, JMSException
	{
		InitialContext jndi;
		QueueConnectionFactory factory;

		// Uses the default JNDI environment, unlike the receiver, which builds its own properties.
		jndi = new InitialContext();
		factory = (QueueConnectionFactory)jndi.lookup("ConnectionFactory");

		m_queue = (Queue)jndi.lookup("queue/ipaccess");
		m_queueConnection = factory.createQueueConnection();
		m_queueSession = m_queueConnection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
		m_sender = m_queueSession.createSender(m_queue);
		m_queueConnection.start();
	}

	/**
	 * Tell other components to allow the IP address past us.
	 */
	public void allowAccess(String ipAddress)
	{
		StringBuffer sb = new StringBuffer("A-").append(ipAddress);
		try
		{
			sendTextMessage(sb.toString());
		}
		catch (JMSException e)
		{
			LogFactory.getLog(getClass()).error(e.getMessage(), e);
			// Rethrown unchecked because AccessManager methods declare no exceptions.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Tell other components to deny the IP address past us.
	 */
	public void denyAccess(String ipAddress)
	{
		StringBuffer sb = new StringBuffer("D-").append(ipAddress);
		try
		{
			sendTextMessage(sb.toString());
		}
		catch (JMSException e)
		{
			LogFactory.getLog(getClass()).error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Closes the JMS connection, with its session and sender.
	 */
	public void close()
	{
		try
		{
			m_queueConnection.close();
		}
		catch (JMSException e)
		{
			LogFactory.getLog(getClass()).error(e.getMessage(), e);
		}
	}

	private void sendTextMessage(String msg)
		throws JMSException
	{
		TextMessage textMessage = m_queueSession.createTextMessage(msg);
		// All sends share one session and sender, both created in the constructor.
		m_sender.send(textMessage);
	}

}
