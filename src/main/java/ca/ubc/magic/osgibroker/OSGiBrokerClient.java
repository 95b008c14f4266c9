/*
 * Bundles one client id and broker host with four workgroup helpers (subscriber, publisher,
 * querier and executor), each built once in the constructor from that same host and id. The
 * accessors return those same instances on every call. The constructor is package-private, so
 * clients are created inside this package, as OSGiBrokerService.addClient does.
 */
package ca.ubc.magic.osgibroker;

import ca.ubc.magic.osgibroker.workgroups.Executor;
import ca.ubc.magic.osgibroker.workgroups.Publisher;
import ca.ubc.magic.osgibroker.workgroups.Querier;
import ca.ubc.magic.osgibroker.workgroups.Subscriber;

public class OSGiBrokerClient {
	
	private String m_host;
	private String m_clientId;
	
    private Subscriber m_subscriber;
    private Publisher m_publisher;
    private Querier m_querier;
    private Executor m_executor;
	
	OSGiBrokerClient(String host, String clientId) {
		m_host = host;
		m_clientId = clientId;
		m_subscriber = new Subscriber(host, clientId);
		m_publisher = new Publisher(host, clientId);
		m_querier = new Querier(host, clientId);
		m_executor = new Executor(host, clientId);
	}
	
	public Subscriber subscriber() {
	    return m_subscriber;
	}
	
	public Publisher publisher() {
	    return m_publisher;
	}
	
	public Querier querier() {
	    return m_querier;
	}
	
	public Executor executor() {
		return m_executor;
	}
	
	public String getHost() {
		return m_host;
	}
	
	public String getClientId() {
		return m_clientId;
	}
}
