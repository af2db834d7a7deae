package com.quatalio.base.session;

import java.util.Date;

/**
 * IPLease is a utility class used to store IP lease information by SessionManager
 * when a user logs in the public site.
 * 
 */
public class IPLease 
{

    /** The IP address of the client user */
    private String m_ipAddress;
    
    /** The user name associated with this IP */
    private String m_userName;
    
    /** The expiration time of the IP lease */
    private Date m_expiredTime;
    
    /**
     * Constructor
     */
    public IPLease() {
        // empty
    }
    
    /**
     * Constructor
     * 
     * @param ip   The IP address of the client user
     * @param user The user name of the current user
     */
    public IPLease(String ip, String user) {
        m_ipAddress = ip;
        m_userName = user;
    }
    
    /**
     * Constructor
     * 
     * @param ip          The IP address of the client user
     * @param expiredTime The expired time of this IP lease
     */
    public IPLease(String ip, Date expiredTime) {
        m_ipAddress = ip;
        m_expiredTime = expiredTime;   
    }
    
    // public methods -----------------------------------------------------
    
    /**
     * Provides accessor for the field m_ipAddress
     * 
     * @return the field's value
     */
    public String getIpAddress() {
        return m_ipAddress;
    }

    /**
     * Provides accessor for the field m_expiredTime
     * 
     * @return the field's value
     */
    public Date getExpiredTime() {
        return m_expiredTime;
    }

    /**
     * Provides accessor for the field m_ipAddress
     * 
     * @param ipAddress the field's value
     */
    public void setIpAddress(String ipAddress) {
        m_ipAddress = ipAddress;
    }

    /**
     * Provides accessor for the field m_expiredTime
     * 
     * @param expiredTime the field's value
     */
    public void setExpiredTime(Date expiredTime) {
        m_expiredTime = expiredTime;
    }

   /**
    * Provides accessor for the field m_userName
    *
    * @return the field's value
    */
   public String getUserName()
   {
       return m_userName;
   }

   /**
    * Provides accessor for the field m_userName
    *
    * @param userName the field's value
    */
   public void setUserName(String userName)
   {
       m_userName = userName;
   }
   
   /**
    * The IP address is the unique property of an IPLease object.
    */
   public boolean equals(Object obj) {
       return obj instanceof IPLease ? 
               ((IPLease) obj).getIpAddress().equals(m_ipAddress) 
               : false;
   }
   
   public String toString() {
       StringBuffer sf = new StringBuffer(50);
       sf.append(m_ipAddress).append(" - ").append(m_expiredTime);
       return sf.toString();
   }

}
