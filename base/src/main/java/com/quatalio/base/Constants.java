package com.quatalio.base;

/**
 * This interface holds all the keys for the Configuration instance.
 */
public interface Constants
{

	public static final String IPTABLES_CMD_KEY = "iptables.cmd";
	public static final String PING_CMD_KEY = "ping.cmd";
	public static final String PING_TIMER_KEY = "ping.timer";
	/**
	 * Delay between JMS connection attempts, in milliseconds; the receiver defaults to 5000.
	 */
	public static final String JMS_RECONNECT_INTERVAL = "jms.reconnect.interval";

}
