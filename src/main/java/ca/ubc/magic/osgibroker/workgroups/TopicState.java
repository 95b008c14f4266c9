/*
 * Indexes one answer's state records by their names.
 */
package ca.ubc.magic.osgibroker.workgroups;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All states of a topic, by name.
 */
public class TopicState {
	
	/**
	 * Insertion order is kept, so getNameArray lists names in the order the answer gave them.
	 */
	private Map<String, TopicStateAttribute> m_attributes = new LinkedHashMap<String, TopicStateAttribute>();
	
	TopicState(List<Map<String, String>> records) {
		for (Map<String, String> record : records) {
			TopicStateAttribute attribute = new TopicStateAttribute(record);
			// A repeated name replaces the earlier attribute but keeps its first position.
			m_attributes.put(attribute.getName(), attribute);
		}
	}
	
	public String[] getNameArray() {
		return m_attributes.keySet().toArray(new String[m_attributes.size()]);
	}
	
	public TopicStateAttribute getAttribute(String name) {
		return m_attributes.get(name);
	}
}
