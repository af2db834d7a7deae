/*
 * Handles account creation, login and logout requests, keyed on the client's remote address as
 * reported by the servlet request. Each command first asks the SessionManager whether that address
 * already holds a lease, which blocks creation, short-circuits login and gates logout. Create and
 * login return INPUT while m_displayInput is true, so the form keeps being shown until it is set
 * to false and the fields are supplied through the setters. Validated input goes to the remote
 * executer obtained from the factory under "http", and a successful login records the user and
 * address with the SessionManager.
 */
package com.quatalio.base.action;

import com.quatalio.base.session.SessionManager;
import com.quatalio.remote.connector.AccountLockedException;
import com.quatalio.remote.connector.CommunicationException;
import com.quatalio.remote.connector.DuplicateEntityException;
import com.quatalio.remote.connector.RemoteExecuter;
import com.quatalio.remote.connector.RemoteExecuterFactory;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.LogFactory;

import webwork.action.ActionContext;
import webwork.action.CommandDriven;

/**
 * User account actions: create, login and logout.
 * 
 */
public class UserAction extends BaseAction implements CommandDriven {
    
    /**
     * Form fields set through the setters and read only by doCreate and doLogin; m_confirmPassword
     * is only compared with m_password and is never sent to the remote server.
     */
    private String m_userName;
    private String m_password;
    private String m_confirmPassword;
    private String m_firstName;
    private String m_middleName;
    private String m_lastName;
    private String m_emailAddress;
    /**
     * Defaults to true, so a command called without setDisplayInput(false) does nothing past the
     * session check except return INPUT.
     */
    private boolean m_displayInput = true;

    /**
     * Returns ERROR when the address already has a lease, INPUT for the form or the first failed
     * field check, SUCCESS once the remote registration call returns, and ERROR for remote
     * failures other than a duplicate name.
     */
    public String doCreate() throws Exception {
        HttpServletRequest request = ActionContext.getContext().getRequest();
        String ip = request.getRemoteAddr();
        
        // a logged in user cannot create a new account
        if (SessionManager.getInstance().isIPValid(ip)) {
            addErrorMessage("Cannot create new account while logged in");
            return ERROR;
        }
        
        // if the input flag is true, then this is the first time the action is called.  
        // We want to display the input form
        if (m_displayInput) {
            return INPUT;
        }
        else {
            // Checks run in order and stop at the first failure, so at most one field error is
            // added per request; the first, middle and last names are never checked.
            if (m_userName == null || m_userName.equals("")) {
                addError("userName", "Missing or invalid userName");
                return INPUT;
            }
            // A five-character password such as "abcde" fails, while "abcdef" passes because six
            // is the minimum length.
            if (m_password == null || m_password.length() < 6) {
                addError("password", "Password length must be equal or longer than 6 characters");
                return INPUT;
            }
            if (m_confirmPassword == null || !m_confirmPassword.equals(m_password)) {
                addError("confirmPassword", "Password mismatch");
                return INPUT;
            }
			// Only the presence of an "@" is tested, so "a@" passes and "user.example.com" fails.
			if (m_emailAddress == null || m_emailAddress.indexOf("@") == -1) {
                addError("emailAddress", "Missing or invalid email address");
                return INPUT;
            }
            // register the user at the remote server
            try {
                RemoteExecuter re = RemoteExecuterFactory.getInstance("http");
                re.registerUser(m_userName, m_password, m_firstName, m_middleName, m_lastName, m_emailAddress);
                
                return SUCCESS;
            } catch (DuplicateEntityException e) {
                // A duplicate name is reported against the userName field and returns the form
                // rather than the error result.
                addError("userName", "userName already existed");
                return INPUT;
            } catch (CommunicationException e) {
                addErrorMessage("Couldnot connect to remote authentication server");
                LogFactory.getLog(getClass()).error(e.getMessage(), e);
                return ERROR;
            } catch(Exception e) {
                // Any other exception's message is shown to the user as well as being logged.
                addErrorMessage(e.getMessage());
                LogFactory.getLog(getClass()).error(e.getMessage(), e);
                return ERROR;
            }
        }
    }

