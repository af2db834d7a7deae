package com.quatalio.base.servlet;

import com.quatalio.base.session.SessionManager;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.LogFactory;

/**
 * This servlet is used to perform some startup tasks on application start up.
 * 
 */
public class StartupServlet extends HttpServlet 
{
    /**
     * Initializes the session manager.
     *
     * @param config the servlet configuration.
     *
     * @throws ServletException declared by the servlet contract.
     */
    public void init(ServletConfig config) throws ServletException 
    {
        LogFactory.getLog(getClass()).info("Initializing Ekko Base");
        
        /*
         * Initialize the singleton instance of SessionManager
         */
        SessionManager.getInstance();
    }

    /**
     * Stops the session manager's threads and its JMS connection.
     */
    public void destroy() 
    {
        SessionManager.getInstance().shutdown();
    }
}
