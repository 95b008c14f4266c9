package ca.ubc.magic.osgibroker.workgroups;

import java.util.Map;

/**
 * One event: its attributes by name, in the order the broker gave them.
 */
public class TopicEvent {
	
	private Map<String, String> m_attributes;
	
	TopicEvent(Map<String, String> attributes) {
		// The map is kept as given, so its order is the record's order.
		m_attributes = attributes;
	}
	
	public String[] getNameArray() {
		return m_attributes.keySet().toArray(new String[m_attributes.size()]);
	}
	
	public String getAttribute(String name) {
		return m_attributes.get(name);
	}
}
