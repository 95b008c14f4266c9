/*
 * Reports a failed broker operation as a checked exception that carries an integer status and,
 * when given, an HTTP StatusLine from Apache Commons HttpClient. The message-only constructor
 * leaves the status at 0, and every constructor except the three-argument one leaves the status
 * line null.
 */
package ca.ubc.magic.osgibroker;

import org.apache.commons.httpclient.StatusLine;

public class OSGiBrokerException extends Exception {

    private static final long serialVersionUID = 1L;
    
    private int m_status;
    private StatusLine m_statusLine;
    
    public OSGiBrokerException(int status) {
        m_status = status;
    }
    
    public OSGiBrokerException(int status, String message) {
        super(message);
        m_status = status;
    }
    
    public OSGiBrokerException(int status, String message, StatusLine statusLine) {
        super(message);
        m_status = status;
        m_statusLine = statusLine;
    }
    
    public OSGiBrokerException(String message) {
        super(message);
    }
    
    public int getStatus() {
        return m_status;
    }
    
    public StatusLine getStatusLine() {
    	return m_statusLine;
    }
}
