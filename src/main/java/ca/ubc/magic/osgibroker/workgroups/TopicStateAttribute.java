package ca.ubc.magic.osgibroker.workgroups;

import java.util.Map;

/**
 * One state of a topic: its name, value, and the type the broker derived from the value.
 */
public class TopicStateAttribute {
	
	private String m_name;
	private String m_value;
	private String m_type;
	
	/**
	 * A missing key leaves its field null; the type is read as sent, not derived here.
	 */
	TopicStateAttribute(Map<String, String> record) {
		m_name = record.get("name");
		m_value = record.get("value");
		m_type = record.get("type");
	}
	
	public String getName() {
		return m_name;
	}
	
	public String getValue() {
		return m_value;
	}
	
	public String getType() {
		return m_type;
	}
}
