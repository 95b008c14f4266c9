package ca.ubc.magic.osgibroker.workgroups;

import java.util.Map;

/**
 * A client subscribed to a topic, and the type of its subscription.
 */
public class TopicClient {
	
	private String m_clientId;
	private String m_type;
	
	/**
	 * Each field is null when the clients record lacks its key.
	 */
	TopicClient(Map<String, String> record) {
		m_clientId = record.get("clientID");
		m_type = record.get("type");
	}
	
	public String getClientId() {
		return m_clientId;
	}
	
	public String getType() {
		return m_type;
	}
}
