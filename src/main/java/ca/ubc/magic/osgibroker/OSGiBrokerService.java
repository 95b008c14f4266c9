/*
 * Keeps a registry of broker clients keyed by client id, all bound to the host given at
 * construction. addClient builds and stores a new client and replaces any earlier one under the
 * same id. getClient returns null for an unknown id, removing an unknown id does nothing, and
 * getClients returns the ids in HashMap order.
 */
package ca.ubc.magic.osgibroker;

import java.util.HashMap;

public class OSGiBrokerService {
	
	private String m_host;
	
	private HashMap<String, OSGiBrokerClient> m_clients;
	
	public OSGiBrokerService(String host) {
		m_host = host;
		m_clients = new HashMap<String, OSGiBrokerClient>();
	}
	
	public OSGiBrokerClient addClient(String clientId) {
		OSGiBrokerClient client = new OSGiBrokerClient(m_host, clientId);
		m_clients.put(clientId, client);
		return client;
	}
	
	public OSGiBrokerClient getClient(String clientId) {
	    return m_clients.get(clientId);
	}
	
	public String[] getClients() {
		return m_clients.keySet().toArray(new String[m_clients.size()]);
	}
	
	public void removeClient(String clientId) {
		m_clients.remove(clientId);
	}
	
	public int numClients() {
		return m_clients.size();
	}
	
	public String getHost() {
		return m_host;
	}
	
}