    /**
     * Unlike doCreate, an address that already has a lease goes straight to SUCCESS, without
     * checking the submitted credentials or which user holds the lease.
     */
    public String doLogin() throws Exception {
          
        HttpServletRequest request = ActionContext.getContext().getRequest();
        String ip = request.getRemoteAddr();
        
        // if it is a valid ip address, then just go to success page
        if (SessionManager.getInstance().isIPValid(ip)) {
            return SUCCESS;
        }
        
        // if the input flag is true, then this is the first time the action is called.  
        // We want to display the login input form
        if (m_displayInput) {
            return INPUT;
        }
        else {
            // Null and empty values share one general message rather than a per-field error.
            if (m_userName == null || m_password == null || m_userName.equals("") || m_password.equals("")) {
                addErrorMessage("Invalid username or password");
                return INPUT;
            }
            // authenticate against the remote server
            RemoteExecuter re = RemoteExecuterFactory.getInstance("http");
            try {
                // The client address is sent to the remote check along with the credentials, and a
                // false result is treated as bad credentials that return the form.
                if (re.authenticate(m_userName, m_password, ip)) {
                    
                    // alls well.  We'll record this association in our in-memory list.
                    SessionManager.getInstance().doLogin(m_userName, request.getRemoteAddr());
                 
                    // This is the only path that records a login: SessionManager stores the lease,
                    // grants access to the address and starts monitoring it.
                    return SUCCESS;
                }
                else {
                    addErrorMessage("Invalid userName or password");
                    return INPUT;
                }
            } catch (AccountLockedException e) {
                // the account is locked
                addErrorMessage("Your account is currently locked due to the following reason: " 
                        + e.getReason());
                // A locked account returns ERROR rather than INPUT, so the form is not shown
                // again.
                return ERROR;
            } catch (CommunicationException e) {
                addErrorMessage("Couldnot connect to remote authentication server");
                LogFactory.getLog(getClass()).error(e.getMessage(), e);
                return ERROR;
            } catch(Exception e) {
                LogFactory.getLog(getClass()).error(e.getMessage(), e);
                addErrorMessage(e.getMessage());
                return ERROR;
            }
        }
    }
    
    /**
     * Always returns SUCCESS; for an address with no lease it does nothing, otherwise
     * SessionManager removes the lease, denies access and marks the user inactive remotely.
     */
    public String doLogout() throws Exception {
        HttpServletRequest request = ActionContext.getContext().getRequest();
        String ip = request.getRemoteAddr();
        
        // if it is a valid ip address, then log the user out
        if (SessionManager.getInstance().isIPValid(ip)) {
            SessionManager.getInstance().doLogout(ip);
        }

        return SUCCESS;
    }

    /**
     * Returns SUCCESS without any session check or input processing.
     */
    public String doGet() throws Exception {
        return SUCCESS;
    }
    
    public String getUserName() {
        return m_userName;
    }

    public void setUserName(String userName) {
        this.m_userName = userName;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String password) {
        this.m_password = password;
    }

    public String getFirstName() {
        return m_firstName;
    }

    public void setFirstName(String firstName) {
        this.m_firstName = firstName;
    }

    public String getMiddleName() {
        return m_middleName;
    }

    public void setMiddleName(String middleName) {
        this.m_middleName = middleName;
    }

    public String getLastName() {
        return m_lastName;
    }

    public void setLastName(String lastName) {
        this.m_lastName = lastName;
    }

    public String getEmailAddress() {
        return m_emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.m_emailAddress = emailAddress;
    }

    /**
     * There is no getter for this flag; create and login process the fields only after it has been
     * set to false.
     */
    public void setDisplayInput(boolean flag) {
        m_displayInput = flag;
    }

	/**
	 * @return Returns the confirmPassword.
	 */
	public String getConfirmPassword() {
		return m_confirmPassword;
	}
	/**
	 * @param confirmPassword The confirmPassword to set.
	 */
	public void setConfirmPassword(String confirmPassword) {
		this.m_confirmPassword = confirmPassword;
	}
}
